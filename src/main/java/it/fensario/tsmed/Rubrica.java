/*
 * Adds one patient to the phone's contacts as a single batch of content-provider inserts. A raw
 * contact comes first, then rows for the name, mobile number, home number, email and a note, each
 * pointing back to that raw contact. createContactEntry builds the list in that order and applies
 * it in one call, and any exception is only logged.
 */
package it.fensario.tsmed;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import java.util.ArrayList;

/** Copies a patient into the phone's contacts. */
public class Rubrica {

    private static final String TAG = "Rubrica";

    /**
     * Every argument is written as given, even when null. The tax code goes into the note as "CF:
     * " plus the code, and note is appended after a newline only when it is not null: cf "X" with
     * note "allergia" gives "CF: X\nallergia", and with note null just "CF: X".
     */
    public void createContactEntry(String nome, String cognome, String cellulare, String email, String telefono,
                                   String cf, String note, Context context) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // This insert must stay at index 0, because data() makes every later row take its raw
        // contact id from result 0 of the same batch; moving it would attach the rows to the wrong
        // result.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, nome)
                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, cognome).build());
        ops.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.Phone.NUMBER, cellulare)
                .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE).build());
        ops.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.Phone.NUMBER, telefono)
                .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_HOME).build());
        ops.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.Email.ADDRESS, email)
                .withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_HOME).build());
        ops.add(data(CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.Note.NOTE, "CF: " + cf + (note == null ? "" : "\n" + note)).build());
        try {
            // The operations are applied in list order; any exception, including the checked ones
            // applyBatch declares, is caught, logged at info level and not passed to the caller.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.i(TAG, "createContactEntry " + e.getMessage());
        }
    }

    /**
     * Starts an insert into the Data table whose RAW_CONTACT_ID is the id produced by operation 0
     * of the batch, tagged with the given MIME type; the caller adds the kind-specific columns and
     * calls build().
     */
    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }
}
