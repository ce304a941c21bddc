package com.solladex.voicechanger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensOnRecorderAndTabsSwitchScreens() {
        MainActivity activity = Screens.start(folder.getRoot());
        assertTrue(Screens.shown(activity) instanceof RecorderFragment);
        assertTrue(activity.findViewById(R.id.recordButton).isShown());

        Screens.clickTab(activity, 1);
        assertTrue(Screens.shown(activity) instanceof PlayerFragment);

        Screens.clickTab(activity, 0);
        assertTrue(Screens.shown(activity) instanceof RecorderFragment);
        assertTrue(activity.findViewById(R.id.recordButton).isShown());
    }
}
