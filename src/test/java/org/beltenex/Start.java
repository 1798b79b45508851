/*
 * Gives the tests one way to start the program and to drive the companion through Robolectric's
 * main looper. It provides lookups by shown text, clicks that then drain the looper, and clock
 * advances for timed work.
 */
package org.beltenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * Starts the program as a device would: OraclesActivity through its lifecycle beside a
 * presentation display, with the companion turned on from the game's thread. Then prints what the
 * companion screen shows. The README's start command runs it; the tests start the program here too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws InterruptedException {
        start();
        System.out.print(shown(companion().getWindow().getDecorView()));
    }

    static ActivityController<OraclesActivity> start() throws InterruptedException {
        // The display exists before the activity is set up, and the companion is switched on only
        // after setup(). join returns once that call has, and idle() then runs what it posted to
        // the main looper.
        presentationDisplay();
        ActivityController<OraclesActivity> controller =
                Robolectric.buildActivity(OraclesActivity.class).setup();
        Thread game = new Thread(() -> controller.get().setCompanionEnabled(true));
        game.start();
        game.join();
        idle();
        return controller;
    }

    /** Adds an external display that DisplayManager lists as a presentation display. */
    static int presentationDisplay() {
        int id = ShadowDisplayManager.addDisplay("w640dp-h400dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        return id;
    }

    static CompanionScreen companion() {
        // Any dialog counts: the newest must be the companion or the cast fails, and having no
        // dialog gives null.
        return (CompanionScreen) ShadowDialog.getLatestDialog();
    }

    /** The first shown view below the screen's root whose text starts with text. */
    static View find(CompanionScreen screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The search ignores case and matches text anywhere, so the loop keeps only shown views
        // whose text begins with the given text exactly.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().startsWith(text)) return view;
        }
        throw new AssertionError("Not shown: " + text);
    }

    static void clickOn(CompanionScreen screen, String text) {
        // performClick is true only when a click listener ran, so clicking plain text fails the
        // test; idle() then runs whatever the click posted.
        assertTrue(find(screen, text).performClick());
        idle();
    }

    static void idle() {
        // Runs what is due now without moving the clock; delayed work such as the companion's
        // polls needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(int milliseconds) {
        // Moves the main looper's fake clock forward and runs everything that falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** The WebView made last, through the renderer's stand-in. */
    static WebView newestWebView() {
        // Throws if no WebView has been made yet.
        return ShadowArchivingWebView.webViews.get(ShadowArchivingWebView.webViews.size() - 1);
    }

    /** The text of every shown view below root, a line each. */
    static String shown(View root) {
        // A hidden view adds nothing, and neither do its children. The walk is depth-first in
        // child order.
        if (!root.isShown()) return "";
        StringBuilder text = new StringBuilder();
        if (root instanceof TextView) text.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) root).getChildCount(); child++) {
                text.append(shown(((ViewGroup) root).getChildAt(child)));
            }
        }
        return text.toString();
    }
}
