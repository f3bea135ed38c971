/*
 * Loads and edits the logged-in user's profile. onCreate hides the form card, wires an edit icon
 * that reveals the update button, wires the update handler, then calls getProfile. getProfile
 * posts the stored id, caches the returned data through User.updateUser and fills the fields
 * before showing the card. The update handler requires a non-empty role and posts the role with
 * user_id behind a progress dialog that cannot be dismissed. It caches the returned data, and on
 * success it returns to HomeScreen after the user taps Ok. Both requests are asynchronous Retrofit
 * calls whose callbacks update the views.
 */
package com.garreza.mnm.mnmvendor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garreza.mnm.mnmvendor.api.EmployeeApi;
import com.garreza.mnm.mnmvendor.api.RestApi;
import com.garreza.mnm.mnmvendor.api.models.User;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

public class ProfileAcitivity extends AppCompatActivity {

    private ImageView iv_edit;
    private EditText et_fullname, et_email, et_mobile_number, et_address,et_role;
    private RadioButton rb_male, rb_female;
    private RadioGroup rg_gender;
    private Button btn_update;
    private ProgressBar pb_loading;
    private CardView cv_container;
    private String TAG = ProfileAcitivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_acitivity);
        getSupportActionBar().setTitle("Profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        iv_edit = (ImageView) findViewById(R.id.iv_edit);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        cv_container = (CardView) findViewById(R.id.cv_container);
        // The card stays hidden until getProfile succeeds, so a partly filled form is never shown.
        // After a failure or a non-"200" status it stays hidden.
        cv_container.setVisibility(View.GONE);
        et_fullname = (EditText) findViewById(R.id.et_fullname);
        et_mobile_number = (EditText) findViewById(R.id.et_mobile_number);
        et_email = (EditText) findViewById(R.id.et_email);
        et_address = (EditText) findViewById(R.id.et_address);
        et_role = (EditText) findViewById(R.id.et_role);
        btn_update = (Button) findViewById(R.id.btn_update);
        rg_gender = (RadioGroup) findViewById(R.id.rg_gender);
        rb_female = (RadioButton) findViewById(R.id.rb_female);
        rb_male = (RadioButton) findViewById(R.id.rb_male);

        // The edit icon only reveals the update button and changes the title; it does not change
        // whether the fields can be edited.
        iv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_update.setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle("Edit Profile");
            }
        });

        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Pattern VALID_EMAIL_ADDRESS_REGEX =
                        Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

                Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(et_email.getText().toString());


                // only the role is validated and sent
                if (et_role.getText().length() == 0) {
                    // Marks the field with an error and sends no request.
                    et_role.setError("Empty");
                } else {
                    // The dialog cannot be cancelled, which blocks further taps until a callback
                    // dismisses it. Both onResponse and onFailure dismiss it.
                    final ProgressDialog progressDialog = new ProgressDialog(ProfileAcitivity.this);
                    progressDialog.setMessage("Please Wait");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    String gender="Male";
                    if(rg_gender.getCheckedRadioButtonId()==R.id.rb_female){
                        gender="Female";
                    }

                    JsonObject params = new JsonObject();
                    // The length check counts any character, so text made only of spaces passes
                    // and is sent unchanged.
                    params.addProperty("role", et_role.getText().toString());
                    // The server receives user_id here, while the fetch in getProfile sends the
                    // same id under "id".
                    params.addProperty("user_id", User.getUser(getApplicationContext()).get("id").getAsString());
                    // Logs the outgoing params under the "booking.params" label.
                    Log.d(TAG, "booking.params: " + params);

                    Call<JsonObject> call = RestApi
                            .createService(EmployeeApi.class, getApplicationContext())
                            .updateprofile(params);

                    call.enqueue(new retrofit2.Callback<JsonObject>() {

                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Dismissed first, so the dialog closes on every response, including a
                            // null body.
                            progressDialog.dismiss();

                            JsonObject object = response.body();
                            Log.d("UPDATEPROFILE", "" + object);
                            // Retrofit gives a null body for a non-2xx HTTP response; in that case
                            // nothing more happens and the user sees no message.
                            if (object != null) {
                                if ("200".equals(object.get("status").getAsString())) {
                                    JsonObject jsonData = object.get("data").getAsJsonObject();
                                    // Stores the server's returned profile, so later User.getUser
                                    // calls see the updated data.
                                    User.updateUser(getApplicationContext(),jsonData.toString());
                                    String msg = "Profile is updated successfully!";
                                    AlertDialog.Builder builder;
                                    builder = new AlertDialog.Builder(ProfileAcitivity.this);
                                    // The alert cannot be cancelled, so the user must tap Ok
                                    // before going on.
                                    builder.setCancelable(false);
                                    builder.setMessage(msg)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // HomeScreen is started and this activity is
                                                    // finished, so back does not return to the edited
                                                    // profile.
                                                    startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                                                    finish();
                                                }
                                            })
                                            .show();
                                } else {
                                    // Any status other than "200" shows this message and keeps the
                                    // user on the form so they can retry.
                                    String msg = "Try again later!";
                                    AlertDialog.Builder builder;
                                    builder = new AlertDialog.Builder(ProfileAcitivity.this);
                                    builder.setCancelable(false);
                                    builder.setMessage(msg)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                // There is no action here; tapping Ok only closes
                                                // the alert.
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                            .show();
                                }
                            }

                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // A network failure only closes the progress dialog; no message is
                            // shown.
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        });

        // Called once per onCreate.
        getProfile();
    }


    /**
     * Fetches the profile for the stored user id, caches it and fills the form. The card is
     * revealed only on a "200" status.
     */
    private void getProfile() {

        JsonObject params = new JsonObject();
        // The same stored id is sent here under "id".
        params.addProperty("id", User.getUser(getApplicationContext()).get("id").getAsString());

        Call<JsonObject> call = RestApi
                .createService(EmployeeApi.class, getApplicationContext())
                .getprofile(params);

        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The spinner is hidden on any response, whatever the body holds.
                pb_loading.setVisibility(View.GONE);
                JsonObject object = response.body();
                Log.d("UPDATEPROFILE", "" + object);
                if (object != null) {
                    if ("200".equals(object.get("status").getAsString())) {
                        JsonObject jsonData = object.get("data").getAsJsonObject();
                        // The cache is refreshed from the server before the fields are filled.
                        User.updateUser(getApplicationContext(),jsonData.toString());
                        et_fullname.setText(jsonData.get("fullname").getAsString());
                        // address, email and role may be JSON null and then become empty text.
                        // fullname and phone are read without that check.
                        et_address.setText(jsonData.get("address").isJsonNull() ? "" : jsonData.get("address").getAsString());
                        et_mobile_number.setText(jsonData.get("phone").getAsString());
                        et_email.setText(jsonData.get("email").isJsonNull() ? "" : jsonData.get("email").getAsString());
                        et_role.setText(jsonData.get("role").isJsonNull() ? "" : jsonData.get("role").getAsString());
                        // A null gender, or a value other than Male or Female, leaves the radio
                        // buttons as the layout set them.
                        if (!jsonData.get("gender").isJsonNull()) {
                            if ("Male".equalsIgnoreCase(jsonData.get("gender").getAsString())) {
                                rb_male.setChecked(true);
                            } else if ("Female".equalsIgnoreCase(jsonData.get("gender").getAsString())) {
                                rb_female.setChecked(true);
                            }
                        }
                        // Shown only after every field has been filled.
                        cv_container.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure the spinner goes away but the card stays hidden, so no form is shown.
                pb_loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The toolbar up arrow acts as back; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

}
