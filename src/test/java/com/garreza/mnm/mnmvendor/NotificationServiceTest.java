/*
 * Checks that the push notification service, once created, asks the server for the signed-in
 * employee's notifications and posts only what comes back. Posted notifications are read from
 * Robolectric's shadow of the system NotificationManager. The @After hook destroys whichever
 * service controller the test left, so a later test does not inherit a running service.
 */
package com.garreza.mnm.mnmvendor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garreza.mnm.mnmvendor.pushnotification.NotificationService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationServiceTest extends ServerTestBase {

    private ServiceController<NotificationService> service;

    @After
    public void stopService() {
        // Null when a test fails before building the service.
        if (service != null) service.destroy();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void newOrderIsPostedAndOpensItsDetail() throws Exception {
        // signIn stores the user with id 7, which the request body must carry as emp_id.
        signIn();
        reply("emp/getnotifications", ok("{'order_number':'MN55','noti_title':'New order MN55 at 4 PM'}"));
        service = Robolectric.buildService(NotificationService.class).create();
        assertEquals("7", sent("emp/getnotifications").get("emp_id").getAsString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notifications().size() == 1;
            }
        });
        Notification posted = notifications().getAllNotifications().get(0);
        assertEquals("M&M", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New order MN55 at 4 PM", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("my_channel_01", posted.getChannelId());
        // The shadow of the PendingIntent gives back the Intent it wraps, so the tap target and
        // its order-number extra are checked without firing it.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ViewOrderScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals("MN55", tap.getStringExtra(ViewOrderScreen.ORDERNO));
    }

    @Test
    public void nothingIsPostedWithoutANotificationOrAUser() throws Exception {
        service = Robolectric.buildService(NotificationService.class).create();
        // There is no condition to wait for when nothing should happen, so the test sleeps a fixed
        // time and drains the main looper before asserting that no request was sent.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, count("emp/getnotifications"));
        // Destroyed here because the field is reassigned below and the @After hook only sees the
        // last controller.
        service.destroy();

        signIn();
        reply("emp/getnotifications", json("{'status':404,'message':'none left'}"));
        service = Robolectric.buildService(NotificationService.class).create();
        // Waits for the request to arrive, so the following sleep only has to cover handling of
        // the 404 reply.
        sent("emp/getnotifications");
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}
