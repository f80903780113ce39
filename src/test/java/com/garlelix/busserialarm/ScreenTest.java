/*
 * Shared base for the Robolectric screen tests. Before each test it clears static state that
 * outlives a test, enables the Bluetooth adapter and makes a new RobotArm; after each test it
 * deletes the action files the test registered. The helpers start and follow activities, click
 * views, answer dialogs and wait for conditions while running the main looper, where the arm's
 * work runs.
 */
package com.garlelix.busserialarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garlelix.busserialarm.Activitys.CreateActionActivity;
import com.garlelix.busserialarm.Activitys.MainActivity;
import com.garlelix.busserialarm.connect.BLEManager;
import com.garlelix.busserialarm.stubs.RobotArm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: a fresh arm, a fresh BLEManager, and ways to drive the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    protected static final String ACTIONS = CreateActionActivity.FOLDER_NAME;
    protected RobotArm arm;
    /**
     * Files registered by actionFile, deleted after each test whether or not they were written.
     */
    private final List<File> written = new ArrayList<File>();

    @Before
    public void freshArm() throws Exception {
        // Sets BLEManager's private static instance to null by reflection, so the next getInstance
        // call does not hand back the previous test's manager.
        Field instance = BLEManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static fields outlive a test in the same JVM, so they are reset here.
        CreateActionActivity.waitAngleFlag = false;
        MainActivity.targeMode = 0;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Made after the adapter setup, because the constructor takes its device from the default
        // adapter.
        arm = new RobotArm();
    }

    @After
    public void removeFiles() {
        // delete returns false for a name that was never written, so unused registrations cause no
        // error.
        for (File file : written) {
            file.delete();
        }
    }

    protected void connect() {
        BLEManager.getInstance().connect(arm.device);
        // The arm reports the connection through a post on the main looper, which waitFor runs.
        waitFor(() -> BLEManager.getInstance().isConnected());
    }

    /** A file of the actions folder that is removed after the test. */
    protected File actionFile(String name) {
        File file = new File(ACTIONS, name);
        written.add(file);
        return file;
    }

    /** Writes an action group file: a 16-byte header with the count at bytes 6 and 7, then time and six angles each. */
    protected File writeActions(String name, int[]... actions) throws IOException {
        new File(ACTIONS).mkdirs();
        // For two actions this is 16 + 2 * 14 = 44 bytes; byte 6 gets the count's low byte. Each
        // value goes little-endian, so 62500, 0xF424, becomes 0x24 then 0xF4.
        byte[] data = new byte[16 + actions.length * 14];
        data[6] = (byte) actions.length;
        for (int k = 0; k < actions.length; k++) {
            for (int i = 0; i < 7; i++) {
                data[16 + k * 14 + i * 2] = (byte) actions[k][i];
                data[17 + k * 14 + i * 2] = (byte) (actions[k][i] >> 8);
            }
        }
        File file = actionFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        // setup() takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Opens the screen that the activity started last, as Android would. */
    protected static Activity follow(Activity from) {
        // Each call takes the next started intent in turn; with none, next is null and the line
        // below throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Building from the intent hands its extras, such as the chosen file, to the new
            // screen.
            return Robolectric.buildActivity(screen, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static String nextScreen(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getShortClassName();
    }

    /** Lets the main looper and the app's threads run until done, ten seconds at most. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the looper clock 10 ms, running what became due, and sleeps 10
            // ms so background threads progress too; the deadline is real time.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Unlike Thread.sleep, this keeps running the main looper while the time passes.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static void waitForToast(String text) {
        // Only the latest toast counts, so one replaced before a check is missed.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The dialog shown last, after pending dialog fragments have been shown. */
    protected static AlertDialog dialog(Activity activity) {
        // Dialog fragments appear only once their transaction runs and the looper idles.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void answer(Activity activity, int button) {
        dialog(activity).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the shown dialog's field and presses OK. */
    protected static void typeAndConfirm(Activity activity, String text) {
        find(dialog(activity).getWindow().getDecorView(), EditText.class).setText(text);
        answer(activity, DialogInterface.BUTTON_POSITIVE);
    }

    /** The first view of that type inside the view. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Depth-first, the view itself before its children; null when nothing matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles so the click's posted effects are done when the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
