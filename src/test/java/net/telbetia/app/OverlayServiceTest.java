/*
 * Exercises the floating overlay that OverlayService adds to the WindowManager after the armed app
 * is paused. The overlay is a button that opens a grid of labels. A label reports to the page or
 * brings the app forward. The overlay can be dismissed by the close entry, a long press or a drop
 * at one spot, keeps its dragged position in shared preferences and shows its hint once. Setup
 * arms the plugin through the bridge and leaves the app. show() then builds the service from the
 * intent onPause started and takes root, button and grid from the newest window view.
 * assertDismissed checks that a dismissal holds until the plugin is disarmed and armed again, then
 * shows the overlay anew so a test can go on.
 */
package net.telbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    ActivityController<MainActivity> app;
    OverlayService service;
    /**
     * root is the overlay window's view; its first child is the button and its second the grid.
     */
    ViewGroup root, grid;
    View button;

    @Before
    public void armAndLeave() {
        OverlayPlugin.armed = false;
        OverlayService.hiddenThisTrip = false;
        // Permission to draw is granted so pausing starts the service.
        ShadowSettings.setCanDrawOverlays(true);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // Two labels, so the grid holds taxi, jam and a close entry: three children.
        OverlayPluginTest.call(app.get(), "arm", "{\"on\":true,\"labels\":[[\"taxi\",\"T\",\"Taxi\"],[\"jam\",\"J\",\"Jam\"]],"
            + "\"title\":\"Report\",\"closeLabel\":\"Close\",\"hint\":\"Drag to X\"}");
        show();
    }

    /** Leaves the app as the user does and creates the service that onPause started. */
    void show() {
        app.pause();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not create a service from startService, so it is built from the started
        // intent; create() runs onCreate, which adds the overlay window.
        service = Robolectric.buildService(OverlayService.class, started).create().get();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
            service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The newest view is the one this service just added; earlier shows in the same test can
        // also be in the list.
        root = (ViewGroup) views.get(views.size() - 1);
        button = root.getChildAt(0);
        grid = (ViewGroup) root.getChildAt(1);
    }

    void touch(View v, int action, float x, float y) {
        // Coordinates are passed as given; downTime and metaState are 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    void drag(float x, float y) {
        // Every drag presses at (300, 100); ending at that same point makes it a tap, which opens
        // the grid.
        touch(button, MotionEvent.ACTION_DOWN, 300, 100);
        touch(button, MotionEvent.ACTION_MOVE, x, y);
        touch(button, MotionEvent.ACTION_UP, x, y);
    }

    void assertDismissed() {
        // A dismissal stops the service itself; onDestroy is then called by hand to tear it down.
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        app.resume();
        app.pause();
        // While dismissed, another pause starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        app.resume();
        // Turning arm off then on clears the dismissal, so show() finds a new service.
        OverlayPluginTest.call(app.get(), "arm", "{\"on\":false}");
        OverlayPluginTest.call(app.get(), "arm", "{\"on\":true}");
        show();
    }

    @Test
    public void tapOpensTheGridAndALabelReportsIt() {
        // The button shows a warning sign, a line break, then the title from arm.
        assertEquals("⚠\nReport", ((TextView) button).getText().toString());
        drag(300, 100);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getChildCount());
        // The second label, jam, is reported by calling window.telbetiaQuick('jam') only if the
        // page defines it; the grid closes and no activity starts.
        grid.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.telbetiaQuick&&window.telbetiaQuick('jam')",
            shadowOf(app.get().getBridge().getWebView()).getLastEvaluatedJavascript());
        assertEquals(View.GONE, grid.getVisibility());
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        drag(300, 100);
        // The first label, taxi, instead starts MainActivity with REORDER_TO_FRONT.
        grid.getChildAt(0).performClick();
        Intent front = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        drag(300, 100);
        // A touch outside the overlay window closes an open grid.
        touch(root, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void closeLongPressOrTheCrossHideItUntilTheNextArm() throws Exception {
        // The third grid child is the close entry, labelled with closeLabel.
        assertEquals("Close", ((TextView) grid.getChildAt(2)).getText().toString());
        grid.getChildAt(2).performClick();
        assertDismissed();
        // A press held past 700 ms without moving counts as a long press.
        touch(button, MotionEvent.ACTION_DOWN, 300, 100);
        Thread.sleep(701); // the service times the press by the wall clock
        touch(button, MotionEvent.ACTION_UP, 300, 100);
        assertDismissed();
        // Dropping the button at (160, 460) dismisses it.
        drag(160, 460);
        assertDismissed();
    }

    @Test
    public void dragMovesTheButtonWithinTheScreenForNextTime() {
        // A drag ending at (0, 460) stores x 240 and y 330, not the drop point, under "x" and "y"
        // in the telbetia.overlay preferences.
        drag(0, 460);
        SharedPreferences sp = service.getSharedPreferences("telbetia.overlay", Context.MODE_PRIVATE);
        assertEquals(240, sp.getInt("x", 0));
        assertEquals(330, sp.getInt("y", 0));
        service.onDestroy();
        app.resume();
        show();
        // The new overlay window opens at the stored position.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals(240, lp.x);
        assertEquals(330, lp.y);
        // A 7-pixel move from the press point still counts as a tap: the grid opens and x stays
        // 240.
        drag(307, 100);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(240, lp.x);
    }

    @Test
    public void hintShowsOnlyTheFirstTime() {
        // The hint from arm appears as a toast on the first show.
        assertEquals("Drag to X", ShadowToast.getTextOfLatestToast());
        service.onDestroy();
        app.resume();
        show();
        // After the overlay is recreated the toast count is still 1, so the hint is not shown
        // again.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
