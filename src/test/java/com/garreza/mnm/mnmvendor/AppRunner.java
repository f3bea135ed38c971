/*
 * Drives the app from text steps as a user would. run launches the launcher activity; for each
 * step, perform acts on the front screen and settle lets queued work run, starts the activities
 * and services the app asked for, removes finished activities and prints the screen once it stops
 * changing. The shared state is the activity stack, whose head is the front activity, the services
 * keyed by class name, and a count of notifications already printed. find and collect locate views
 * by id name or text in the front dialog or activity, and screen and print turn the view tree into
 * indented text.
 */
package com.garreza.mnm.mnmvendor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric, its host here, and does the host's part: it starts the launcher
 * activity that the manifest declares, the activities and services that the app starts, and
 * passes on the steps given in the system property app.steps (separated by ';'), printing what
 * the screen, a tall one so that whole lists show, shows after each. run-app.sh runs it against
 * the stand-in server; mvn test does not pick it up. The steps:
 * type ID TEXT | click ID-or-TEXT[#N] | menu TITLE | tab N | back | notification | wait SECONDS
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h8000dp")
public class AppRunner {

    /**
     * push and peek both work at the head, so the head is the front activity; the activities
     * beneath it stay paused.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * One controller per service class, created on the first start and reused for later starts.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    /**
     * Index of the next notification to print, so each posted notification is printed once across
     * settles.
     */
    private int notifications;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        // Steps split on ';' and then on the first space into action and argument, so 'type
        // et_role Senior Beautician' gives action type and argument 'et_role Senior Beautician'.
        // An unset property or a trailing ';' gives empty steps, which are skipped.
        for (String step : System.getProperty("app.steps", "").split(";")) {
            String[] words = step.trim().split(" ", 2);
            if (!words[0].isEmpty()) {
                System.out.println("\n> " + step.trim());
                perform(words[0], words.length > 1 ? words[1] : "");
                settle();
            }
        }
        // Each created service gets its destroy callback before the run ends.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    private Activity top() {
        // peek returns null on an empty stack, so callers that may run after the last activity has
        // closed check isEmpty first.
        return stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        // The current front activity is paused before the new one is set up, the order Android
        // uses when one activity opens another.
        if (!stack.isEmpty()) {
            stack.peek().pause();
        }
        // The intent must name a component; settle only passes such intents here, and the
        // notification step passes the content intent saved in the notification.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    @SuppressWarnings("unchecked")
    private void settle() throws Exception {
        String screen = null;
        // passes until what the screen shows has stayed the same over five of them, ten seconds at most
        long end = System.currentTimeMillis() + 10000;
        for (int same = 0; same < 5 && System.currentTimeMillis() < end; ) {
            // Advances the main looper by 50 ms of virtual time, running the posted and delayed
            // work due within it.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each pass takes at most one started activity and one started service; any further
            // ones are picked up in later passes, which the stability count waits for.
            Intent next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivity();
            // An intent without a component targets another app, so it is only reported.
            if (next != null && next.getComponent() == null) {
                System.out.println("(opens another app: " + next.getAction() + " " + next.getDataString() + ")");
            } else if (next != null) {
                launch(next);
            }
            Intent service = stack.isEmpty() ? null : shadowOf(top()).getNextStartedService();
            // The controller is created once per class; the start command below runs for every
            // start request, the first included.
            if (service != null && !services.containsKey(service.getComponent().getClassName())) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                services.put(type.getName(), Robolectric.buildService(type, service).create());
            }
            if (service != null) {
                services.get(service.getComponent().getClassName()).withIntent(service).startCommand(0, 1);
            }
            // The loop iterates over a copy because removing from an ArrayDeque while iterating it
            // would throw.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (controller.get().isFinishing()) {
                    // This is decided before removal, because afterwards peek returns the next
                    // activity.
                    boolean wasTop = controller == stack.peek();
                    stack.remove(controller);
                    // A finishing activity is taken through pause, stop and destroy; the one below
                    // resumes only if the removed one was in front.
                    controller.pause().stop().destroy();
                    if (wasTop && !stack.isEmpty()) {
                        stack.peek().resume();
                    }
                }
            }
            // A real-time pause lets work on other threads post its results before the next pass.
            Thread.sleep(30);
            String now = screen();
            // Five unchanged prints in a row end the loop, and any change resets the count to
            // zero.
            same = now.equals(screen) ? same + 1 : 0;
            screen = now;
        }
        System.out.print(screen);
        List<Notification> posted = posted();
        // Only notifications posted since the last settle are printed.
        for (; notifications < posted.size(); notifications++) {
            Notification n = posted.get(notifications);
            System.out.println("** notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void perform(String action, String argument) throws Exception {
        switch (action) {
            case "type":
                ((EditText) find(argument.split(" ", 2)[0])).setText(argument.contains(" ") ? argument.split(" ", 2)[1] : "");
                break;
            case "click":
                // as a touch does: the view found or, when it is not clickable, its nearest clickable parent
                View view = find(argument);
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
                break;
            case "menu":
                // A fresh menu is filled by the activity's own onCreateOptionsMenu, and every item
                // whose title matches, ignoring case, is selected; if none matches, nothing
                // happens.
                Menu menu = new MenuBuilder(top());
                top().onCreateOptionsMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    if (argument.equalsIgnoreCase(menu.getItem(i).getTitle().toString())) {
                        top().onOptionsItemSelected(menu.getItem(i));
                    }
                }
                break;
            case "tab":
                ((ViewPager) top().findViewById(R.id.viewpager)).setCurrentItem(Integer.parseInt(argument), false);
                break;
            case "back":
                // A showing dialog takes Back before the activity does.
                if (frontDialog() != null) frontDialog().onBackPressed();
                else top().onBackPressed();
                break;
            case "notification":
                List<Notification> posted = posted();
                // The intent saved in the latest notification's PendingIntent is launched
                // directly; with nothing posted, get(-1) throws.
                launch(shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent());
                break;
            case "wait":
                // Runs the main looper for the given number of real seconds, sleeping 50 ms
                // between passes so other threads can progress.
                for (long end = System.currentTimeMillis() + 1000 * Long.parseLong(argument); System.currentTimeMillis() < end; ) {
                    shadowOf(getMainLooper()).idle();
                    Thread.sleep(50);
                }
                break;
            default:
                throw new IllegalArgumentException("no such step: " + action);
        }
    }

    /** The N-th (from 1) view on screen, in the front dialog or else the activity, with that id name or text. */
    private View find(String target) {
        int hash = target.lastIndexOf('#');
        // A '#N' suffix counts only when it comes after position 0 and holds only digits: 'Save#2'
        // picks the second Save, while '#2' or 'a#b' are taken as whole names.
        int n = hash > 0 && target.substring(hash + 1).matches("\\d+") ? Integer.parseInt(target.substring(hash + 1)) : 0;
        List<View> found = new ArrayList<>();
        collect(front(), n > 0 ? target.substring(0, hash) : target, found);
        // With no suffix the first match is used; too few matches throws.
        if (found.size() < Math.max(n, 1)) {
            throw new IllegalArgumentException("nothing on screen is " + target);
        }
        return found.get(Math.max(n, 1) - 1);
    }

    private Dialog frontDialog() {
        // The last showing dialog in the shown-dialog list counts as the front one.
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing()) dialog = shown;
        }
        return dialog;
    }

    private View front() {
        return frontDialog() != null ? frontDialog().getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private void collect(View view, String name, List<View> found) {
        // Hidden views and views with no visible area are skipped along with their children, so
        // only what is on screen can match.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        // A view matches on its id entry name or its exact text; the depth-first walk sets the
        // order in which #N counts.
        if (name.equals(idName(view)) || (view instanceof TextView && name.equals(((TextView) view).getText().toString()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), name, found);
            }
        }
    }

    private static String idName(View view) {
        try {
            // getResourceEntryName throws for ids that have no resource entry, such as generated
            // ones; those ids and NO_ID give an empty name.
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** What the screen shows: the top activity, its options menu and the dialogs in front. */
    private String screen() {
        if (stack.isEmpty()) {
            return "(the app has closed)\n";
        }
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        // A title is shown only for an AppCompatActivity whose support action bar exists and is
        // showing.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                && ((AppCompatActivity) activity).getSupportActionBar().isShowing() ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : null;
        out.append("== " + activity.getClass().getSimpleName() + (title != null ? "  [" + title + "]" : "")).append('\n');
        Menu menu = new MenuBuilder(activity);
        // The menu line appears only when onCreateOptionsMenu returns true and adds items.
        if (activity.onCreateOptionsMenu(menu) && menu.size() > 0) {
            StringBuilder items = new StringBuilder("menu:");
            for (int i = 0; i < menu.size(); i++) items.append(i > 0 ? " | " : " ").append(menu.getItem(i).getTitle());
            out.append(items).append('\n');
        }
        print(activity.getWindow().getDecorView(), "", out);
        // Every showing dialog is printed after the activity's views, in the order they were
        // shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("-- dialog\n");
                print(dialog.getWindow().getDecorView(), "", out);
            }
        }
        return out.toString();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void print(View view, String indent, StringBuilder out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        String id = idName(view);
        String label = id.isEmpty() ? "" : id + ": ";
        // Branch order matters: EditText, CompoundButton and Button are all TextViews, and
        // CompoundButton is a Button, so the more specific checks come first; RatingBar likewise
        // comes before ProgressBar, which it extends.
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            // Shows the text in brackets, the hint when the field is empty, and any error after
            // '!'.
            out.append(indent + label + "[" + edit.getText() + "]" + (edit.length() == 0 && edit.getHint() != null ? " (" + edit.getHint() + ")" : "")
                    + (edit.getError() != null ? "  ! " + edit.getError() : "")).append('\n');
        } else if (view instanceof CompoundButton) {
            out.append(indent + label + (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + ((CompoundButton) view).getText()).append('\n');
        } else if (view instanceof android.widget.Button) {
            out.append(indent + label + "<" + ((TextView) view).getText() + ">").append('\n');
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(indent + label + ((TextView) view).getText()).append('\n');
        } else if (view instanceof RatingBar) {
            out.append(indent + label + "rating " + ((RatingBar) view).getRating() + " of " + ((RatingBar) view).getNumStars()).append('\n');
        } else if (view instanceof ProgressBar) {
            out.append(indent + label + "(loading)").append('\n');
        } else if (view instanceof ImageView && !id.isEmpty()) {
            out.append(indent + label + "(image)").append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof RatingBar)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of views whose id starts with rv_, ll_ or cv_ are indented two more
                // spaces; all others keep their parent's indent.
                print(((ViewGroup) view).getChildAt(i), id.startsWith("rv_") || id.startsWith("ll_") || id.startsWith("cv_") ? indent + "  " : indent, out);
            }
        }
    }
}
