/*
 * Signs a user in through a remote endpoint and records the outcome in the HS_prefs shared
 * preferences. The sign-in button checks that both fields are filled. attemptLogin then copies
 * them, swaps the form for a status view and runs UserLoginTask, which posts them and reads a
 * success flag from the JSON reply. Success stores the identifier under user and closes the
 * activity, and a refusal stores "null" there and also closes. A reply missing its keys or with a
 * non-numeric flag cancels the task, so onCancelled restores the form. Texts follow the static
 * MainActivity.selectedLanguage.
 */
package com.renvaza.hydrasysteme_sav.connexion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvaza.hydrasysteme_sav.MainActivity;
import com.renvaza.hydrasysteme_sav.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activité permettant la connexion d'un utilisateur sur l'application.
 * Cette connexion est nécessaire pour effectuer une commande.
 */
public class ConnexionActivity extends Activity
{

    /**
     * The click check reads these inputs, and attemptLogin reads them again; idView's window token
     * is also used to hide the keyboard in the task.
     */
    private EditText idView;
    private EditText pwdView;
    private Button   signInButton;

    protected boolean authSuccess = false;
    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private UserLoginTask mAuthTask = null;

    /**
     * Value entered by the user for its ID and password
     */
    private String id;
    /**
     * attemptLogin copies the field values here before starting the task. The task reads them, not
     * the views, so later typing does not change what is sent.
     */
    private String pwd;

    /**
     * UI references.
     */
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    /**
     * The status view and the form are toggled as a pair. attemptLogin shows status and hides the
     * form, and onCancelled reverses that.
     */
    private View mLoginFormView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(R.layout.activity_connexion);

        idView        = (EditText)            findViewById(R.id.identifiant);
        pwdView       = (EditText)            findViewById(R.id.password);
        signInButton  = (Button)           findViewById(R.id.sign_in_button);


        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

