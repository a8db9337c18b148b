/*
 * Turns the camera flash into a torch worked by a switch, blinks it at a speed picked on a dragged
 * gear, and shows a full-brightness screen panel when the device has no flash. Switch changes go
 * through fLToggle, which opens the camera in torch mode and posts the first blink tick on the
 * Handler; gear levels arrive in setSosLevel, which sets the tick delay. onResume opens the camera
 * and starts its preview. onPause drops the camera and the ticks unless mIsAdshow is set.
 * onRestart relights the torch when the switch is on. Screen brightness is read once at init as a
 * percentage, raised while the torch is on and restored on close.
 */
package com.jaltezo.flashlight;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdView;
import com.jaltezo.flashlight.view.GearView;
import com.jaltezo.flashlight.view.GearView.LevelChanageListener;
import com.jaltezo.flashlight.view.SwitchButton;
import com.jaltezo.flashlight.view.SwitchButton1;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements OnClickListener {
	private Camera mCamera;
	private Parameters parameters;
	private SurfaceHolder mHolder;
	private SurfaceView mSurfaceView;
	/**
	 * Ranges from 1 to 11; 1 means steady light, and each step above it shortens the tick delay by
	 * 100 ms.
	 */
	private int sosLevel = 1; // 闪烁速度 默认普速
	/**
	 * True while blinking; set in setSosLevel and read by mRunnable to decide whether to post the
	 * next tick.
	 */
	private boolean sosing = false;
	private Handler mHandler = new Handler();
	/**
	 * System brightness as a percentage, read once in init and used as the value to restore.
	 */
	private int backlight;

	private SwitchButton1 flSwitch;
	private View soundBtn, ledBtn;
	private View ledLayout, ledCloseBtn;
	private GearView gearView;
	private SoundPool mSoundPool;
	private int soundId, currentVolume;
	protected int maxVolume;
	private boolean isSound;

	private AdView mAdView;
	private View mLoadAdView = null;
	private boolean mIsAdshow = false;
	/**
	 * Set by open() and cleared only by close(); fLToggle skips opening again while it is set.
	 */
	private boolean mIsOpen = false;
	/**
	 * Guards open() so a failed torch setting is retried only once per call.
	 */
	private boolean mIsRetrying = false;

	/**
	 * Same handling as the switch's check listener: a click sound, then torch on or off.
	 */
	private SwitchButton.OnToggleStateChangedListener toggleListener = new SwitchButton.OnToggleStateChangedListener() {
		@Override
		public void onToggleStateChanged(boolean state) {
			playSound();
			fLToggle(state);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// findViews must run before init, which attaches listeners to the views it looks up.
		findViews();
		init();
	}

	private void findViews() {
		mAdView = findViewById(R.id.adView);

		gearView = findViewById(R.id.topGear);
		flSwitch = findViewById(R.id.on_off);

		ledBtn = findViewById(R.id.led);
		soundBtn = findViewById(R.id.sound);

		ledLayout = findViewById(R.id.LedLayout);
		ledCloseBtn = findViewById(R.id.ledClose);

		mSurfaceView = findViewById(R.id.preview);
		mHolder = mSurfaceView.getHolder();
		mLoadAdView = findViewById(R.id.ad_loading);

	}

	private void init() {
		try {
			// The setting runs from 0 to 255; backlight keeps it as a percentage. If the setting is
			// missing, backlight stays 0.
			backlight = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS) * 100 / 255;
		} catch (SettingNotFoundException e) {

		}
		flSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				playSound();
				fLToggle(isChecked);
			}
		});

		gearView.setLevelChanageListener(levelChanageListener);
		soundBtn.setOnClickListener(this);
		ledBtn.setOnClickListener(this);
		ledCloseBtn.setOnClickListener(this);
		// One stream at a time for the click; playSound also requires a non-zero soundId before
		// playing.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
		soundId = mSoundPool.load(this, R.raw.btnclick, 1);

		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// 初始化音效开关
		soundToggle();

		flSwitch.startOnAnim();// 开启拨动动画
	}

	/**
	 * With a flash, on opens the torch and posts the first blink tick when not already open, and
	 * off turns the torch off and cancels pending ticks. Without a flash the call toggles the LED
	 * screen panel instead, whatever offon is.
	 */
	public void fLToggle(boolean offon) {
		// 判断设备的系统属性是否有相机闪光功能
		if (deviceHasFlashlight()) {
			flSwitch.setLightAction(offon);
			if (offon) {
				if (!mIsOpen) {
					open();
					sos();
				}
			} else {
				close();
				mHandler.removeCallbacks(mRunnable);
			}
		} else {
			ledToggle();
		}
	}

	private void close() {
		if (mCamera != null) {
			try {
				parameters = mCamera.getParameters();
				// Only a camera in torch mode is switched off; any camera error is printed and
				// brightness is restored anyway.
				if (parameters.getFlashMode().equals(Parameters.FLASH_MODE_TORCH)) {
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(parameters);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 恢复亮度
		setBrightness(backlight);
		mIsOpen = false;
	}

	/**
	 * 预览
	 */
	public void prepareCamera() {
		// Opens the camera once and starts a preview on the surface; if opening fails, the in-use
		// message is shown and mCamera stays null.
		if (deviceHasFlashlight() && mCamera == null) {
			try {
				mCamera = Camera.open();
				Log.v("ObjectCode", "LedCamera:whyCamera=" + mCamera.hashCode());
			} catch (Exception e) {
				e.printStackTrace();
				cameraUseing();
			}
			if (mHandler == null) {
				mHolder = mSurfaceView.getHolder();
			}
			// 预览
			if (mCamera != null) {
				try {
					mCamera.setPreviewDisplay(mHolder);
					mCamera.startPreview();
				} catch (IOException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
		}
	}

	// Turning On flash
	private void open() {
		// With no camera yet, the camera is opened first, so that the torch mode is set in this call too.
		if (mCamera == null) {
			prepareCamera();
		}
		// The preview is started on the holder before torch mode is set; failures here are only
		// logged.
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			try {
				parameters = mCamera.getParameters();
				parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
				Crashlytics.logException(e);
				//如果第一次报错了需要再尝试一次，不然闪光灯无法打开
				if (!mIsRetrying) {
					mIsRetrying = true;
					open();
					mIsRetrying = false;
				}
			}

		}
		// 调高亮度
		setBrightness(backlight + 10);
		// Set even when no camera could be opened; only close() clears it.
		mIsOpen = true;
	}

	// Closing Flash
	public void releaseCamera() {
		Log.d("Function", "releaseCamera");
		// After release, the next open() or prepareCamera() acquires the camera again.
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Blink tick: while the switch is on, it flips the gear's selected state and drives the torch
	 * to match, so successive ticks alternate on and off. In blink mode it reposts itself;
	 * otherwise it sets the torch to the switch state and posts nothing.
	 */
	Runnable mRunnable = new Runnable() {
		public void run() {
			if (flSwitch.isChecked()) {
				gearView.setSelected(!gearView.isSelected());
				fLToggle(gearView.isSelected());
				if (sosing) {
					flSwitch.setLightAction(gearView.isSelected());
					sos();
				} else {
					fLToggle(flSwitch.isChecked());
				}
			}
		}
	};

	public void setSosLevel(int level) {
		// Gear level 0 is treated as 11, the top speed, because both lie at the same place on the
		// wrapping strip. Level 1 stops blinking and restores steady light; any other level starts
		// the ticks if not yet blinking, and a change while blinking only alters the next delay.
		sosLevel = (level == 0 ? 11 : level);
		if (sosLevel == 1) {
			sosing = false;
			mHandler.removeCallbacks(mRunnable);
			fLToggle(flSwitch.isChecked());
		} else if (!sosing) {
			sosing = true;
			sos();
		}
	}

	public void sos() {
		// Delay is 1200 - 100 * sosLevel ms: level 2 gives 1000 ms, level 11 gives 100 ms.
		mHandler.postDelayed(mRunnable, 1200 - sosLevel * 100);
	}

	/**
	 * 打开或者关闭LED灯
	 */
	public void ledToggle() {
		// The LED button's selected state records whether the panel is shown; showing sets full
		// window brightness, hiding restores the saved value.
		if (!ledBtn.isSelected()) {
			ledBtn.setSelected(true);
			ledLayout.setVisibility(View.VISIBLE);
			// 设置亮度
			setBrightness(100);
		} else {
			ledBtn.setSelected(false);
			ledLayout.setVisibility(View.GONE);
			// 恢复亮度
			setBrightness(backlight);//关闭LED背景光
		}
	}

	public void soundToggle() {
		// Starting from unselected at init, the first call turns sound on and plays one click; the
		// gear view gets the same setting.
		if (soundBtn.isSelected()) {
			soundBtn.setSelected(false);
			isSound = false;
		} else {
			soundBtn.setSelected(true);
			isSound = true;
			mSoundPool.play(soundId, 1, 1, 1, 0, 1f);
		}
		gearView.setIsSound(isSound);
	}

	public void playSound() {
		if (isSound && mSoundPool != null && soundId != 0) {
			mSoundPool.play(soundId, 1, 1, 1, 0, 1f);
		}
	}

	protected void onStop() {
		super.onStop();
		ledLayout.setVisibility(View.GONE);
	}

	public void cameraUseing() {
		// While blinking the message is a toast; otherwise it is a non-cancelable dialog closed
		// only by its OK button.
		if (sosing) {
			Toast.makeText(this, R.string.camera_useing, Toast.LENGTH_LONG)
					.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.camera_useing);
			builder.setCancelable(false);
			builder.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		}
	}

	/**
	 * 设置亮度
	 *
	 */
	private void setBrightness(int value) {
		// value is a percent and screenBrightness takes 0 to 1, so 100 gives full and 50 gives
		// 0.5, for this window only.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.screenBrightness = value / 100f;
		getWindow().setAttributes(layoutParams);
	}

	/**
	 * 判断系统是否有手电筒
	 */
	public Boolean deviceHasFlashlight() {
		return getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
	}

	// gear listener
	private LevelChanageListener levelChanageListener = new LevelChanageListener() {
		@Override
		public void levelChanage(int level) {
			setSosLevel(level);
		}
	};

	@Override
	public void onClick(View v) {
		// R.id.led falls through to ledClose: the LED button plays the click and then toggles the
		// panel, while the close button toggles without a sound.
		switch (v.getId()) {
			case R.id.sound:
				soundToggle();
				break;
			case R.id.led:
				playSound();
			case R.id.ledClose:
				ledToggle();
				break;
		}
	}

	public void onBackPressed() {
		// If the torch or the LED panel is on, back switches them off. Otherwise it releases the
		// camera and ends the process.
		if (flSwitch.isChecked() || ledBtn.isSelected()) {
			fLToggle(false);
			if (ledBtn.isSelected()) {
				ledToggle();
			}
		} else {
			if (mCamera != null) {
				mCamera.release();
			}
			mCamera = null;
			super.onBackPressed();
			finish();
			// The process is ended after finish, so nothing from this run stays in memory.
			System.exit(0);
		}
	}

	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sound, camera, pending ticks and the ad view are freed before the process is ended
		// outright.
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		mHandler.removeCallbacks(mRunnable);
		mAdView.destroy();
		System.exit(0);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back with the switch on, the torch is relit and a blink tick is posted.
		if (flSwitch.isChecked()) {
			open();
			sos();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
		mLoadAdView.setVisibility(View.GONE);
		prepareCamera();
		// Blink ticks stop on pause, so they start again here; onRestart may have posted one already.
		if (sosing && flSwitch.isChecked()) {
			mHandler.removeCallbacks(mRunnable);
			sos();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ledLayout.setVisibility(View.GONE);
		mAdView.pause();
		// The camera is given up on pause unless mIsAdshow is set, with the blink ticks that would
		// open it again.
		if (!mIsAdshow) {
			mHandler.removeCallbacks(mRunnable);
			releaseCamera();
		}
	}
}
