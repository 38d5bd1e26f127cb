/*
 * Checks under Robolectric how MainActivity loads its Capacitor page, turns shared text into query
 * parameters, hands downloads to another app, and starts or stops OverlayService across pause and
 * resume. The static flags on OverlayPlugin and OverlayService are shared state that other tests
 * also set, so each test clears them first. A helper builds share intents and another idles the
 * main looper before reading the WebView.
 */
package net.telbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void reset() {
        // Cleared so a value left by another test cannot decide whether onPause starts the
        // overlay.
        OverlayPlugin.armed = false;
        OverlayService.hiddenThisTrip = false;
    }

    /**
     * Targets MainActivity explicitly as a plain-text ACTION_SEND; a null subject is put as a null
     * extra.
     */
    static Intent share(String text, String subject) {
        return new Intent(Intent.ACTION_SEND).setClassName("net.telbetia.app", MainActivity.class.getName())
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    static ShadowWebView web(ActivityController<MainActivity> c) {
        // Idling first lets a load posted after onNewIntent run before the last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(c.get().getBridge().getWebView());
    }

    @Test
    public void launchOpensThePageWithThePlugin() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("https://webapp.example/app/",
            shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("TelbetiaOverlay"));
    }

    @Test
    public void sharedTextOpensTheSharePage() {
        ActivityController<MainActivity> c =
            Robolectric.buildActivity(MainActivity.class, share("a & b", "News")).setup();
        // The text is percent-encoded, so "a & b" becomes a%20%26%20b, and the subject goes into
        // share_title.
        assertEquals("https://webapp.example/app/?share_text=a%20%26%20b&share_title=News", web(c).getLastLoadedUrl());
        c.newIntent(share("c", null));
        // With a null subject the share_title parameter is left out.
        assertEquals("https://webapp.example/app/?share_text=c", web(c).getLastLoadedUrl());
        c.newIntent(share("", "News"));
        // Empty shared text loads nothing new, so the URL from the previous share is still the
        // last one.
        assertEquals("https://webapp.example/app/?share_text=c", web(c).getLastLoadedUrl());
    }

    @Test
    public void downloadOpensInAnotherApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity.getBridge().getWebView()).getDownloadListener()
            .onDownloadStart("https://webapp.example/a.pdf", "ua", "", "application/pdf", 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://webapp.example/a.pdf"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void overlayStartsOnPauseOnlyWhenArmedVisibleAndAllowed() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // fail 0: all three hold; 1: not armed; 2: dismissed this trip; 3: not allowed to draw.
        for (int fail = 0; fail < 4; fail++) {
            // Each pass breaks one condition at a time, as the comment above lists, and only pass
            // 0 keeps all three.
            OverlayPlugin.armed = fail != 1;
            OverlayService.hiddenThisTrip = fail == 2;
            ShadowSettings.setCanDrawOverlays(fail != 3);
            c.pause();
            // Taking the next started service empties it from the queue, so each pass sees only
            // its own start.
            Intent started = app.getNextStartedService();
            if (fail == 0) assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
            else assertNull(started);
            c.resume();
            // Resume stops OverlayService on every pass, including passes where pause started
            // nothing.
            assertEquals(OverlayService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        }
    }
}
