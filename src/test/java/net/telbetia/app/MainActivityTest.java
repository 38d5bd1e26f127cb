package net.telbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchOpensThePageWithThePlugin() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("https://webapp.example/app/",
            shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("TelbetiaOverlay"));
    }
}
