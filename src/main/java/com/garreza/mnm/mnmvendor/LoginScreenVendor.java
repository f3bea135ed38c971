/*
 * Signs a user in with a username and password and opens HomeScreen on success. A click first
 * checks that both fields are non-empty, then posts them as "username" and "pwd" under a modal
 * progress dialog. On a 200 reply, the returned "data" object is stored through User.updateUser.
 * Other screens later read that stored user, through User.getUser, for the id they send in
 * requests. A non-200 status shows an invalid-credentials alert, and a failure to store shows a
 * try-again alert.
 */
package com.garreza.mnm.mnmvendor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garreza.mnm.mnmvendor.api.EmployeeApi;
import com.garreza.mnm.mnmvendor.api.RestApi;
import com.garreza.mnm.mnmvendor.api.models.User;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginScreenVendor extends AppCompatActivity {

    private EditText et_username, et_password_beautician;
    private Button btn_login_beautician;

    /**
     * Log tag taken from the class name, used only in the failure log.
     */
    private String TAG = LoginScreenVendor.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen_vendor);
        // The action bar is hidden on this screen. Other screens set a title or an up arrow on
        // theirs.
        getSupportActionBar().hide();

        et_username = (EditText) findViewById(R.id.et_username);
        et_password_beautician = (EditText) findViewById(R.id.et_password_beautician);
        btn_login_beautician = (Button) findViewById(R.id.btn_login_beautician);
        btn_login_beautician.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The username is checked first. Only one field gets an error per click, so with
                // both fields empty only the username is flagged.
                if (et_username.getText().length() == 0) {
                    et_username.setError("Empty");
                } else if (et_password_beautician.getText().length() == 0) {
                    et_password_beautician.setError("Empty");
                } else {
                    // The dialog cannot be cancelled, which blocks a second tap on login until the
                    // callback dismisses it.
                    final ProgressDialog progressDialog = new ProgressDialog(LoginScreenVendor.this);
                    progressDialog.setMessage("Please Wait");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    JsonObject requestObj = new JsonObject();
                    requestObj.addProperty("username", et_username.getText().toString());
                    requestObj.addProperty("pwd", et_password_beautician.getText().toString());

                    final Call<JsonObject> call = RestApi.createService(EmployeeApi.class, getApplicationContext()).login(requestObj);
                    call.enqueue(new retrofit2.Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Dismissed first, so the progress dialog closes before either alert
                            // appears or the screen changes.
                            progressDialog.dismiss();

                            JsonObject jsonResponse = response.body();

                            Log.d("UPDATEPROFILE", jsonResponse + "");

                            // With a null body, for example an HTTP error whose content Retrofit
                            // puts in errorBody instead, nothing is shown apart from the dialog
                            // closing.
                            if (jsonResponse != null) {
                                if ("200".equals(jsonResponse.get("status").getAsString())) {
                                    JsonObject jsonData = jsonResponse.get("data").getAsJsonObject();

                                    // The whole "data" object is saved as a JSON string. It must
                                    // contain an "id", because AllTab reads that id for every
                                    // request.
                                    boolean updateUser = User.updateUser(getApplicationContext(), jsonData.toString());
                                    if (updateUser) {
                                        Intent intent = new Intent(getApplicationContext(), HomeScreen.class);
                                        startActivity(intent);
                                        // finish() removes the login screen from the back stack,
                                        // so pressing back on HomeScreen does not return here.
                                        finish();
                                    } else {
                                        String message = "Please try again later.\nSorry for the inconvenience.";

                                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginScreenVendor.this);
                                        builder.setCancelable(false);
                                        builder.setMessage(message);

                                        // The button has an empty handler, so tapping it only
                                        // closes the alert and leaves the typed credentials in
                                        // place.
                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        }).show();
                                    }
                                } else {
                                    // Any non-200 status is reported as bad credentials, whatever
                                    // the server's actual reason.
                                    String message = "Invalid username or password!";

                                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginScreenVendor.this);
                                    builder.setCancelable(false);
                                    builder.setMessage(message);

                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    }).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // On a network failure the progress dialog closes and the error is
                            // only logged, with no message shown to the user.
                            progressDialog.dismiss();
                            Log.d(TAG, "onFailure: " + t.getLocalizedMessage());
                        }
                    });
                }
            }
        });
    }
}
