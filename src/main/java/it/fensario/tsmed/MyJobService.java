/*
 * Background job that refreshes two local tables, drugs and exams, from file URLs kept in shared
 * preferences. onStartJob hands the work to a Task AsyncTask and returns true so the job stays
 * open. The task reports completion with jobFinished once doInBackground ends, whatever its
 * outcome. Each table is updated only when its URL preference is set.
 */
package it.fensario.tsmed;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyJobService extends JobService {

    private static final String TAG = "JobService";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "Avvia job");
        Task asyncTask = new Task();
        // The task keeps the parameters so that onPostExecute can pass them to jobFinished.
        asyncTask.job = jobParameters;
        asyncTask.execute("");
        // The reload goes on in the AsyncTask, which calls jobFinished when it ends.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(TAG, "onStopJob job");
        // Returning false asks the dispatcher not to reschedule a job stopped before it finished.
        return false;
    }

    class Task extends AsyncTask<String, String, String> {
        JobParameters job;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyJobService.this.getApplicationContext());
                // A null default means a missing preference skips that table entirely.
                String UrlEsami = sharedPref.getString("url_file_esami", null);
                String UrlFarmaci = sharedPref.getString("url_file_farmaci", null);
                if (UrlFarmaci != null) {
                    GestioneDBFarmaci2 dbf = new GestioneDBFarmaci2(getApplicationContext());
                    dbf.open();
                    // The rows are replaced only once the file answers; a failed download keeps them.
                    String esitoFarmaci = dbf.UpdateTableFarmaciFromUrl(UrlFarmaci);
                    Log.i(TAG, "Fine job farmaci " + esitoFarmaci);
                    dbf.close();
                }
                Log.i(TAG, "dbf  UrlEsami :" + UrlEsami);

                if (UrlEsami != null) {
                    GestioneDBEsami2 dbe = new GestioneDBEsami2(getApplicationContext());
                    dbe.open();
                    String esitoEsami = dbe.UpdateTableEsamiFromUrl(UrlEsami);
                    Log.i(TAG, "Fine job Esami:" + esitoEsami);
                    dbe.close();
                }

                Log.i(TAG, "Fine job");
            } catch (Exception e) {
                // Any failure ends the run with a log entry only; onPostExecute still calls
                // jobFinished.
                Log.i(TAG, "Exception job" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // false: the job is not rescheduled, even after a failed run.
            jobFinished(job, false);
        }

        /**
         * Parses text in dd/MM/yyyy form; returns null when the text does not match that pattern.
         */
        Date GetDate(String Val) {
            Date dTim = null;
            DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

            try {

                dTim = formatter.parse(Val);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            return dTim;
        }
    }
}
