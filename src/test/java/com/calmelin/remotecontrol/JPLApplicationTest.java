package com.calmelin.remotecontrol;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JPLApplicationTest {
    @Test
    public void appStartsAsJplApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof JPLApplication);
    }
}
