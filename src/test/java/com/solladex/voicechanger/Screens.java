/*
 * Helpers that set up storage, start MainActivity under Robolectric and drive its views for the
 * tests. workingDirectory mounts external storage and points AudioRecorder at a folder there;
 * startApp calls it before start. runFor and waitFor keep the paused main looper moving while time
 * passes or work on other threads completes.
 */
package com.solladex.voicechanger;

import android.app.Dialog;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solladex.voicechanger.utils.AudioRecorder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user does and drives it through its views. */
final class Screens {

    private Screens() {
    }

    /** The app's working directory on this test's external storage, which is mounted. */
    static File workingDirectory() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The path set here is what getMyDirectoryPath returns, and the app's files are kept under
        // it.
        AudioRecorder.setMyDirectoryPath(Environment.getExternalStorageDirectory() + "/SolladexVoiceChanger");
        return new File(AudioRecorder.getMyDirectoryPath());
    }

    static MainActivity start() {
        // setup takes the activity through its create, start and resume steps; idle then runs the
        // tasks those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static void clickTab(MainActivity activity, int index) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static EditText editTextOf(Dialog dialog) {
        return editTextIn(dialog.getWindow().getDecorView());
    }

    /**
     * Searches depth-first and returns the first EditText in child order, or null if there is
     * none.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper for the given time, task by task, as seek polling never lets it idle. */
    static void runFor(long millis) {
        // Steps of 10 ms: running for 100 ms takes ten steps.
        for (long ran = 0; ran < millis; ran += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            // At most 20 tasks per step, so a looper that keeps getting new tasks still lets the
            // loop end.
            for (int i = 0; i < 20 && !shadowOf(getMainLooper()).isIdle(); i++) {
                shadowOf(getMainLooper()).runOneTask();
            }
        }
    }

    /** Waits for work on other threads, letting the main looper run meanwhile. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Uses real time rather than the shadow clock, because the awaited threads run in real
        // time; fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Runs what other threads posted to the main looper, such as toasts or button changes,
            // before checking again.
            shadowOf(getMainLooper()).idle();
        }
    }
}
