/*
 * Drives the TelbetiaOverlay Capacitor plugin with the same JavaScript-interface message the page
 * sends, then reads the JSON reply the bridge evaluates back into the WebView. The tests check
 * that reply and each call's side effects: the overlay permission answer, the two settings
 * screens, the static fields set by arm, a stopped OverlayService and the toast. Static flags are
 * reset before a fresh activity is launched for each test. OverlayServiceTest also uses the call
 * helper to arm the overlay.
 */
package net.telbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverlayPluginTest {

    /**
     * A fresh activity for each test, built only after the static flags are cleared.
     */
    MainActivity activity;

    @Before
    public void launch() {
        OverlayPlugin.armed = false;
        OverlayService.hiddenThisTrip = false;
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Calls TelbetiaOverlay as the page's Capacitor JavaScript does and returns the bridge's answer. */
    static String call(MainActivity activity, String method, String options) {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"TelbetiaOverlay\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // Idles every looper so the plugin method runs on whichever thread the bridge handed it
        // to, then the main looper again so the reply posted back there reaches the WebView.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The reply script carries the callbackId, methodName, success flag and data as JSON,
        // which the tests match by substring.
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void canDrawAnswersTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        // canDraw resolves with data {ok} mirroring the overlay permission, checked in both
        // states.
        assertTrue(call(activity, "canDraw", "{}").contains("\"data\":{\"ok\":true}"));
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(call(activity, "canDraw", "{}").contains("\"data\":{\"ok\":false}"));
    }

    @Test
    public void settingsCallsOpenThePermissionAndAppScreens() {
        // Both the overlay permission screen and the app details screen are opened for the app's
        // own package URI.
        Uri self = Uri.parse("package:net.telbetia.app");
        assertTrue(call(activity, "openSettings", "{}").contains("\"success\":true"));
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals(self, i.getData());
        assertTrue(call(activity, "openAppSettings", "{}").contains("\"methodName\":\"openAppSettings\",\"success\":true"));
        i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals(self, i.getData());
    }

    @Test
    public void armSetsWhatTheOverlayShowsAndDisarmStopsIt() {
        // Labels are a list of three-string entries that the plugin keeps in their JSON form.
        call(activity, "arm", "{\"on\":true,\"labels\":[[\"jam\",\"J\",\"Jam\"]],\"title\":\"T\",\"closeLabel\":\"C\",\"hint\":\"H\"}");
        assertTrue(OverlayPlugin.armed);
        call(activity, "arm", "{\"on\":false}");
        assertFalse(OverlayPlugin.armed);
        // arm with on false changes only armed; labels, title, close label and hint keep the
        // values from the earlier call.
        assertEquals("[[\"jam\",\"J\",\"Jam\"]] T C H", OverlayPlugin.labels + " " + OverlayPlugin.title
            + " " + OverlayPlugin.closeLabel + " " + OverlayPlugin.hintText);
        // Disarming also stops OverlayService.
        assertEquals(OverlayService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // A dismissal holds through repeated arm(on) calls and ends with the next off-to-on change.
        OverlayService.hiddenThisTrip = true;
        call(activity, "arm", "{\"on\":true}");
        // The first arm(on) after an off clears the dismissal.
        assertFalse(OverlayService.hiddenThisTrip);
        OverlayService.hiddenThisTrip = true;
        call(activity, "arm", "{\"on\":true}");
        // A second arm(on) while already armed leaves the dismissal set.
        assertTrue(OverlayService.hiddenThisTrip);
    }

    @Test
    public void toastShowsOnlyAText() {
        assertTrue(call(activity, "toast", "{\"text\":\"Sent\"}").contains("\"success\":true"));
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        // Empty text still succeeds but shows no toast, so the count stays at the one from "Sent".
        assertTrue(call(activity, "toast", "{\"text\":\"\"}").contains("\"methodName\":\"toast\",\"success\":true"));
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
