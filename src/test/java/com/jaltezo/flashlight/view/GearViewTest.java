/*
 * Tests GearView alone by calling onTouchEvent directly with events whose x is counted in strip
 * steps from 100 px, so level changes and click sounds are checked without a window or activity.
 * The listener collects each level reported. As the comments trace, the level starts at 1, rises
 * when the drag goes left, rounds to the nearest step and wraps modulo 11.
 */
package com.jaltezo.flashlight.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.view.MotionEvent;

import com.jaltezo.flashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GearViewTest {

	/**
	 * JUnit makes a new test instance per method, so each test gets a fresh gear at its starting
	 * level.
	 */
	private final GearView gear = new GearView(RuntimeEnvironment.getApplication());
	/**
	 * One step is a width-eleventh of the gear strip bitmap, the same unit the activity tests drag
	 * by.
	 */
	private final float step = ((BitmapDrawable) gear.getResources().getDrawable(R.drawable.gear))
			.getBitmap().getWidth() / 11f;

	private void touch(int action, float steps) {
		// Down and event times are zero; x is 100 plus the given steps in pixels, y stays 10.
		gear.onTouchEvent(MotionEvent.obtain(0, 0, action, 100 + steps * step, 10, 0));
	}

	private void drag(float steps) {
		touch(MotionEvent.ACTION_DOWN, 0);
		touch(MotionEvent.ACTION_MOVE, steps);
		touch(MotionEvent.ACTION_UP, steps);
	}

	@Test
	public void dragMovesTheLevelInStepsRoundedAndWrapped() {
		final List<Integer> levels = new ArrayList<>();
		gear.setLevelChanageListener(new GearView.LevelChanageListener() {
			@Override
			public void levelChanage(int level) {
				levels.add(level);
			}
		});
		drag(-4); // 1 to 5
		drag(-3.4f); // to 8.4, rounded down
		drag(-3.2f); // to 11.6, past the end: 0.6, rounded up
		drag(1.2f); // to -0.6, before the start: 10.4
		drag(-24); // to 34.4, more than a strip on: 1.4
		drag(13); // to -11.6, more than a strip back: 10.4
		assertEquals(Arrays.asList(5, 8, 1, 10, 1, 10), levels);
	}

	@Test
	public void dragClicksOnlyNearAStepBoundary() {
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(gear, "mSoundPool"));
		touch(MotionEvent.ACTION_DOWN, 0);
		// Half a step lies midway between boundaries, so no click sounds yet.
		touch(MotionEvent.ACTION_MOVE, 0.5f);
		assertFalse(sounds.wasResourcePlayed(R.raw.gear));
		// At 0.95 of a step the drag is near the next boundary and the gear click plays.
		touch(MotionEvent.ACTION_MOVE, 0.95f);
		assertTrue(sounds.wasResourcePlayed(R.raw.gear));
	}
}
