/*
 * Lets the user keep an email and password in the default SharedPreferences and use them with
 * Firebase Authentication to create an account, sign in, or request a password reset. onCreate
 * wires the four buttons to this activity's onClick and pre-fills the form from the "cloud_email"
 * and "cloud_password" keys. onClick rereads both fields on every tap and dispatches on the button
 * id. Each Firebase call completes asynchronously, and its listener reports the outcome in the
 * status TextView. Account creation also uploads a file to Firebase Storage under the new user's
 * id, and the credentials are stored and the form locked only once that upload completes.
 */
package it.fensario.tsmed;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

/**
 * Acts as the single click listener for all four buttons, so onClick tells them apart only by view
 * id.
 */
public class AccountCloudActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Assigned in onCreate and used by every onClick branch and by their callbacks, so no click
     * can be handled before onCreate has run.
     */
    private FirebaseAuth mAuth;
    /**
     * Root of the default Firebase Storage bucket; the upload path is built below it per user.
     */
    StorageReference storageRef;
    String TAG="Cloud";
    Button btnlogin,btnverifica,btnreset,btnsave;
    TextView tvStato;
    EditText edtEmail,edtPsw;
    /**
     * Set inside the account-creation callback and read again by the upload's completion log.
     */
    String FileName="";
    /**
     * Both credential fields are overwritten on every tap, and the callbacks read them only when
     * they run. If another button is tapped before a request finishes, the callback stores or
     * shows the newer values.
     */
    String email ="";
    String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_cloud);
        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle( " Gestione Account Cloud");
        getSupportActionBar().setLogo(R.drawable.ic_cloud_upload_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Initialize Firebase Auth
        storageRef = FirebaseStorage.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        btnlogin=findViewById(R.id.buttonCreaAccCloud);
        btnlogin.setOnClickListener(this);
        btnverifica=findViewById(R.id.buttonLoginAccCloud);
        btnverifica.setOnClickListener(this);
        btnreset=findViewById(R.id.buttonReimpostaPswCloud);
        btnreset.setOnClickListener(this);
        btnsave=findViewById(R.id.buttonSave);
        btnsave.setOnClickListener(this);

        tvStato= findViewById(R.id.textViewStatoCloud);

        edtEmail=findViewById(R.id.editTextTextEmailAddress);
        edtPsw=findViewById(R.id.editTextTextPassword);

        // The preference keys read here are the same ones written by the Save branch and by a
        // completed account creation.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean bAutoSaveOnCloud=sharedPref.getBoolean("AutoSaveOnCloud", true);
        email = sharedPref.getString("cloud_email", "");
        password = sharedPref.getString("cloud_password", "");
        // getString falls back to "" when the key is absent, so an empty email means nothing was
        // saved yet. Both branches enable the create and sign-in buttons; only the configured
        // branch fills the fields.
        if (!email.equals("") && email!=null){
            getSupportActionBar().setSubtitle("Account configurato.");
            edtEmail.setText(email);
            edtPsw.setText(password);
            btnlogin.setEnabled(true);
            edtEmail.setEnabled(true);
            btnverifica.setEnabled(true);

        }
        else{
            getSupportActionBar().setSubtitle("Account da configurare");

            btnlogin.setEnabled(true);
            btnverifica.setEnabled(true);
        }



    }

    @Override
    public void onClick(View v) {
        try {
            email = edtEmail.getText().toString().trim();
            password = edtPsw.getText().toString().trim();
            if (email == null || password ==null) {return;}
            switch (v.getId()) {

                // commit() writes synchronously, so the values are on disk before the status text
                // claims success.
                case R.id.buttonSave: {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("cloud_email", email);
                    editor.putString("cloud_password",password);
                    editor.commit();
                    Log.i(TAG, "saved  " +email);
                    tvStato.setText("Credenziali salvate con successo.");

                    break;
                }


                case R.id.buttonCreaAccCloud: {
                    // On success Firebase also signs the new user in, which is why
                    // getCurrentUser() below returns that user.
                    mAuth.createUserWithEmailAndPassword(email, password)
                            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // Sign in success, update UI with the signed-in user's information
                                        Log.i(TAG, "createUserWithEmail:success");
                                        FirebaseUser user = mAuth.getCurrentUser();

                                        // The upload source is this fixed path on device storage,
                                        // not anything the user picks.
                                        FileName = "/storage/emulated/0/DCIM/Camera/IMG_20200828_201120.jpg";
                                        Uri file = Uri.fromFile(new File(FileName));
                                            Log.i(TAG, "createUserWithEmail:FileName " + FileName);

                                        // The object name is the user's uid plus the file's last
                                        // path segment; for uid "abc" and a file "x.jpg" it is
                                        // users/abc/x.jpg.
                                        StorageReference fileRef = storageRef.child("users/" + user.getUid() + "/" + file.getLastPathSegment());
                                        UploadTask uploadTask = fileRef.putFile(file);

// Register observers to listen for when the upload is done or if it fails
                                        uploadTask.addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception exception) {

                                                tvStato.setText("Errore:"+exception.getMessage());
                                                tvStato.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_delete, 0, 0, 0);
                                            }
                                        }).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                            // The account exists whatever the upload's outcome: it is saved and shown either way.
                                            @Override
                                            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> upload)
                                            {
                                                Log.i(TAG, "Upload done. " + FileName);

                                                tvStato.setText("Account creato con successo:" );
                                                tvStato.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_lock_lock, 0, 0, 0);

                                                // Credentials are stored only here, after the upload
                                                // task finishes, so a failed account creation never
                                                // overwrites previously saved ones.
                                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                SharedPreferences.Editor editor = sharedPref.edit();
                                                editor.putString("cloud_email", email);
                                                editor.putString("cloud_password",password);
                                                editor.commit();
                                                getSupportActionBar().setSubtitle("Account configurato.");

                                                // Locks the email field and the create button after
                                                // creation, leaving sign-in available for the new
                                                // account.
                                                edtEmail.setEnabled(false);
                                                btnverifica.setEnabled(true);
                                                btnlogin.setEnabled(false);


                                            }
                                        });



                                    } else {
                                        // If sign in fails, display a message to the user.
                                        Log.i(TAG, "createUserWithEmail:failure", task.getException());
                                        // The exception's message explains the failure, for
                                        // example an address already in use or a password Firebase
                                        // rejects.
                                        tvStato.setText("Creazione account fallita: \n" + task.getException().getMessage());

                                    }



                                }
                            });
                    break;
                }

                case R.id.buttonLoginAccCloud: {
                    // Success shows the signed-in user's email with the lock icon; failure shows a
                    // toast plus the exception in the status view.
                    mAuth.signInWithEmailAndPassword(email, password)
                            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // Sign in success, update UI with the signed-in user's information
                                        Log.i(TAG, "signInWithEmail:success");
                                        FirebaseUser user = mAuth.getCurrentUser();
                                        Log.i(TAG, "signInWithEmail:user id "+user.getUid());
                                        tvStato.setText("Loggato con successo " + user.getEmail());

                                        tvStato.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_lock_lock, 0, 0, 0);
                                    } else {
                                        // If sign in fails, display a message to the user.
                                        Log.i(TAG, "Login fallito " ,  task.getException() );
                                        Toast.makeText(AccountCloudActivity.this, "Login fallito.",
                                                Toast.LENGTH_SHORT).show();

                                        // Concatenating the exception itself shows its toString,
                                        // which includes the exception class name as well as the
                                        // message.
                                        tvStato.setText("Login fallito "+task.getException());
                                        tvStato.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_delete, 0, 0, 0);
                                    }

                                }
                            });

                    break;
                }

                case R.id.buttonReimpostaPswCloud: {

                    // This listener is registered without the activity, so it is not tied to the
                    // activity's lifecycle. Any failure, whatever its cause, is reported to the
                    // user as a nonexistent address, while the status line shows the real message.
                    mAuth.sendPasswordResetEmail(email)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        Toast.makeText(AccountCloudActivity.this, "Reset Password inviato a "+ email,Toast.LENGTH_LONG).show();
                                        tvStato.setText("Reset Password inviato." );
                                    } else {
                                        Toast.makeText(AccountCloudActivity.this, email + " non esiste.",Toast.LENGTH_LONG).show();
                                        tvStato.setText("Reset Password NON inviato.\n" +task.getException().getMessage() );
                                    }

                                }
                            });
                    break;
                }

            }
        }
        catch(Exception ex){
            // An exception thrown while a request is being started is only logged under this tag,
            // whichever button was tapped, and the UI is left unchanged.
            Log.i(TAG, "createUserWithEmail:Exception " + ex.getMessage());

        }


    }


}
