/*
 * An SDL activity that loads the native "main" library and mirrors a companion screen onto a
 * secondary presentation display while the game enables it. The screen is re-evaluated on start,
 * on every display add, change or removal, and whenever the enabled flag changes, and it is
 * dismissed on stop. The gamepad back button is routed to native code instead of the system, and
 * haptic() plays a tap on the SDL surface.
 */
package org.beltenex;

import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.libsdl.app.SDLActivity;

public class OraclesActivity extends SDLActivity implements DisplayManager.DisplayListener {
	private DisplayManager displays;
	private CompanionScreen companion;
	private boolean companionEnabled;
	private int selectedTab;

	@Override
	protected String[] getLibraries() {
		return new String[] { "main" };
	}

	public void setCompanionEnabled(boolean enabled) {
		// The flag and the screen are changed on the UI thread.
		runOnUiThread(() -> {
			if (companionEnabled == enabled) return;
			companionEnabled = enabled;
			updateCompanion();
		});
	}

	/** Routes the gamepad's back button (scan code 158) to the game. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (!mBrokenLibraries && event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
				event.getScanCode() == 158 && event.getDevice() != null &&
				event.getDevice().supportsSource(InputDevice.SOURCE_GAMEPAD)) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Repeats are consumed without reaching native code, so holding the button
				// produces a single press.
				if (event.getRepeatCount() == 0) controllerBack(true);
				return true;
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				controllerBack(false);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mBrokenLibraries) return;

		displays = getSystemService(DisplayManager.class);
		// With a null handler, display callbacks arrive on this thread's looper.
		displays.registerDisplayListener(this, null);
		updateCompanion();
	}

	@Override
	protected void onStop() {
		if (displays != null) displays.unregisterDisplayListener(this);
		displays = null;
		dismissCompanion();
		super.onStop();
	}

	@Override
	public void onDisplayAdded(int id) { updateCompanion(); }

	@Override
	public void onDisplayChanged(int id) { updateCompanion(); }

	@Override
	public void onDisplayRemoved(int id) { updateCompanion(); }

	private void dismissCompanion() {
		if (companion != null) {
			companion.dismiss();
			companion = null;
		}
	}

	/** Shows the companion screen on the first other presentation display that accepts it. */
	private void updateCompanion() {
		if (!companionEnabled || displays == null) {
			dismissCompanion();
			return;
		}
		// Skips the display the activity itself is shown on.
		final int ownDisplay = getWindowManager().getDefaultDisplay().getDisplayId();
		for (Display candidate : displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
			if (candidate.getDisplayId() == ownDisplay) continue;
			// Keeps a screen that is already showing on this candidate instead of recreating it.
			if (companion != null && companion.isShowing() &&
					companion.getDisplay().getDisplayId() == candidate.getDisplayId()) return;

			dismissCompanion();
			// The callback stores the chosen tab, so a recreated screen opens on the same tab.
			CompanionScreen screen = new CompanionScreen(this, candidate, selectedTab, tab -> selectedTab = tab);
			try {
				screen.show();
				companion = screen;
				return;
			} catch (WindowManager.InvalidDisplayException ignored) {
				// Try the next presentation display.
			}
		}
		// Reached only when no presentation display accepted the screen.
		dismissCompanion();
	}

	public static void haptic() {
		// Reads the static surface once and posts the feedback to that view's thread.
		final View view = mSurface;
		if (view == null) return;
		view.post(new Runnable() {
			@Override
			public void run() {
				view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			}
		});
	}

	private static native void controllerBack(boolean down);
}