        // Only the exact value "EN" switches hints and labels to the English resources; any other
        // value keeps the layout's defaults.
        if(MainActivity.selectedLanguage.equals("EN"))
        {
            idView.setHint(R.string.activity_connexion_identifiant_en);
            pwdView.setHint(R.string.activity_connexion_pwd_en);
            signInButton.setText(R.string.activity_connexion_bouton_connexion_en);
            mLoginStatusMessageView.setText(R.string.activity_connexion_loading_en);
        }


        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                  // Text is not trimmed, so a single space counts as filled. If either field is
                  // empty, a toast is shown and no task is started.
                  if(pwdView.getText().toString().equals("")||idView.getText().toString().equals(""))
                  {
                      // Here any value other than "FR" gets the English toast, unlike the "EN"
                      // test in onCreate that picks the hints.
                      if(MainActivity.selectedLanguage.equals("FR"))
                      { Toast.makeText(ConnexionActivity.this, "Veuillez vous assurer du remplissage des deux champs, puis réessayez.", Toast.LENGTH_LONG).show();}
                      else
                      { Toast.makeText(ConnexionActivity.this, "Make sure you have properly fill the two fields and try again.", Toast.LENGTH_LONG).show();}

                  }
                else
                  {
                      attemptLogin();
                  }



            }
        });

        // One of the two dialogs is built on every onCreate, but each returns without showing
        // anything once prefAlertIdentifiant is false.
        if(MainActivity.selectedLanguage.equals("FR"))
        {createDialogAlert();}
        else
        {createDialogAlertEN();}




    }

    /**
     * Affiche une boite de dialog indiquant comment l'utilisateur peut obtenir ses identifiants de connexion
     */
    private void createDialogAlert(){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("HS_prefs",Context.MODE_PRIVATE);
        // A missing key defaults to true, so the dialog appears until opted out. In this class
        // only the OK handlers ever write false.
        boolean prefvalue = prefs.getBoolean("prefAlertIdentifiant",true);

        if(prefvalue==true){

            // The view is inflated with a null parent because setView below hands it to the
            // dialog.
            View checkBoxView = View.inflate(this, R.layout.checkbox, null);
            final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
            TextView text  = (TextView)checkBoxView.findViewById(R.id.textView1);
            // Tapping the label toggles the checkbox, so the text behaves as part of the control.
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if(checkBox.isChecked()){
                        checkBox.setChecked(false);
                    }
                    else
                    {
                        checkBox.setChecked(true);
                    }
                }
            });

            // The dialog is not cancelable, so back or an outside tap cannot close it. OK is the
            // only way out, and that is where the opt-out is read.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Récupération de vos identifiants");
            builder.setMessage("Afin de récupérer vos identifiants, veuillez contacter l'accueil de Velorn Industrie (01.23.45.67.89). " +
                    "Ces identifiants vous permettront de vous connecter à l'application et, par la suite, de commander des pièces de notre catalogue.")
                    .setView(checkBoxView)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            // If the box is ticked when OK is pressed, false is saved and later
                            // visits skip the dialog. If it is unticked, the dialog returns next
                            // time.
                            if(checkBox.isChecked()){
                                SharedPreferences prefs = getApplicationContext().getSharedPreferences("HS_prefs",Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("prefAlertIdentifiant", false);
                                // commit writes synchronously, so the choice is on disk before the
                                // dialog closes.
                                editor.commit();
                            }
                            dialog.dismiss();

                        }
                    });
            builder.show();
        }
    }

    /**
     * English variant with the same flow and the same preference key, so opting out in either
     * language hides both dialogs.
     */
    private void createDialogAlertEN(){

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("HS_prefs",Context.MODE_PRIVATE);
        boolean prefvalue = prefs.getBoolean("prefAlertIdentifiant", true);

        if(prefvalue==true){


            View checkBoxView = View.inflate(this, R.layout.checkbox, null);
            final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
            TextView text  = (TextView)checkBoxView.findViewById(R.id.textView1);
            // Only the label text is replaced, because the checkbox layout is shared with the
            // French dialog.
            text.setText(R.string.checkbox_component_texte_en);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if(checkBox.isChecked()){
                        checkBox.setChecked(false);
                    }
                    else
                    {
                        checkBox.setChecked(true);
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Get your\nconnection information");
            builder.setMessage("To recover your connection identifier and password, you have to call Velorn Industrie (+33 123 456 789). " +
                    "Those informations will allow you to connect on this app and order spare parts from our catalog.")
                    .setView(checkBoxView)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            if(checkBox.isChecked()){
                                SharedPreferences prefs = getApplicationContext().getSharedPreferences("HS_prefs",Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("prefAlertIdentifiant", false);
                                editor.commit();
                            }
                            dialog.dismiss();

                        }
                    });

            builder.show();}
    }


    /**
     * Attempts to sign in the account specified by the login form.
     */
    public void attemptLogin() {

        // Store values at the time of the login attempt.
        id = idView.getText().toString();
        pwd = pwdView.getText().toString();

        // Show a progress spinner, and kick off a background task to
        // perform the user login attempt.
        mLoginStatusView.setVisibility(View.VISIBLE);
        // Visibility switches immediately here, without showProgress's fade. The form stays hidden
        // until onCancelled or until the activity finishes.
        mLoginFormView.setVisibility(View.GONE);
        // A fresh task is created for each attempt because an AsyncTask instance can execute only
        // once; the old reference is overwritten.
        mAuthTask = new UserLoginTask();
        mAuthTask.execute();
    }


    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The fade length is the platform's short animation duration.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible first so the fade can be seen. Each one's final
            // visibility is set from show when its animation ends.
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Void> {



        @Override
        protected Void doInBackground(Void... params) {

            // This hides the keyboard opened by the login form, using the identifier field's
            // window.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(idView.getWindowToken(), 0);

            // Posted fields are tag=login, the identifier under the key email, and the password.
            List<NameValuePair> param = new ArrayList<NameValuePair>();

            param.add(new BasicNameValuePair("tag", "login"));
            param.add(new BasicNameValuePair("email", id));
            param.add(new BasicNameValuePair("password", pwd));

            Log.i("Login Attempt", "With user : " + id);


            JSONParser jsonParser = new JSONParser();
            // A null result is treated as a network problem by the else branch at the end.
            JSONObject json = jsonParser.getJSONFromUrl("www.sav-portal.example/sav/database/index.php", param);

            final String KEY_SUCCESS = "success";

            if (json != null){
                try {
                    // org.json's getString throws JSONException for a missing key instead of
                    // returning null. A reply without success therefore ends in the catch and
                    // cancels the task.
                    if (json.getString(KEY_SUCCESS) != null) {
                        String res = json.getString(KEY_SUCCESS);
                        // Only the value 1 counts as success. "1" logs in, "0" takes the refusal
                        // branch, and a non-numeric value such as "true" throws
                        // NumberFormatException and cancels.
                        if(Integer.parseInt(res) == 1){
                            // mail must also be present. If it is missing, JSONException cancels
                            // the task before any toast or preference write.
                            String mail = json.getString("mail");

                            Runnable r = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(MainActivity.selectedLanguage.equals("FR"))
                                    {   Toast.makeText(ConnexionActivity.this, "Authentification réussie. Utilisateur : "+id, Toast.LENGTH_LONG).show();}
                                    else
                                    {    Toast.makeText(ConnexionActivity.this, "You have successfully log in. User identifier : "+id, Toast.LENGTH_LONG).show();}
                                }
                            };
                            // doInBackground runs on a worker thread, so each toast is posted to
                            // the UI thread.
                            runOnUiThread(r);

                            // Logged-in state is the identifier stored under user. Order contact
                            // fields are reset to empty, transport to NORMAL, and mail is taken
                            // from the reply.
                            SharedPreferences prefs= getApplicationContext().getSharedPreferences("HS_prefs",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("user", id);
                            editor.putString("prefTransport","NORMAL");
                            editor.putString("prefNom","");
                            editor.putString("prefPrenom","");
                            editor.putString("prefAdresse","");
                            editor.putString("prefCodePostal","");
                            editor.putString("prefVille","");
                            editor.putString("prefPays","");
                            editor.putString("prefMail", mail);
                            editor.commit();
                            // No onPostExecute is overridden, so closing here is the whole success
                            // outcome.
                            finish();
                        }
                        else{
                            Runnable r = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(MainActivity.selectedLanguage.equals("FR"))
                                    {Toast.makeText(ConnexionActivity.this, "Echec lors de l'authentification", Toast.LENGTH_LONG).show();}
                                    else
                                    {Toast.makeText(ConnexionActivity.this, "Log in failed.", Toast.LENGTH_LONG).show();}
                                }
                            };
                            runOnUiThread(r);

                            // A refusal stores the literal string "null" as the logged-out marker,
                            // the same value the splash screen writes, and empties the contact
                            // fields. prefTransport is left as it was.
                            SharedPreferences prefs= getApplicationContext().getSharedPreferences("HS_prefs",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("user", "null");
                            editor.putString("prefNom","");
                            editor.putString("prefPrenom","");
                            editor.putString("prefAdresse","");
                            editor.putString("prefCodePostal","");
                            editor.putString("prefVille","");
                            editor.putString("prefPays","");
                            editor.putString("prefMail", "");
                            editor.commit();
                            finish();

                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // cancel(false) lets doInBackground return normally. onCancelled then runs on
                    // the UI thread instead of onPostExecute and restores the form.
                    cancel(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    cancel(false);
                }
            }else{
                // With no reply the activity shows a toast and closes without cancelling, so the
                // form is not shown again.
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(MainActivity.selectedLanguage.equals("FR"))
                        { Toast.makeText(ConnexionActivity.this, "Problème de connexion au réseau. Vérifiez votre connexion puis réessayez.", Toast.LENGTH_LONG).show();}
                        else
                        {  Toast.makeText(ConnexionActivity.this, "Error while connecting to the network. Please check your connection and try again.", Toast.LENGTH_LONG).show();}
                    }
                };
                runOnUiThread(r);
                finish();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // This is the only path that shows the form again for a retry: it clears the task
            // reference and swaps the status view back for the form.
            mAuthTask = null;
            mLoginStatusView.setVisibility(View.GONE);
            mLoginFormView.setVisibility(View.VISIBLE);
            // cancelled when the server's answer could not be read
            if(MainActivity.selectedLanguage.equals("FR"))
            {Toast.makeText(ConnexionActivity.this, "Echec lors de l'authentification", Toast.LENGTH_LONG).show();}
            else
            {Toast.makeText(ConnexionActivity.this, "Log in failed.", Toast.LENGTH_LONG).show();}
        }
    }



}
