// Stand-in for Firebase JobDispatcher's JobParameters (the job's description; the callers read nothing from it).
package com.firebase.jobdispatcher;

public class JobParameters {
}
