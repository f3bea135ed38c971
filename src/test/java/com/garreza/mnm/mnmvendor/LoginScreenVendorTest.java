/*
 * Drives the login activity under Robolectric against the mock server from ServerTestBase. A
 * helper builds a fresh screen, types the credentials and clicks the login button. The success
 * test checks the request body, the stored user and the started home screen. The failure test
 * checks that empty fields send nothing, and that a 401 reply shows an alert, stores no user and
 * opens no screen.
 */
package com.garreza.mnm.mnmvendor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.garreza.mnm.mnmvendor.api.models.User;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginScreenVendorTest extends ServerTestBase {

    private LoginScreenVendor login(String username, String password) {
        // A new activity per call, so each attempt in one test starts from an empty form with no
        // earlier error set.
        LoginScreenVendor activity = Robolectric.buildActivity(LoginScreenVendor.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(username);
        ((EditText) activity.findViewById(R.id.et_password_beautician)).setText(password);
        activity.findViewById(R.id.btn_login_beautician).performClick();
        return activity;
    }

    @Test
    public void signInStoresTheUserAndOpensHome() throws Exception {
        // Registered before the click, because the dispatcher answers any unregistered path with
        // status 500.
        reply("emp/login", ok("{'id':'7','fullname':'Ravi Kumar'}"));
        final LoginScreenVendor activity = login("ravi", "secret");

        JsonObject body = sent("emp/login");
        assertEquals("ravi", body.get("username").getAsString());
        assertEquals("secret", body.get("pwd").getAsString());
        // Idles the main looper until the response callback has finished the activity; reading the
        // next started intent before that could find none.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("7", User.getUser(app).get("id").getAsString());
    }

    @Test
    public void emptyFieldsAndWrongCredentialsAreRefused() throws Exception {
        LoginScreenVendor activity = login("", "secret");
        assertEquals("Empty", ((EditText) activity.findViewById(R.id.et_username)).getError().toString());
        activity = login("ravi", "");
        assertEquals("Empty", ((EditText) activity.findViewById(R.id.et_password_beautician)).getError().toString());
        // Both empty-field attempts must be stopped before any network call, so no login request
        // has been recorded yet.
        assertEquals(0, count("emp/login"));

        reply("emp/login", json("{'status':401,'message':'wrong password'}"));
        activity = login("ravi", "wrong");
        // A progress dialog may be the latest dialog while the call is in flight, so the wait
        // skips it and holds out for the alert.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return latestDialog() != null && latestDialog().isShowing() && !(latestDialog() instanceof ProgressDialog);
            }
        });
        assertEquals("Invalid username or password!", message(latestDialog()));
        assertNull(User.getUser(app));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
