/*
 * Base class for Robolectric tests that operate MainActivity through its CalendarView. A subclass
 * calls start or launch first; that fills controller, activity and view, and every other helper
 * reads those fields. Targets are found by predicates over the Runnable attached to each drawn
 * rectangle, matched by task class and its kind, index or id fields, not by screen coordinates.
 * Tapping draws a frame to refresh the targets, sends a press at the rectangle's centre, then
 * idles the main looper so posted work finishes before any assertion. Dialog and picker helpers
 * press buttons, reach dialog children by position, and return a file Uri or a cancel as the
 * activity result.
 */
package app.actions;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.k2040.escaagnellis.MainActivity;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

/** Drives the app as a user: starts MainActivity, taps the view's drawn targets, answers pickers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public abstract class AppTest {
    /**
     * The JUnit rule creates this folder fresh for each test and deletes it afterwards, so picker
     * files never carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public CalendarView view;

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; this is the same diary store the activity uses, so tests can
     * seed entries before launch and inspect them afterwards.
     */
    public static SharedPreferences prefs() {
        return context().getSharedPreferences("esca_diary_v1", 0);
    }

    /** Starts the main screen with the first-launch notice already acknowledged. */
    public CalendarView start() {
        // commit writes synchronously, so the acknowledgement is stored before the activity reads
        // it during launch.
        prefs().edit().putInt("first_launch_notice_ack_version", 1).commit();
        return launch();
    }

    public CalendarView launch() {
        // setup drives the activity through creation to a resumed, visible state, so the view
        // exists before any helper touches it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.calendarView;
        return view;
    }

    /** Draws a frame, which rebuilds the targets, and returns the one whose action matches. */
    public DeferredRect target(Predicate<Runnable> action) {
        // createBitmap throws on a zero width or height, which a view that has not been laid out
        // can report, so each side is at least 1.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        // The first match wins; null means no drawn target carries a matching action, which shows
        // turns into false.
        for (DeferredRect rect : view.targets) if (action.test(rect.action)) return rect;
        return null;
    }

    public boolean shows(Predicate<Runnable> action) {
        return target(action) != null;
    }

    public void tap(Predicate<Runnable> action) {
        DeferredRect rect = target(action);
        assertNotNull("no target on screen", rect);
        touch(MotionEvent.ACTION_DOWN, rect.bounds.centerX(), rect.bounds.centerY());
        touch(MotionEvent.ACTION_UP, rect.bounds.centerX(), rect.bounds.centerY());
        // Without this idle, work the view posts in response to the tap would not have run when
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static Predicate<Runnable> menu(int kind) {
        // Each predicate checks the class with instanceof before casting, so a target of another
        // type is skipped rather than throwing.
        return r -> r instanceof MenuActionTask && ((MenuActionTask) r).kind == kind;
    }

    public static Predicate<Runnable> action(int index, int kind) {
        return r -> r instanceof ActionTask && ((ActionTask) r).index == index && ((ActionTask) r).kind == kind;
    }

    public static Predicate<Runnable> viewTask(Object payload, int kind) {
        // A null payload matches every task of that kind; otherwise the payloads must be equal.
        return r -> r instanceof CalendarViewTask && ((CalendarViewTask) r).kind == kind
                && (payload == null || payload.equals(((CalendarViewTask) r).payload));
    }

    public static Predicate<Runnable> backup(int id) {
        return r -> r instanceof BackupActionRunnable && ((BackupActionRunnable) r).actionId == id;
    }

    public static Predicate<Runnable> setting(int mode, int choice) {
        return r -> r instanceof SettingsApplier && ((SettingsApplier) r).mode == mode && ((SettingsApplier) r).choice == choice;
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The index-th view of a dialog built in code as a ScrollView around a LinearLayout. */
    public static View field(AlertDialog dialog, int index) {
        // Each index counts the LinearLayout's children in order, so inserting a view into a
        // dialog shifts every index the tests use.
        return ((LinearLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getChildAt(index);
    }

    /** Answers the picker the activity just started with the file, or cancels it when file is null. */
    public Intent answerPicker(File file) {
        // getNext removes the intent from the queue, so the next call sees the next picker;
        // BackupTest's request only peeks so this can still take it.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(started);
        // A cancel sends no data intent; a success sends the file's Uri, which the app then reads
        // or writes.
        shadowOf(activity).receiveResult(started, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    public File file(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
