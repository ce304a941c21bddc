package com.solladex.voicechanger;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.solladex.voicechanger.utils.AudioRecorder;

import org.robolectric.Robolectric;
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

    static MainActivity start(File workingDirectory) {
        AudioRecorder.setMyDirectoryPath(workingDirectory.getPath());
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

    /** Runs the main looper for the given time, task by task, as seek polling never lets it idle. */
    static void runFor(long millis) {
        for (long ran = 0; ran < millis; ran += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int i = 0; i < 20 && !shadowOf(getMainLooper()).isIdle(); i++) {
                shadowOf(getMainLooper()).runOneTask();
            }
        }
    }

    /** Waits for work on other threads, letting the main looper run meanwhile. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
