/*
 * Exercises the order detail screen through its employee-status steps. Not Started shows START
 * JOURNEY, Start shows START JOB with directions, Stop shows END JOB with an amount dialog, and a
 * Completed order shows COMPLETED with no click listener. open registers a one-order detail reply,
 * launches the screen with the order number extra and waits until the action button is visible.
 * Each action then confirms through a dialog, checks the update request body and waits for the
 * screen's second getorder request. Every test signs in first, so requests carry employee id 7.
 */
package com.garreza.mnm.mnmvendor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ViewOrderScreenTest extends ServerTestBase {

    /**
     * Package fixture with things_to_know and services null; the dialog test expects those
     * sections hidden while steps stays shown.
     */
    private static final String PACK = "{'title':'Gold Facial','brand':'Lotus','price':'999',"
            + "'pricing':{'status':'Paid','price':'999','qty':'1'},'p_type':'Facial','duration':'60 min',"
            + "'recommend':'Dry skin','benefits':'Glow','steps':'Cleanse, massage','things_to_know':null,"
            + "'suggestions':'Avoid sun','services':null,'pic':'facial.jpg'}";

    @Before
    public void signInFirst() {
        signIn();
    }

    private static String detail(String status, String empStatus) {
        // The detail reply's data is a list holding one order; status and emp_status are the
        // values that choose the action button's text.
        return ok(json("[{'id':'41','order_number':'MN41','name':'Asha Rao','phone':'9811112222',"
                + "'address1':'12 MG Road','location':'Indiranagar','pincode':'560038','remark':null,"
                + "'price':'1499','lat':'12.97','lng':'77.64','delivery_time':'2026-12-12 10:30:00',"
                + "'status':'" + status + "','emp_status':'" + empStatus + "','packs':[" + PACK + "]}]"));
    }

    private ViewOrderScreen open(String status, String empStatus) throws Exception {
        reply("emp/getorder", detail(status, empStatus));
        Intent intent = new Intent(app, ViewOrderScreen.class).putExtra(ViewOrderScreen.ORDERNO, "MN41");
        final ViewOrderScreen screen = Robolectric.buildActivity(ViewOrderScreen.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The action button becoming visible marks the detail reply as handled.
                return screen.findViewById(R.id.btn_visit).getVisibility() == View.VISIBLE;
            }
        });
        return screen;
    }

    private static String mapOpened(ViewOrderScreen screen) {
        // Takes the next started intent, which must be a VIEW intent whose data is the map URL.
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        return map.getDataString();
    }

    @Test
    public void detailShowsTheOrderStartsTheJourneyAndOpensAPackage() throws Exception {
        ViewOrderScreen screen = open("Assigned", "Not Started");
        JsonObject asked = sent("emp/getorder");
        assertEquals("7", asked.get("id").getAsString());
        assertEquals("MN41", asked.get("order_no").getAsString());
        assertEquals("Order No.MN41", text(screen.getWindow().getDecorView(), R.id.tv_order_no));
        assertEquals("12 MG Road, Indiranagar - 560038", text(screen.getWindow().getDecorView(), R.id.tv_address));
        assertEquals("₹1499", text(screen.getWindow().getDecorView(), R.id.tv_price));
        assertEquals("1 Packages", text(screen.getWindow().getDecorView(), R.id.tv_packges_total));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_comment).getVisibility());
        assertEquals("START JOURNEY", text(screen.getWindow().getDecorView(), R.id.btn_visit));

        // The update reply sets emp_status to Start, but the reload still returns the Not Started
        // detail registered by open.
        reply("emp/updatestatus", ok(order(41, "Assigned", "Start", null)));
        screen.findViewById(R.id.btn_visit).performClick();
        assertEquals("Are you sure to start journey?", message(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Start", sent("emp/updatestatus").get("status").getAsString());
        final RecyclerView packages = (RecyclerView) screen.findViewById(R.id.rv_package);
        // the reload empties the list when it asks, and fills it when the answer comes
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count("emp/getorder") == 2 && packages.getAdapter().getItemCount() == 1;
            }
        });
        // The destination in the URL is the order's lat and lng, 12.97 and 77.64 from the detail
        // reply.
        assertEquals("http://maps.google.com/maps?daddr=12.97,77.64", mapOpened(screen));

        // Registers Picasso's content provider before any row is bound, because the row loads the
        // package picture.
        Robolectric.setupContentProvider(PicassoProvider.class);
        View card = row(packages, 0);
        assertEquals("₹999", text(card, R.id.tv_price));
        assertEquals("Qty: 1", text(card, R.id.tv_qty));
        // Tapping the card opens a package detail dialog, which becomes the latest dialog.
        card.findViewById(R.id.cv_product).performClick();
        Dialog dialog = latestDialog();
        assertEquals("Gold Facial", text(dialog.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("Glow", text(dialog.getWindow().getDecorView(), R.id.tv_benefits));
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_things_to_know).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_services_title).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_steps_title).getVisibility());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void startedJourneyOffersDirectionsAndStartsTheJob() throws Exception {
        ViewOrderScreen screen = open("Assigned", "Start");
        assertEquals("START JOB", text(screen.getWindow().getDecorView(), R.id.btn_visit));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_get_direction).getVisibility());
        screen.findViewById(R.id.tv_get_direction).performClick();
        assertEquals("http://maps.google.com/maps?daddr=12.97,77.64", mapOpened(screen));

        // Starting the job sends emp_status Stop.
        reply("emp/updatestatus", ok(order(41, "Assigned", "Stop", null)));
        screen.findViewById(R.id.btn_visit).performClick();
        assertEquals("Are you sure to start job?", message(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Stop", sent("emp/updatestatus").get("status").getAsString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count("emp/getorder") == 2;
            }
        });
        // Unlike starting the journey, starting the job opens no map; the earlier directions
        // intent was already taken by mapOpened.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void endJobNeedsANumericAmount() throws Exception {
        ViewOrderScreen screen = open("Assigned", "Stop");
        assertEquals("END JOB", text(screen.getWindow().getDecorView(), R.id.btn_visit));
        screen.findViewById(R.id.btn_visit).performClick();
        final Dialog dialog = latestDialog();
        EditText amount = (EditText) dialog.findViewById(R.id.et_amount);
        dialog.findViewById(R.id.btn_task_completed).performClick();
        assertEquals("Empty", amount.getError().toString());
        // Has the letter o in place of zeros, so it fails the numeric check and still no
        // updateorder request goes out.
        amount.setText("5oo");
        dialog.findViewById(R.id.btn_task_completed).performClick();
        assertEquals("Only numeric values allowed", amount.getError().toString());
        assertEquals(0, count("emp/updateorder"));

        reply("emp/updateorder", ok(order(41, "Completed", "Stop", "paid cash")));
        amount.setText("500");
        ((EditText) dialog.findViewById(R.id.et_comment)).setText("paid cash");
        dialog.findViewById(R.id.btn_task_completed).performClick();
        JsonObject body = sent("emp/updateorder");
        assertEquals("500", body.get("price").getAsString());
        assertEquals("paid cash", body.get("comment").getAsString());
        // order_id is the detail's id 41, not the order number MN41.
        assertEquals("41", body.get("order_id").getAsString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A successful update must both close the amount dialog and reload the detail.
                return !dialog.isShowing() && count("emp/getorder") == 2;
            }
        });
    }

    @Test
    public void closedOrderShowsCompleted() throws Exception {
        ViewOrderScreen screen = open("Completed", "Stop");
        assertEquals("COMPLETED", text(screen.getWindow().getDecorView(), R.id.btn_visit));
        // No click listener, so a completed order offers no further action.
        assertFalse(screen.findViewById(R.id.btn_visit).hasOnClickListeners());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_get_direction).getVisibility());
    }
}
