/*
 * Runs a started background service that polls the server once a minute for a pending notification
 * for the stored employee. onCreate starts a Timer. Each tick is handed to a Handler so the
 * connectivity check and the request start run on the thread that created the service.
 * getNotifications reads the employee id from User and sends it asynchronously. A response with
 * status 200 becomes a system notification whose tap opens ViewOrderScreen for the returned order
 * number. onDestroy cancels the timer to end polling.
 */
package com.garreza.mnm.mnmvendor.pushnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garreza.mnm.mnmvendor.R;
import com.garreza.mnm.mnmvendor.ViewOrderScreen;
import com.garreza.mnm.mnmvendor.api.EmployeeApi;
import com.garreza.mnm.mnmvendor.api.RestApi;
import com.garreza.mnm.mnmvendor.api.models.User;
import com.garreza.mnm.mnmvendor.utils.Utils;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationService extends Service {
    public static final String TAG = NotificationService.class.getSimpleName();
    public static final String ACTION_MAIN = NotificationService.class.getName();

    private NotificationCompat.Builder notification;
    /**
     * Created in callAsynchronousTask and cancelled in onDestroy.
     */
    Timer timer;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate called");
        callAsynchronousTask();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStart called");
        // START_STICKY asks the system to recreate the service after it is killed. That reruns
        // onCreate, which starts a fresh timer. The start intent itself is ignored.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy called");
        // Without this, the Timer thread would keep firing and polling after the service is gone.
        timer.cancel();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. The service only runs in started mode.
        return null;
    }

    public void callAsynchronousTask() {
        // A Handler built without a Looper binds to the current thread's looper. That is the
        // thread running onCreate, so the posted work leaves the Timer's background thread.
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // When there is no connection the tick is skipped. The timer still keeps
                        // firing.
                        boolean isInternetPresent = Utils.isInternet(getApplicationContext());
                        if (isInternetPresent) {
                            try {
                                // Any exception from building or starting the request is discarded
                                // here, so it does not leave the Handler callback.
                                getNotifications();
                                Log.d(TAG, "run: doAsynchronousTask");
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        };
        // With a delay of 0, the first poll runs at once. Later runs are scheduled 60 seconds
        // after the actual start of the previous run.
        timer.schedule(doAsynchronousTask, 0, 60000); //execute every 60000 ms
    }


    /**
     * Does nothing when no user is stored. Otherwise it sends a body such as {"emp_id":"42"} for a
     * stored user {"id":42}.
     */
    private void getNotifications() {
        JsonObject userObject = User.getUser(getApplicationContext());
        if (userObject != null) {
            JsonObject params = new JsonObject();
            params.addProperty("emp_id", userObject.get("id").getAsString());
            Log.d(TAG, "getGroup: " + params);
            Call<JsonObject> call = RestApi.createService(EmployeeApi.class, getApplicationContext()).getNotification(params);
            call.enqueue(new Callback<JsonObject>() {
                @Override

                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Retrofit gives a null body for non-2xx HTTP codes, so those responses are
                    // ignored.
                    JsonObject object = response.body();
                    Log.d(TAG, "getNotifications: " + object);
                    if (object != null) {
                        // This checks the status field inside the JSON, not the HTTP code. The
                        // data object must then hold order_number and noti_title.
                        if (HttpURLConnection.HTTP_OK == object.get("status").getAsInt()) {


                            JsonObject mJsonData = object.get("data").getAsJsonObject();


                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                            Intent intent = new Intent(
                                    getApplicationContext(),
                                    ViewOrderScreen.class);
                            intent.putExtra(ViewOrderScreen.ORDERNO, mJsonData.get("order_number").getAsString());
                            // If a ViewOrderScreen is already in the task, activities above it are
                            // cleared and that instance receives the intent, rather than a new one
                            // being stacked.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The current time, cut to an int, serves as both the notification id
                            // and the request code. Each alert then gets its own entry and its own
                            // PendingIntent extras instead of replacing the previous one.
                            int notiID = (int) System.currentTimeMillis();
                            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notiID, intent, 0);
                            // Below API 16 nothing is posted at all.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                                Uri mUri = Uri.parse("android.resource://com.garreza.mnm.mnmvendor/" + R.raw.notification);
                                // Before Android 8 the builder's own sound and its {1000, 1000}
                                // pattern apply: wait one second, then vibrate for one second.
                                Notification.Builder mBuilder = new Notification.Builder(getApplicationContext())
                                        .setContentTitle("M&M")
                                        .setContentIntent(pIntent)
                                        .setContentText(mJsonData.get("noti_title").getAsString())
                                        .setSmallIcon(R.drawable.mnm_logo_black)
                                        .setAutoCancel(true)
                                        .setVibrate(new long[]{1000, 1000})
                                        .setSound(mUri);


                                // From Android 8 on, sound, vibration and importance come from the
                                // channel instead of the builder.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // Create a NotificationChannel
                                    String CHANNEL_ID = "my_channel_01";
                                    CharSequence name = getString(R.string.noti_channel_ride);
                                    int importance = NotificationManager.IMPORTANCE_HIGH;
                                    // Once a channel with this id exists, repeat creation keeps
                                    // its original settings. The lights and vibration set below
                                    // take effect only the first time.
                                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                                    // Configure the notification channel.
                                    mChannel.enableLights(true);
                                    // Sets the notification light color for notifications posted to this
                                    // channel, if the device supports this feature.
                                    mChannel.setLightColor(Color.RED);
                                    mChannel.enableVibration(true);
                                    // The values alternate in milliseconds, starting with a wait:
                                    // wait 100, vibrate 200, wait 300, and so on.
                                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                                    notificationManager.createNotificationChannel(mChannel);

                                    mBuilder.setChannelId(CHANNEL_ID);


                                }

                                Notification notification = mBuilder.build();
                                // show the notification, using notiID as its identifier
                                notificationManager.notify(notiID, notification);

                                Log.d(TAG, "onResponse: notify");
                            }

                        }
                    }


                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        }
    }

}
