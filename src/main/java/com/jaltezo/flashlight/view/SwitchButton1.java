package com.jaltezo.flashlight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;

/**
 * The torch switch. A tap flips its checked state; its activated state shows whether the light is
 * lit at this moment, which can differ from checked while it blinks.
 */
public class SwitchButton1 extends CompoundButton {

	public SwitchButton1(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The two-argument constructor sets no style, so taps are taken here.
		setClickable(true);
	}

	public void setLightAction(boolean lit) {
		setActivated(lit);
	}

	/**
	 * A short flick down and back up. The checked state is left as it was.
	 */
	public void startOnAnim() {
		Animation flick = new TranslateAnimation(0, 0, 0, getResources().getDisplayMetrics().density * 16);
		flick.setDuration(150);
		flick.setRepeatCount(1);
		flick.setRepeatMode(Animation.REVERSE);
		startAnimation(flick);
	}
}
