/*
 * Checks under Robolectric that the activity opens on the recorder screen with its record button
 * shown, and that tabs 1 and 0 swap in the recordings and recorder screens.
 */
package com.solladex.voicechanger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {


    @Test
    public void opensOnRecorderAndTabsSwitchScreens() {
        // Called before start(), as in PlayerFragmentTest, where it also returns the recordings
        // folder.
        Screens.workingDirectory();
        MainActivity activity = Screens.start();
        assertTrue(Screens.shown(activity) instanceof RecorderFragment);
        assertTrue(activity.findViewById(R.id.recordButton).isShown());

        Screens.clickTab(activity, 1);
        assertTrue(Screens.shown(activity) instanceof PlayerFragment);

        Screens.clickTab(activity, 0);
        assertTrue(Screens.shown(activity) instanceof RecorderFragment);
        assertTrue(activity.findViewById(R.id.recordButton).isShown());
    }
}
