/*
 * Runs app screens and services under Robolectric against a local MockWebServer. Before each test
 * it starts the server and publishes its URL in the mnm.base_url system property. Tests register
 * canned bodies per endpoint with reply; the dispatcher records every request and answers from
 * that map. Helpers such as sent, count and waitFor read the recorded requests while idling the
 * main looper. Other helpers build JSON fixtures and reach into views, lists and dialogs.
 */
package com.garreza.mnm.mnmvendor;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garreza.mnm.mnmvendor.api.models.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against a MockWebServer that answers each endpoint with the reply the test sets,
 * and keeps every request the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    /**
     * Endpoint keys in replies and in bodies are the path after this prefix, e.g.
     * /mnm/index.php/emp/login is keyed as emp/login.
     */
    private static final String PREFIX = "/mnm/index.php/";
    /**
     * Maps an endpoint to its raw response body; a second reply for the same path replaces the
     * first.
     */
    protected final Map<String, String> replies = new HashMap<>();
    /**
     * Copy-on-write because the dispatcher adds from the server's threads while the test thread
     * iterates in bodies.
     */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    protected MockWebServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String reply = replies.get(request.getPath().substring(PREFIX.length()));
                // A path missing from replies gets an empty response with status 500.
                return reply == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(reply);
            }
        });
        server.start();
        // Set after start, because the URL with its port is only known once the server is
        // listening.
        System.setProperty("mnm.base_url", server.url(PREFIX).toString());
    }

    @After
    public void stopServer() throws Exception {
        // Cleared so a later test cannot pick up this test's port.
        System.clearProperty("mnm.base_url");
        server.shutdown();
    }

    /** JSON written with single quotes, for short literals. */
    protected static String json(String text) {
        // Swaps every single quote for a double quote, so fixture values must not themselves
        // contain an apostrophe.
        return text.replace('\'', '"');
    }

    protected static String ok(String data) {
        // Wraps data in the success envelope, e.g. ok("[]") gives {"status":200,"data":[]}.
        return json("{'status':200,'data':" + data + "}");
    }

    protected void signIn() {
        // Stores a user with id 7, the id the tests expect to find in request bodies.
        User.updateUser(app, json("{'id':'7','fullname':'Ravi Kumar','phone':'9800000001'}"));
    }

    protected void reply(String path, String body) {
        replies.put(path, body);
    }

    /** Idles the main looper, where Retrofit posts its callbacks, until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Five-second deadline. Each pass idles the main looper first, so posted callbacks run
        // before the condition is checked, then sleeps 10 ms to let the network threads move on.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The failure message lists the recorded requests to show what the app did send.
                fail("timed out; requests: " + requests);
            }
            Thread.sleep(10);
        }
    }

    /** The body of the last request to the path, once it has come. */
    protected JsonObject sent(final String path) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(path) > 0;
            }
        });
        List<JsonObject> sent = bodies(path);
        // Takes the last matching body, so repeated calls to one endpoint give the newest.
        return sent.get(sent.size() - 1);
    }

    protected List<JsonObject> bodies(String path) {
        List<JsonObject> found = new ArrayList<>();
        for (RecordedRequest r : requests) {
            // Reads a clone of the body buffer, so the recorded request keeps its bytes for later
            // reads; a body that is not a JSON object throws.
            if ((PREFIX + path).equals(r.getPath())) found.add(new JsonParser().parse(r.getBody().clone().readUtf8()).getAsJsonObject());
        }
        return found;
    }

    protected int count(String path) {
        // Parses every matching body just to count them, so a non-JSON body fails here too.
        return bodies(path).size();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The order as the lists read it; remark null stands for JSON null. */
    protected static String order(int id, String status, String empStatus, String remark) {
        // order_number is MN followed by the id, e.g. order(41, ...) gives MN41; a null remark is
        // written as a bare JSON null rather than a quoted string.
        return json("{'id':'" + id + "','order_number':'MN" + id + "','name':'Asha Rao','phone':'9811112222',"
                + "'address1':'12 MG Road','delivery_time':'2026-12-12 10:30:00','packs':[{'title':'Facial'},"
                + "{'title':'Manicure'}],'emp_remark':" + (remark == null ? "null" : "'" + remark + "'")
                + ",'status':'" + status + "','emp_status':'" + empStatus + "'}");
    }

    /** Lays the list out and answers the row at the position. */
    protected static View row(RecyclerView list, int position) {
        // RecyclerView binds no rows until it is measured and laid out. The fixed 1080 by 6000
        // size leaves room for the rows the tests read; a row outside it has no view holder, and
        // itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static void click(Dialog dialog, int which) {
        // Handles both the support and the framework AlertDialog, which have no shared type with
        // getButton; which is a DialogInterface.BUTTON_* constant.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idles the looper so work posted by the button handler runs before the caller continues.
        shadowOf(getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog dialog) {
        // Reads the standard message TextView that an AlertDialog fills.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
