/*
 * Checks OraclesActivity on its own and with the companion. It covers the window it shows, how
 * gamepad and keyboard BACK keys are split, and how the companion dialog follows presentation
 * displays, the companion switch and the activity's stop. It also checks the static haptic call.
 * ShadowOraclesActivity.backs records what reaches the game, and Start supplies displays, the
 * companion lookup and looper idling.
 */
package org.beltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInputEvent;

@RunWith(RobolectricTestRunner.class)
public class OraclesActivityTest {
    @Test
    public void startShowsTheGameSurfaceWithTheAppsLabelAndThemeAndNoCompanion() {
        // setup() takes the activity through create, start, resume and visible, and no
        // presentation display is added in this test.
        OraclesActivity activity = Robolectric.buildActivity(OraclesActivity.class).setup().get();
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof SurfaceView);
        assertTrue(content.isShown());
        assertEquals("Beltenex", activity.getTitle().toString());
        assertEquals("AppTheme", activity.getResources().getResourceEntryName(shadowOf(activity).callGetThemeResId()));
        TypedArray theme = activity.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.windowFullscreen, android.R.attr.windowNoTitle });
        assertTrue(theme.getBoolean(0, false) && theme.getBoolean(1, false));
        // Runs posted work first, so a companion posted to the main looper would still be caught
        // by the check below.
        Start.idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void gamepadBackReachesTheGameOnceAndOtherBackKeysGoOn() {
        OraclesActivity activity = Robolectric.buildActivity(OraclesActivity.class).setup().get();
        // The list is static and outlives other tests, so it is emptied before anything is
        // counted.
        ShadowOraclesActivity.backs.clear();
        assertTrue(activity.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 0, InputDevice.SOURCE_GAMEPAD)));
        assertTrue(activity.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 1, InputDevice.SOURCE_GAMEPAD)));
        assertTrue(activity.dispatchKeyEvent(back(KeyEvent.ACTION_UP, 0, InputDevice.SOURCE_GAMEPAD)));
        // Each gamepad DOWN is consumed and recorded, true for the first press and false for the
        // repeat. The UP is consumed without a record.
        assertEquals(Arrays.asList(true, false), ShadowOraclesActivity.backs);
        // A keyboard's BACK is the activity's own.
        activity.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 0, InputDevice.SOURCE_KEYBOARD));
        activity.dispatchKeyEvent(back(KeyEvent.ACTION_UP, 0, InputDevice.SOURCE_KEYBOARD));
        assertEquals(2, ShadowOraclesActivity.backs.size());
        // The keyboard BACK records nothing and finishes the activity, as an unhandled BACK does.
        assertTrue(activity.isFinishing());
    }

    private static KeyEvent back(int action, int repeat, int source) {
        // Only the device attached through the shadow carries the given source; every other field
        // is the same on every call.
        KeyEvent event = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BACK, repeat, 0, 1, 158);
        ShadowInputEvent shadow = Shadow.extract(event);
        shadow.setDevice(InputDeviceBuilder.newBuilder().setSources(source).build());
        return event;
    }

    @Test
    public void companionShowsOnAnotherPresentationDisplayAndFollowsDisplaysAndTheGame() throws Exception {
        // Start.start adds the first presentation display and turns the companion on, so the
        // newest dialog is the companion on a display other than the activity's own.
        ActivityController<OraclesActivity> controller = Start.start();
        OraclesActivity activity = controller.get();
        CompanionScreen first = Start.companion();
        int own = activity.getWindowManager().getDefaultDisplay().getDisplayId();
        int shownOn = first.getDisplay().getDisplayId();
        assertTrue(first.isShowing());
        assertNotEquals(own, shownOn);
        Start.clickOn(first, "Map");

        // A change keeps the screen; losing its display moves it to the next one, and then it goes.
        int second = Start.presentationDisplay();
        ShadowDisplayManager.changeDisplay(shownOn, "w700dp-h400dp");
        // Display events reach the program through the main looper, so each one is followed by
        // idle().
        Start.idle();
        assertTrue(first.isShowing());
        ShadowDisplayManager.removeDisplay(shownOn);
        Start.idle();
        CompanionScreen moved = Start.companion();
        assertFalse(first.isShowing());
        assertTrue(moved.isShowing());
        assertEquals(second, moved.getDisplay().getDisplayId());
        // The moved screen is a new dialog that keeps the tab chosen on the old one.
        assertTrue(Start.find(moved, "Map").isSelected());
        ShadowDisplayManager.removeDisplay(second);
        Start.idle();
        assertFalse(moved.isShowing());

        // A display added while the companion is on brings back a fresh dialog.
        Start.presentationDisplay();
        Start.idle();
        CompanionScreen shown = Start.companion();
        assertNotSame(moved, shown);
        // The switch hides and shows the companion without any idling, and stopping the activity
        // hides it.
        activity.setCompanionEnabled(false);
        assertFalse(shown.isShowing());
        activity.setCompanionEnabled(true);
        assertTrue(Start.companion().isShowing());
        controller.pause().stop();
        assertFalse(Start.companion().isShowing());
    }

    @Test
    public void hapticTapsTheGameSurface() {
        OraclesActivity activity = Robolectric.buildActivity(OraclesActivity.class).setup().get();
        // haptic() takes no view; after idle() the tap shows on the game surface.
        OraclesActivity.haptic();
        Start.idle();
        View surface = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(surface).lastHapticFeedbackPerformed());
    }
}
