package com.jaltezo.flashlight.view;

/**
 * Holds the listener of a switch's toggle state.
 */
public class SwitchButton {

	public interface OnToggleStateChangedListener {
		void onToggleStateChanged(boolean state);
	}
}
