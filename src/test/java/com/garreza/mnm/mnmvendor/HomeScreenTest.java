/*
 * Robolectric tests for the home screen as a signed-in employee: the tab titles, the menu targets,
 * logout, and the orders each tab lists and acts on. Answers for emp/getorders, emp/updatestatus
 * and emp/updateorder are registered before the screen or click that needs them. start builds
 * HomeScreen into home, and tab selects a page, finds its fragment and waits for its list to load.
 * The order tests check the button label each status pair gives, the confirm and comment dialogs,
 * the request bodies sent, and that a row changes only after its answer is handled.
 */
package com.garreza.mnm.mnmvendor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garreza.mnm.mnmvendor.api.models.User;
import com.garreza.mnm.mnmvendor.pushnotification.NotificationService;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeScreenTest extends ServerTestBase {

    /**
     * Set by start; page and tab read it, so each test calls start first.
     */
    private HomeScreen home;

    @Before
    public void openHome() {
        signIn();
    }

    private HomeScreen start() {
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        return home;
    }

    private Fragment page(int position) {
        // FragmentPagerAdapter tags each fragment android:switcher:<pager id>:<item id>, and the
        // item id defaults to the position, so this finds the fragment at that position, or null
        // if it has not been created yet.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    private RecyclerView tab(int position) throws Exception {
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(position);
        final Fragment tab = page(position);
        // All three tabs use the list id rv_today, so one lookup serves every tab.
        final RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.rv_today);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tab.getView().findViewById(R.id.pb_loading).getVisibility() == View.GONE;
            }
        });
        return list;
    }

    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        // Formats the date offset days from now as yyyy-MM-dd, the form the Today and Tomorrow
        // tabs send as type; offset 1 gives tomorrow.
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    private boolean askedFor(String type) {
        // Scans every emp/getorders body sent so far, since several tabs may have asked; 7 is the
        // employee id the requests carry for the signed-in user throughout these tests.
        for (JsonObject body : bodies("emp/getorders")) {
            if (type.equals(body.get("type").getAsString()) && "7".equals(body.get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void homeShowsThreeTabsMenuAndStartsNotifications() {
        start();
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Today", pager.getAdapter().getPageTitle(0));
        assertEquals("Tomorrow", pager.getAdapter().getPageTitle(1));
        assertEquals("All", pager.getAdapter().getPageTitle(2));
        // HomeScreen asks for NotificationService as soon as it is created.
        assertEquals(NotificationService.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());

        int[] items = {R.id.action_profile, R.id.action_passbook, R.id.action_reviews, R.id.action_hub_locator};
        Class<?>[] screens = {ProfileAcitivity.class, PassbookActivity.class, ReviewActivity.class, HubLocatorScreen.class};
        // Each menu click's started activity is read right after the click, so items and screens
        // must stay in matching order in the two arrays.
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(home).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logoutForgetsTheUserAndGoesBackToLogin() {
        start();
        // Logout removes the stored user, so getUser gives null; it also opens the login screen
        // and finishes home.
        shadowOf(home).clickMenuItem(R.id.action_logout);
        assertNull(User.getUser(app));
        assertEquals(LoginScreenVendor.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void todayListsOrdersAndStartsAService() throws Exception {
        // The pair Pending / Not Started shows START.
        reply("emp/getorders", ok("[" + order(11, "Pending", "Not Started", null) + "]"));
        start();
        final RecyclerView list = tab(0);
        // The Today tab sends today's date as its type.
        assertTrue(askedFor(day(0)));

        View row = row(list, 0);
        assertEquals("Asha Rao", text(row, R.id.tv_title));
        assertEquals("Facial, Manicure", text(row, R.id.tv_desc));
        assertEquals("12 December, 2026 10:30 AM", text(row, R.id.tv_delivery_time));
        assertEquals("Saturday", text(row, R.id.tv_day));
        // With no comment yet, the remark line is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.tv_comment).getVisibility());
        assertEquals("START", text(row, R.id.btn_visit));

        reply("emp/updatestatus", ok(order(11, "Pending", "Start", null)));
        row.findViewById(R.id.btn_visit).performClick();
        Dialog confirm = latestDialog();
        assertEquals("Are you sure to start this service?", message(confirm));
        // Confirming sends the status change with the employee and order ids; the button turns to
        // STOP only after the answer is handled, hence the wait.
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        JsonObject body = sent("emp/updatestatus");
        assertEquals("7", body.get("emp_id").getAsString());
        assertEquals("11", body.get("order_id").getAsString());
        assertEquals("Start", body.get("status").getAsString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "STOP".equals(text(row(list, 0), R.id.btn_visit));
            }
        });

        // The order link opens ViewOrderScreen with MN plus the order id as its order number.
        row(list, 0).findViewById(R.id.tv_view_orders).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewOrderScreen.class.getName(), detail.getComponent().getClassName());
        assertEquals("MN11", detail.getStringExtra(ViewOrderScreen.ORDERNO));
    }

    @Test
    public void todayVisitSendsTheComment() throws Exception {
        reply("emp/getorders", ok("[" + order(12, "Pending", "Stop", null) + "]"));
        start();
        final RecyclerView list = tab(0);
        // Pending / Stop shows VISIT, which opens a comment dialog rather than a confirmation.
        assertEquals("VISIT", text(row(list, 0), R.id.btn_visit));
        row(list, 0).findViewById(R.id.btn_visit).performClick();
        Dialog dialog = latestDialog();
        EditText comment = (EditText) dialog.findViewById(R.id.et_comment);

        // An empty comment sets the error Empty and sends nothing.
        dialog.findViewById(R.id.btn_task_completed).performClick();
        assertEquals("Empty", comment.getError().toString());
        assertEquals(0, count("emp/updateorder"));

        reply("emp/updateorder", ok(order(12, "Completed", "Stop", "Done, customer happy")));
        comment.setText("Done, customer happy");
        dialog.findViewById(R.id.btn_task_completed).performClick();
        JsonObject body = sent("emp/updateorder");
        assertEquals("7", body.get("user_id").getAsString());
        assertEquals("12", body.get("order_id").getAsString());
        assertEquals("Done, customer happy", body.get("comment").getAsString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "COMPLETED".equals(text(row(list, 0), R.id.btn_visit));
            }
        });
        // The saved comment shows after 'Remark: ', and the dialog has been dismissed.
        assertEquals("Remark: Done, customer happy", text(row(list, 0), R.id.tv_comment));
        assertTrue(!dialog.isShowing());
    }

    /**
     * Contact details count as blurred when either text paint has a mask filter set.
     */
    private static boolean blurred(View row) {
        return ((TextView) row.findViewById(R.id.tv_mobile)).getPaint().getMaskFilter() != null
                || ((TextView) row.findViewById(R.id.tv_address)).getPaint().getMaskFilter() != null;
    }

    @Test
    public void todayButtonFollowsTheOrderState() throws Exception {
        // Pending / Start gives STOP, while Assigned / Not Started and Completed / Stop both give
        // COMPLETED; only the completed row shows its remark and blurs its contact details.
        reply("emp/getorders", ok("[" + order(1, "Pending", "Start", "on my way") + "," + order(2, "Assigned", "Not Started", null)
                + "," + order(3, "Completed", "Stop", "ok") + "]"));
        start();
        RecyclerView list = tab(0);
        assertEquals("STOP", text(row(list, 0), R.id.btn_visit));
        assertEquals("COMPLETED", text(row(list, 1), R.id.btn_visit));
        assertEquals("COMPLETED", text(row(list, 2), R.id.btn_visit));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.tv_comment).getVisibility());
        assertFalse(blurred(row(list, 0)));
        assertTrue(blurred(row(list, 2)));

        // The confirm dialog has a negative button; pressing it closes the dialog without sending,
        // so the single update counted below comes from the second click.
        row(list, 0).findViewById(R.id.btn_visit).performClick();
        assertEquals(View.VISIBLE, ((android.support.v7.app.AlertDialog) latestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(latestDialog().isShowing());
        row(list, 0).findViewById(R.id.btn_visit).performClick();
        assertEquals("Are you sure to stop this service?", message(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("emp/updatestatus"));
        assertEquals("Stop", sent("emp/updatestatus").get("status").getAsString());
    }

    @Test
    public void reloadsReplaceTheRowsAndUpdatesInFlightKeepToTheirOrder() throws Exception {
        // Every tab gets this same answer and so starts with two rows; the answers for order 2's
        // START and VISIT are registered up front.
        reply("emp/getorders", ok("[" + order(1, "Pending", "Not Started", null) + "," + order(2, "Pending", "Not Started", null) + "]"));
        reply("emp/updatestatus", ok(order(2, "Pending", "Start", null)));
        reply("emp/updateorder", ok(order(2, "Completed", "Stop", "done")));
        start();
        // Selecting the middle tab makes the pager, which by default keeps one page on each side,
        // create all three fragments.
        tab(1);
        final RecyclerView[] lists = new RecyclerView[3];
        for (int i = 0; i < 3; i++) {
            lists[i] = (RecyclerView) page(i).getView().findViewById(R.id.rv_today);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lists[0].getAdapter().getItemCount() == 2 && lists[2].getAdapter().getItemCount() == 2;
            }
        });

        // START on today's second order and VISIT on all's second order are sent, and each tab
        // resumes twice before any reply is handled.
        row(lists[0], 1).findViewById(R.id.btn_visit).performClick();
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(lists[2], 1).findViewById(R.id.btn_visit).performClick();
        ((EditText) latestDialog().findViewById(R.id.et_comment)).setText("done");
        latestDialog().findViewById(R.id.btn_task_completed).performClick();
        // Later loads answer with order 1 only, while both updates for order 2 are still pending.
        reply("emp/getorders", ok("[" + order(1, "Pending", "Not Started", null) + "]"));
        final int loads = count("emp/getorders");
        for (int i = 0; i < 3; i++) {
            // The wait below expects one load per resume, six in all.
            page(i).onResume();
            page(i).onResume();
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count("emp/getorders") == loads + 6 && count("emp/updatestatus") == 1 && count("emp/updateorder") == 1;
            }
        });
        // A real pause followed by a looper idle lets the remaining answers, the two updates for
        // order 2 among them, be handled before the check.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        for (RecyclerView list : lists) {
            // Every list ends with order 1 alone: the latest reload decides the rows, and the
            // answers for order 2 do not add it back.
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("MN1", text(row(list, 0), R.id.tv_order_no));
        }
    }

    @Test
    public void tomorrowListsTomorrowsOrdersThatOpenTheirDetail() throws Exception {
        reply("emp/getorders", ok("[" + order(21, "Pending", "Not Started", null) + "]"));
        start();
        // The Tomorrow tab sends tomorrow's date and shows no action button, only the detail link.
        RecyclerView list = tab(1);
        assertTrue(askedFor(day(1)));
        View row = row(list, 0);
        assertEquals("MN21", text(row, R.id.tv_order_no));
        assertEquals(View.GONE, row.findViewById(R.id.btn_visit).getVisibility());
        row.findViewById(R.id.tv_view_orders).performClick();
        assertEquals("MN21", shadowOf(home).getNextStartedActivity().getStringExtra(ViewOrderScreen.ORDERNO));
    }

    @Test
    public void allListsEveryOrderAndRecordsAVisit() throws Exception {
        reply("emp/getorders", ok("[" + order(31, "Assigned", "Start", null) + "," + order(32, "Cancelled", "Stop", "no one home") + "]"));
        start();
        final RecyclerView list = tab(2);
        // The All tab sends the literal type All; Assigned / Start shows VISIT and Cancelled /
        // Stop shows COMPLETED.
        assertTrue(askedFor("All"));
        assertEquals("VISIT", text(row(list, 0), R.id.btn_visit));
        assertEquals("COMPLETED", text(row(list, 1), R.id.btn_visit));

        reply("emp/updateorder", ok(order(31, "Completed", "Start", "fixed")));
        row(list, 0).findViewById(R.id.btn_visit).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_comment)).setText("fixed");
        dialog.findViewById(R.id.btn_task_completed).performClick();
        assertEquals("fixed", sent("emp/updateorder").get("comment").getAsString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "COMPLETED".equals(text(row(list, 0), R.id.btn_visit));
            }
        });

        // A completed row still opens its detail, here MN32.
        row(list, 1).findViewById(R.id.tv_view_orders).performClick();
        assertEquals("MN32", shadowOf(home).getNextStartedActivity().getStringExtra(ViewOrderScreen.ORDERNO));
    }
}
