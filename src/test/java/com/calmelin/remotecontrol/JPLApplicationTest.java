package com.calmelin.remotecontrol;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// bugly's crash handler (installed here) ends the JVM on any uncaught exception, so only this test runs with it
@RunWith(RobolectricTestRunner.class)
@Config(application = JPLApplication.class)
public class JPLApplicationTest {
    @Test
    public void appStartsAsJplApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof JPLApplication);
    }
}
