/*
 * Robolectric tests for the profile, passbook, ReviewActivity and hub-locator screens, run as a
 * signed-in employee. Each test registers the answer for an endpoint with reply before the screen
 * or click that sends the request. It then opens the screen with open, which waits for the loading
 * view to hide, and checks the request body with sent and the views and dialogs that result. The
 * stored user, read through User.getUser, shows whether a profile update was saved.
 */
package com.garreza.mnm.mnmvendor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.garreza.mnm.mnmvendor.api.models.User;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountScreensTest extends ServerTestBase {

    /**
     * Every profile test loads this profile; address is null so a test can check how it is shown,
     * and role Beautician is what the update tests change.
     */
    private static final String PROFILE = "{'id':'7','fullname':'Ravi Kumar','phone':'9800000001','address':null,"
            + "'email':'ravi@mnm.example','role':'Beautician','gender':'Male'}";

    @Before
    public void signInFirst() {
        signIn();
    }

    /**
     * setup() takes the activity through create, start and resume; the assertions that follow
     * expect the given loading view to be GONE first.
     */
    private <T extends Activity> T open(Class<T> screen, final int loading) throws Exception {
        final T activity = Robolectric.buildActivity(screen).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(loading).getVisibility() == View.GONE;
            }
        });
        return activity;
    }

    private void waitForAnswer() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = latestDialog();
                // A ProgressDialog may be the latest dialog while the request runs, so only a
                // showing dialog of another kind counts as the answer.
                return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
            }
        });
    }

    /**
     * Only the profile answer is registered here; the caller registers any emp/updateprofile
     * answer before calling, because the update click happens inside.
     */
    private ProfileAcitivity editRole(String role) throws Exception {
        reply("emp/getprofile", ok(json(PROFILE)));
        ProfileAcitivity profile = open(ProfileAcitivity.class, R.id.pb_loading);
        profile.findViewById(R.id.iv_edit).performClick();
        ((EditText) profile.findViewById(R.id.et_role)).setText(role);
        profile.findViewById(R.id.btn_update).performClick();
        return profile;
    }

    @Test
    public void profileLoadsAndUpdatesTheRole() throws Exception {
        // The answer is the same profile with the new role, and the test later reads that role
        // back from the stored user.
        reply("emp/updateprofile", ok(json(PROFILE.replace("'Beautician'", "'Senior Beautician'"))));
        ProfileAcitivity profile = editRole("Senior Beautician");
        assertEquals("7", sent("emp/getprofile").get("id").getAsString());
        assertEquals("Ravi Kumar", ((EditText) profile.findViewById(R.id.et_fullname)).getText().toString());
        // A null address in the answer ends up as an empty field, not the text null.
        assertEquals("", ((EditText) profile.findViewById(R.id.et_address)).getText().toString());
        assertTrue(((RadioButton) profile.findViewById(R.id.rb_male)).isChecked());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_update).getVisibility());
        assertEquals("Edit Profile", profile.getSupportActionBar().getTitle());

        JsonObject body = sent("emp/updateprofile");
        assertEquals("7", body.get("user_id").getAsString());
        assertEquals("Senior Beautician", body.get("role").getAsString());
        waitForAnswer();
        assertEquals("Profile is updated successfully!", message(latestDialog()));
        // The stored user now carries the new role; pressing the positive button then opens
        // HomeScreen and finishes the profile screen.
        assertEquals("Senior Beautician", User.getUser(app).get("role").getAsString());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(HomeScreen.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void profileUpdateRefusesAnEmptyRoleAndReportsAFailure() throws Exception {
        ProfileAcitivity profile = editRole("");
        // An empty role is refused with the error Empty on the field, and no request goes out.
        assertEquals("Empty", ((EditText) profile.findViewById(R.id.et_role)).getError().toString());
        assertEquals(0, count("emp/updateprofile"));

        // This answer has status 500 and is passed to json without ok; the dialog then reads Try
        // again later! and the stored role stays Beautician.
        reply("emp/updateprofile", json("{'status':500,'message':'db down'}"));
        ((EditText) profile.findViewById(R.id.et_role)).setText("Trainer");
        profile.findViewById(R.id.btn_update).performClick();
        waitForAnswer();
        assertEquals("Try again later!", message(latestDialog()));
        assertEquals("Beautician", User.getUser(app).get("role").getAsString());
    }

    @Test
    public void passbookShowsTheWalletAndEachTransaction() throws Exception {
        // Two rows, an Add and a Deduct; amounts are shown with a rupee sign, amt_stamp goes in
        // the previous-amount field, and t_type chooses the icon.
        reply("emp/getpassbook", json("{'status':200,'wallet':250,'data':["
                + "{'post_time':'2026-12-10 10:00:00','t_type':'Add','remark':'Order MN11','amt_stamp':'100','amt':'150'},"
                + "{'post_time':'2026-12-11 09:00:00','t_type':'Deduct','remark':'Kit','amt_stamp':'250','amt':'50'}]}"));
        PassbookActivity passbook = open(PassbookActivity.class, R.id.pb_loading);
        assertEquals("7", sent("emp/getpassbook").get("emp_id").getAsString());
        // The wallet total sits outside the list, so it is read from the window's root view.
        assertEquals("₹250", text(passbook.getWindow().getDecorView(), R.id.tv_wallet_money));
        RecyclerView list = (RecyclerView) passbook.findViewById(R.id.rv_passbook_list);
        View add = row(list, 0);
        assertEquals("Order MN11", text(add, R.id.tv_remark));
        assertEquals("₹150", text(add, R.id.tv_amount));
        assertEquals("₹100", text(add, R.id.tv_pre_amt));
        assertEquals(R.drawable.ic_add_circle_outline, icon(add));
        assertEquals(R.drawable.ic_remove_circle_outline, icon(row(list, 1)));
        assertEquals(View.GONE, passbook.findViewById(R.id.tv_no_results).getVisibility());
    }

    private static int icon(View row) {
        // Returns the drawable resource the row's icon was created from, via Robolectric's shadow,
        // so it can be compared with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_add_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void emptyPassbookSaysSo() throws Exception {
        // An empty data array shows the no-results text and a zero wallet.
        reply("emp/getpassbook", json("{'status':200,'wallet':0,'data':[]}"));
        PassbookActivity passbook = open(PassbookActivity.class, R.id.pb_loading);
        assertEquals(View.VISIBLE, passbook.findViewById(R.id.tv_no_results).getVisibility());
        assertEquals("₹0", text(passbook.getWindow().getDecorView(), R.id.tv_wallet_money));
    }

    @Test
    public void reviewsListOrderCustomerAndRating() throws Exception {
        reply("emp/getreviews", ok("[{'order':{'order_number':'MN11','name':'Asha Rao'},'review':'Very neat work','rating':4.5}]"));
        ReviewActivity reviews = open(ReviewActivity.class, R.id.pb_loading);
        assertEquals("7", sent("emp/getreviews").get("user_id").getAsString());
        View row = row((RecyclerView) reviews.findViewById(R.id.rv_review_list), 0);
        assertEquals("MN11", text(row, R.id.tv_order_no));
        assertEquals("Asha Rao", text(row, R.id.tv_name));
        assertEquals("Very neat work", text(row, R.id.tv_review));
        // The rating is a float, so it is compared with a 0.01 tolerance.
        assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.rb_review)).getRating(), 0.01f);
        assertEquals(View.GONE, reviews.findViewById(R.id.tv_no_results).getVisibility());
    }

    @Test
    public void noReviewsAnswered404SaysSo() throws Exception {
        // A 404 status leads to the no-results text.
        reply("emp/getreviews", json("{'status':404,'message':'no reviews'}"));
        ReviewActivity reviews = open(ReviewActivity.class, R.id.pb_loading);
        assertEquals(View.VISIBLE, reviews.findViewById(R.id.tv_no_results).getVisibility());
    }

    @Test
    public void hubLocatorListsTheHubs() throws Exception {
        reply("usr/gethub", ok("[{'title':'North hub','address':'4 Park St'},{'title':'South hub','address':'9 Lake Rd'}]"));
        // This screen has its own loading view id and reads from usr/gethub.
        HubLocatorScreen hubs = open(HubLocatorScreen.class, R.id.pb_loading_hub_locator);
        RecyclerView list = (RecyclerView) hubs.findViewById(R.id.rv_hub_locator);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // The second row is checked so that row order is seen to follow the answer's order.
        assertEquals("South hub", text(row(list, 1), R.id.tv_title));
        assertEquals("9 Lake Rd", text(row(list, 1), R.id.tv_address));
    }
}
