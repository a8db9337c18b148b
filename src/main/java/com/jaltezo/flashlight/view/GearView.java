/*
 * Horizontal drag wheel that picks a level from 0 to 11 by scrolling a gear bitmap under a fixed
 * mask. Touch moves set a drag offset that onDraw uses to shift the strip; the same offset also
 * plays a click near each level boundary. On release, fitLevel folds the offset into the wrapped
 * level and reports the rounded value to the listener. The strip wraps, so positions past the
 * bitmap's width continue from its start.
 */
package com.jaltezo.flashlight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jaltezo.flashlight.R;

public class GearView extends View {

	private static final String TAG = "GearView";

	private Bitmap gearBitmap;
	private Bitmap maskBitmap;

	private int bw;

	private float lastX;

	private float lastY;

	/**
	 * The bitmap width is split into this many steps; levelWidth is the pixel width of one step.
	 */
	private final int totalLevel = 11;

	/**
	 * Position in level units, kept fractional after a drag; level times levelWidth is the bitmap
	 * pixel drawn at the view's center.
	 */
	private float level = 1.0f;

	private float levelWidth;

	// 音效特殊化
	private int id;

	private boolean isSound = true;

	private SoundPool mSoundPool;

	private int currentVolume;

	private int maxVolume;

	private LevelChanageListener levelChanageListener;

	/**
	 * Pixels dragged since touch down; reset to zero by fitLevel.
	 */
	private float offset = 0.0f;

	private long lastPlayTime = 0L;

	private static final int ITEM_HOVER_DELAY = 450;

	protected Context mContext;

	public GearView(Context context) {
		super(context);
		sharedConstructor(context);
	}

	public GearView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructor(context);
	}

	public GearView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedConstructor(context);
	}

	private void sharedConstructor(Context context) {
		mContext = context;
		BitmapDrawable drawable = (BitmapDrawable) mContext.getResources()
		.getDrawable(R.drawable.gear);
		gearBitmap = drawable.getBitmap();
		drawable = (BitmapDrawable) mContext.getResources().getDrawable(
		R.drawable.mask);
		maskBitmap = drawable.getBitmap();

		bw = gearBitmap.getWidth();
		levelWidth = bw / (float) totalLevel;

		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
		id = mSoundPool.load(context, R.raw.gear, 1);
	}

	public void setIsSound(boolean isSound) {
		this.isSound = isSound;
	}

	public void playSound() {
		if (isSound) {
			mSoundPool.play(id, 1, 1, 1, 0, 1f);
		}
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	private boolean isMove = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				isMove = true;
				offset = event.getX() - lastX;
				Log.e("offset:", "" + offset);
				Log.e("levelWidth:", "" + levelWidth);

				// The click sounds when the drag is within a tenth of a step of a level boundary,
				// at most once per 20 ms; with levelWidth 40, remainders 0 to 4 or 36 to 40
				// qualify.
				float temp = Math.abs(offset % levelWidth);
				if (temp <= levelWidth / 10.0f || temp >= levelWidth * 9.0f / 10.0f) {
					if (System.currentTimeMillis() - lastPlayTime > 20) {
						lastPlayTime = System.currentTimeMillis();
						if (isSound) {
							playSound();
						}
					}
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isMove = false;
				fitLevel(offset);
				break;
		}
		return true;
	}

	public void fitLevel(float value) {
		// A drag to the right moves back along the strip. The value wraps as often as the drag
		// crosses a whole bitmap width.
		float temp = level * levelWidth - offset;
		while (temp > bw) {
			temp -= bw;
		}
		while (temp < 0) {
			temp += bw;
		}
		// Example with levelWidth 40 at level 1: dragging left 80 px gives temp 120 and level 3.
		// Only the rounded level is reported, and the fractional one is kept for drawing.
		level = temp / levelWidth;
		if (levelChanageListener != null) {

			levelChanageListener.levelChanage(Math.round(level));
		}
		this.offset = 0.0f;
	}

	public void setLevelChanageListener(LevelChanageListener levelChanageListener) {
		this.levelChanageListener = levelChanageListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int vw = canvas.getWidth();
		int vh = canvas.getHeight();

		bw = gearBitmap.getWidth();
		int bh = gearBitmap.getHeight();
		// Bitmap pixel shown at the view's center, wrapped into 0..bw.
		int start = (int) (level * levelWidth - offset);

		while (start > bw) {
			start -= bw;
		}

		while (start < 0) {
			start += bw;
		}

		int start1 = 0, end1 = 0;
		int start2 = 0, end2 = 0;
		int start3 = 0, end3 = 0;
		int start4 = 0, end4 = 0;

		// Segment 1 fills the right half from start; segment 2 continues from the bitmap's start
		// when the half view runs past its end.
		start1 = start;
		end1 = start1 + vw / 2;

		if (end1 > bw) {
			end1 = bw;
			start2 = 0;
			end2 = start1 + vw / 2 - bw;
		}

		// The left half ends at start; if it would begin before 0, segment 3 takes the bitmap's
		// tail and segment 4 covers 0..start. Example with bw 440, view 300 and start 100: segment
		// 4 is 0..100 just left of center, and segment 3 is 390..440 left of that.
		start3 = start - vw / 2;
		end3 = start;

		if (start3 < 0) {
			start3 += bw;
			end3 += bw;
			if (end3 > bw) {
				end3 = bw;
				end4 = start;
			}
		}

		// 向右draw
		if (end1 > start1) {
			Rect src = new Rect(start1, 0, end1, bh);
			RectF dst = new RectF(vw / 2.0f, 0, vw / 2.0f + end1 - start1, bh);
			canvas.drawBitmap(gearBitmap, src, dst, null);
		}

		if (end2 > start2) {
			Rect src = new Rect(start2, 0, end2, bh);
			RectF dst = new RectF(vw / 2.0f + end1 - start1, 0, vw / 2.0f + end1 - start1 + end2 - start2, bh);
			canvas.drawBitmap(gearBitmap, src, dst, null);
		}

		// 向左draw
		if (end4 > start4) {
			Rect src = new Rect(start4, 0, end4, bh);
			RectF dst = new RectF(vw / 2.0f - (end4 - start4), 0, vw / 2.0f, bh);
			canvas.drawBitmap(gearBitmap, src, dst, null);
		}
		if (end3 > start3) {
			Rect src = new Rect(start3, 0, end3, bh);
			RectF dst = new RectF(vw / 2.0f - (end4 - start4) - (end3 - start3), 0, vw / 2.0f - (end4 - start4), bh);
			canvas.drawBitmap(gearBitmap, src, dst, null);
		}

		// The mask is stretched over the whole view last, on top of the strip.
		canvas.drawBitmap(maskBitmap, null, new Rect(0, 0, vw, vh), null);

	}

	public interface LevelChanageListener {
		void levelChanage(int level);
	}
}
