/*
 * Drives MainActivity through Robolectric lifecycle controllers and synthetic touches and keys,
 * then reads its private camera and sound pools by reflection to check the torch, blinking, screen
 * light, sounds and camera errors. Each test begins with build or start, which fix the flash
 * feature and a system brightness of 51 before the activity exists. tap also runs due main-looper
 * tasks, while idle advances the looper clock so blink timers fire at exact milliseconds. Two
 * Camera shadows let single tests make open or setParameters fail.
 */
package com.jaltezo.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaltezo.flashlight.view.GearView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** A camera that another app holds. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			// Every open call throws, so the activity never holds a camera, and the test expects
			// the camera_useing message instead.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/** A camera that rejects every change of its parameters, and counts the tries. */
	@Implements(Camera.class)
	public static class ShadowRejectingCamera extends ShadowCamera {
		/**
		 * Static, so the count survives across instances and must be reset before the step being
		 * measured.
		 */
		static int tries;

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			tries++;
			throw new RuntimeException("setParameters failed");
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * Builds the controller without running any lifecycle step, so a test can step through create,
	 * start and resume itself.
	 */
	private void build(boolean flash) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		// 51 of 255 is a baseline of 0.2, the brightness the tests expect whenever neither the
		// torch nor the screen light is on.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.get();
	}

	private void start(boolean flash) {
		build(flash);
		controller.setup();
	}

	/**
	 * Only x varies; y stays 10, and down and event times are both the current uptime.
	 */
	private void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
	}

	/**
	 * Down and up at the same point make a click, which View posts rather than runs; idle(0) runs
	 * it before the test reads any state.
	 */
	private void tap(int id) {
		touch(activity.findViewById(id), MotionEvent.ACTION_DOWN, 10);
		touch(activity.findViewById(id), MotionEvent.ACTION_UP, 10);
		idle(0);
	}

	/**
	 * Sends a full press, down then up, to the activity as the system would.
	 */
	private void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Drags the gear strip by the given number of its steps; negative is to the left. The gear
	 * clicks at most once per 20 ms of real time, so a drag starts 25 ms after the last.
	 */
	private void drag(float steps) throws InterruptedException {
		Thread.sleep(25);
		GearView gear = activity.findViewById(R.id.topGear);
		BitmapDrawable strip = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.gear);
		// One step is a width-eleventh of the gear strip bitmap; a strip 1100 px wide gives 100
		// px, so drag(-4) moves x from 100 to -300.
		float dx = steps * strip.getBitmap().getWidth() / 11f;
		touch(gear, MotionEvent.ACTION_DOWN, 100);
		touch(gear, MotionEvent.ACTION_MOVE, 100 + dx);
		touch(gear, MotionEvent.ACTION_UP, 100 + dx);
	}

	private void idle(long millis) {
		// Advances the looper clock by millis and runs every task that comes due; zero runs only
		// those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Camera camera() {
		// The activity's private camera field; it is null after pause and when the device has no
		// flash.
		return ReflectionHelpers.getField(activity, "mCamera");
	}

	private boolean lit() {
		// A lit torch is one whose camera reports torch flash mode.
		return Camera.Parameters.FLASH_MODE_TORCH.equals(camera().getParameters().getFlashMode());
	}

	private boolean switchLit() {
		// The switch's activated state is what it shows as lit at this moment, which the blink
		// tests watch apart from its checked state.
		return activity.findViewById(R.id.on_off).isActivated();
	}

	private float brightness() {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private ShadowSoundPool clicks() {
		// The activity and the gear each own a sound pool: button clicks play through the first,
		// gear clicks through the second.
		return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "mSoundPool"));
	}

	private ShadowSoundPool gearClicks() {
		return shadowOf((SoundPool) ReflectionHelpers.getField(activity.findViewById(R.id.topGear), "mSoundPool"));
	}

	@Test
	public void mainScreenOpensWithSoundOnAndOneClick() {
		build(true);
		controller.create();
		// Only create has run, so the switch animation must be started during creation.
		assertNotNull(activity.findViewById(R.id.on_off).getAnimation());
		controller.start().postCreate(null).resume().visible();
		assertEquals(View.GONE, visibility(R.id.LedLayout));
		assertEquals(View.GONE, visibility(R.id.ad_loading));
		assertTrue(activity.findViewById(R.id.sound).isSelected());
		// Across the whole opening lifecycle exactly one button click is played.
		assertEquals(1, clicks().getResourcePlaybacks(R.raw.btnclick).size());
	}

	@Test
	public void torchSwitchSetsTorchModeAndBrightness() {
		start(true);
		assertNotNull(camera());
		tap(R.id.on_off);
		assertTrue(lit());
		assertTrue(switchLit());
		// The setting's 51 of 255 is 20 percent; the torch adds 10.
		assertEquals(0.3f, brightness(), 0.001f);
		tap(R.id.on_off);
		assertFalse(lit());
		assertFalse(switchLit());
		assertEquals(0.2f, brightness(), 0.001f);
	}

	@Test
	@Config(shadows = ShadowRejectingCamera.class)
	public void rejectedTorchModeIsTriedOnceMore() {
		start(true);
		// Reset after start, so only the calls made by the tap are counted.
		ShadowRejectingCamera.tries = 0;
		tap(R.id.on_off);
		// Two tries are one rejected change and one retry; the switch still shows lit.
		assertEquals(2, ShadowRejectingCamera.tries);
		assertTrue(switchLit());
	}

	@Test
	public void gearLevelBlinksTheTorch() throws InterruptedException {
		start(true);
		drag(-4); // level 5: 700 ms
		// The drag leaves level 5, a 700 ms period, before the torch is switched on.
		idle(1000);
		tap(R.id.on_off);
		// The first tick keeps the light lit; from then on each tick flips it.
		idle(1399);
		assertTrue(lit());
		idle(1);
		assertFalse(lit());
		assertFalse(switchLit());
		// The light went out at 1400 ms; the next flip is one period later, at 2100 ms.
		idle(699);
		assertFalse(lit());
		idle(1);
		assertTrue(lit());
		assertTrue(switchLit());
	}

	@Test
	public void gearLevelZeroBlinksAsLevelEleven() throws InterruptedException {
		start(true);
		drag(1); // level 0, taken as 11: 100 ms
		idle(1000);
		tap(R.id.on_off);
		// Period 100 ms: the first tick at 100 keeps the light, the second at 200 turns it off,
		// the third at 300 lights it.
		idle(199);
		assertTrue(lit());
		idle(1);
		assertFalse(lit());
		idle(100);
		assertTrue(lit());
	}

	@Test
	public void gearLevelOneGivesSteadyLight() throws InterruptedException {
		start(true);
		tap(R.id.on_off);
		// The two drags leave the gear back at level 1 while the torch is lit; thirty checks over
		// 3 s then find it lit each time.
		drag(-4);
		drag(4);
		for (int i = 0; i < 30; i++) {
			idle(100);
			assertTrue(lit());
		}
	}

	@Test
	public void soundButtonTogglesTheClicks() throws InterruptedException {
		start(true);
		tap(R.id.sound);
		assertFalse(activity.findViewById(R.id.sound).isSelected());
		// Cleared after the sound tap, so its own click, if any, is not counted.
		clicks().clearPlayed();
		tap(R.id.on_off);
		tap(R.id.led);
		drag(-1);
		assertFalse(clicks().wasResourcePlayed(R.raw.btnclick));
		assertFalse(gearClicks().wasResourcePlayed(R.raw.gear));

		tap(R.id.sound);
		clicks().clearPlayed();
		tap(R.id.on_off);
		tap(R.id.led);
		drag(-1);
		// With sound on, the switch and the LED button give one button click each, and the gear
		// plays through its own pool.
		assertEquals(2, clicks().getResourcePlaybacks(R.raw.btnclick).size());
		assertTrue(gearClicks().wasResourcePlayed(R.raw.gear));
	}

	@Test
	public void ledButtonShowsScreenLightUntilClosedOrPaused() {
		start(true);
		tap(R.id.led);
		assertEquals(View.VISIBLE, visibility(R.id.LedLayout));
		assertTrue(activity.findViewById(R.id.led).isSelected());
		// The screen light sets full brightness and closing it restores the 0.2 baseline.
		assertEquals(1f, brightness(), 0.001f);
		tap(R.id.ledClose);
		assertEquals(View.GONE, visibility(R.id.LedLayout));
		assertFalse(activity.findViewById(R.id.led).isSelected());
		assertEquals(0.2f, brightness(), 0.001f);

		tap(R.id.led);
		controller.pause();
		assertEquals(View.GONE, visibility(R.id.LedLayout));
	}

	@Test
	public void withoutFlashTheSwitchDrivesTheScreenLight() {
		start(false);
		tap(R.id.on_off);
		// Without a flash no camera is opened, and the switch shows and hides the screen light
		// instead.
		assertNull(camera());
		assertEquals(View.VISIBLE, visibility(R.id.LedLayout));
		tap(R.id.on_off);
		assertEquals(View.GONE, visibility(R.id.LedLayout));
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void busyCameraShowsDialogWhenSteadyAndToastWhenBlinking() throws InterruptedException {
		start(true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView message = dialog.findViewById(android.R.id.message);
		assertEquals(activity.getString(R.string.camera_useing), message.getText().toString());

		// A blinking level makes the same tap report the busy camera by toast; the dialog count
		// stays at the one shown at start.
		drag(-4);
		tap(R.id.on_off);
		assertEquals(activity.getString(R.string.camera_useing), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backSwitchesTheTorchAndThePanelOff() {
		start(true);
		tap(R.id.on_off);
		// With nothing on, back would end the process, and the test run with it.
		assertTrue(lit());
		pressBack();
		assertFalse(lit());
		assertEquals(View.GONE, visibility(R.id.LedLayout));
		// The first back only puts out the torch, and the next only closes the panel; neither
		// finishes the activity.
		assertFalse(activity.isFinishing());
		tap(R.id.led);
		pressBack();
		assertEquals(View.GONE, visibility(R.id.LedLayout));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pauseReleasesTheCameraAndRestartRelightsTheTorch() {
		start(true);
		Camera first = camera();
		controller.pause();
		// Pause releases the camera and clears the field; resume opens a new one.
		assertTrue(shadowOf(first).isReleased());
		assertNull(camera());
		controller.resume();
		assertNotNull(camera());

		tap(R.id.on_off);
		Camera lit = camera();
		controller.pause();
		// The shadow keeps camera 0's parameters after release, where a real torch goes out.
		lit.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		// A full stop and restart cycle; the torch was on at pause, so it is lit again afterwards.
		controller.stop().restart().start().resume();
		assertTrue(lit());
	}

	@Test
	public void pauseStopsTheBlinkingUntilResume() throws InterruptedException {
		start(true);
		drag(-4); // level 5: 700 ms
		idle(1000);
		tap(R.id.on_off);
		Camera lit = camera();
		controller.pause();
		lit.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		idle(3000);
		// While paused no camera is held, through 3 s of would-be ticks.
		assertNull(camera());
		controller.resume();
		// The torch was lit at pause, so the first tick, about 700 ms on, keeps it dark, and the
		// third lights it.
		idle(2200);
		assertTrue(lit());
	}
}
