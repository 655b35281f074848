/*
 * Turns a single-thumb SeekBar into a two-handle range selector on a 0 to 100 scale.
 * RangeSeekListener takes each platform progress step and decides whether it moves the start,
 * moves the end, or slides the whole window. It then updates leftX and rightX from trackWidth,
 * which onMeasure must have set, and the padding cached at touch start. setRange stores new
 * percents and leaves the pixel conversion to the next onDraw. onDraw paints a 25dp bar, the
 * chosen window in white and the two handle bitmaps. Listeners hear every step with isMoveComplete
 * false and a final call with true on release.
 */
package org.ixvoro.mediautils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

import org.aurona.mutimediaselector.R;
import org.ixvoro.sys.util.DisplayUtil;

public class DoubleSeekBarTwo extends SeekBar {

	private Paint paint;

	/**
	 * Pixel x positions of the start and end handles, including left padding.
	 */
	private int leftX, rightX;

	private Bitmap leftBitmap, rightBitmap;

	/**
	 * Usable track length in pixels, the bar height in pixels, and the bar's vertical bounds.
	 */
	private int trackWidth, thumbSize, barTop, barBottom;

	private RangeChangeListener rangeListener;

	/**
	 * Chosen range as percents of the track, from 0 to 100.
	 */
	private int startProgress = 0, endProgress = 100;

	private Handler handler = new Handler();

	private int videoDuration = 0;
	private Context context = null;

	/**
	 * Size at which geometry was last built; onMeasure compares against it before recomputing.
	 */
	private int lastWidth = -1, lastHeight = -1;
	private int paddingCache = 0;

	/**
	 * Set by setRange so the next onDraw rebuilds handle positions from the new percents.
	 */
	private boolean rangePending = false, unusedFlag = false;
	private int indexId = -1;

	private boolean showLabels = false;

	boolean movingStart = false, unusedFlagB = false;
	/**
	 * Progress at the previous drag step, used to move the window by the change since then.
	 */
	private int dragOrigin = 0;

	/**
	 * True between touch start and touch end; it gates the time labels.
	 */
	boolean touching = false;
	/**
	 * True once a touch has grabbed the middle of the window, so later steps slide both ends.
	 */
	boolean dragging = false;

	public DoubleSeekBarTwo(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(20);
		this.context = context;
		// Passes the internal listener to the platform setter; the RangeChangeListener overload
		// below only stores the outside callback.
		setOnSeekBarChangeListener(new RangeSeekListener());
	}

	public void setIndexId(int indexId) {
		this.indexId = indexId;
	}

	public int getIndexId() {
		return this.indexId;
	}

	public void setBitmaps(Bitmap leftBitmap, Bitmap rightBitmap) {

		this.leftBitmap = leftBitmap;
		this.rightBitmap = rightBitmap;

	}

	public void setVideoDuration(int time) {
		videoDuration = time;
	}

	public void setRange(int start, int end) {
		startProgress = start;
		endProgress = end;
		rangePending = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int intendedWidth = resolveWidth(widthMeasureSpec);
		int intendedHeight = resolveHeight(heightMeasureSpec);

		if ((lastWidth != intendedWidth || lastHeight != intendedHeight) && intendedWidth > 0 && intendedHeight > 0) {
			paddingCache = getPaddingLeft();
			lastWidth = intendedWidth;
			// For width 1080 and left padding 40, trackWidth is 1000 and the handles start at 40
			// and 1040.
			trackWidth = intendedWidth - (getPaddingLeft() * 2);
			thumbSize = DisplayUtil.dpToPx(context, 25);
			leftX = getPaddingLeft();
			rightX = intendedWidth - getPaddingLeft();
			// The 25dp bar is centred vertically in the measured height.
			barTop = (intendedHeight - thumbSize) / 2;
			barBottom = barTop + thumbSize;
			if (startProgress != 0) {
				// A start of 25 set before measuring moves leftX to 40 plus 250.
				leftX += (int) ((startProgress * 1.0f / 100) * trackWidth);
			}
			if (endProgress != 100) {
				rightX = getPaddingLeft() + (int) ((endProgress * 1.0f / 100) * trackWidth);
			}
		}

		setMeasuredDimension(intendedWidth, intendedHeight);
	}

	private int resolveWidth(int widthMeasureSpec) {
		return MeasureSpec.getSize(widthMeasureSpec);
	}

	// 只有EXACTLY时使用给定高度，否则为100
	private int resolveHeight(int heightMeasureSpec) {
		int result = 100;
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (heightMode == MeasureSpec.EXACTLY) {
			result = heightSize;
		}

		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (rangePending) {
			rangePending = false;
			paddingCache = getPaddingLeft();
			// Example: trackWidth 1000, padding 40, start 10 and end 60 give leftX 140 and rightX
			// 640.
			leftX = ((int) ((trackWidth * (startProgress * 1.0f)) / 100)) + paddingCache;
			rightX = ((int) ((trackWidth * (endProgress * 1.0f)) / 100)) + paddingCache;

		}

		Paint paint = new Paint();
		paint.setColor(0xff2b2e4e);
		paint.setAntiAlias(true);

		int roundCorner = 15;
		if (context != null) {
			roundCorner = DisplayUtil.dpToPx(context, 12);
		}

		// Rounded background track first, then the chosen window over it at full bar height in the
		// app's white resource colour.
		RectF selectedRect = new RectF(getPaddingLeft(), barTop, trackWidth + getPaddingRight(), barBottom);
		canvas.drawRoundRect(selectedRect, roundCorner / 2, roundCorner / 2, paint);
		selectedRect = new RectF(leftX, barTop, rightX, barBottom);
		paint.setColor(context.getResources().getColor(R.color.white));
		canvas.drawRoundRect(selectedRect, roundCorner / 2, roundCorner / 2, paint);
		int videoLength = endProgress - startProgress;
		int minTrackerDistance = (videoLength * 20) / 100;
		if (minTrackerDistance < 5) {

			minTrackerDistance = 5;
		}
		if (videoLength > minTrackerDistance * 3) {

			paint.setColor(Color.WHITE);
			int middleX = (int) ((trackWidth * (((endProgress + startProgress) / 2.0f)) / 100)) + paddingCache;

			if (context != null && DisplayUtil.dpToPx(context, minTrackerDistance / 2) < roundCorner) {

			}

			paint.setStrokeWidth(3);

			paint.setStrokeWidth(1);

		}

		if (leftBitmap != null && !leftBitmap.isRecycled()) {

			// Each handle bitmap fills a box that extends roundCorner pixels to each side of the
			// handle and spans the bar height.
			Rect rect = new Rect(leftX - roundCorner, barTop, leftX + roundCorner, barBottom);

			canvas.drawBitmap(leftBitmap, null, rect, paint);

		} else {
			Log.e("Test", "DoubleSeekBarTwo bitmap is null or is recycle");
		}
		if (rightBitmap != null && !rightBitmap.isRecycled()) {

			Rect rect = new Rect(rightX - roundCorner, barTop, rightX + roundCorner, barBottom);

			canvas.drawBitmap(rightBitmap, null, rect, paint);

		} else {
			Log.e("Test", "DoubleSeekBarTwo bitmap is null or is recycle");
		}

		// Time labels are centred over each handle, 20 pixels above the bar.
		if (showLabels && videoDuration > 0 && touching) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(24);
			String leftStr = formatTime(startProgress);
			int indent = (int) paint.measureText(leftStr);

			canvas.drawText(leftStr, leftX - indent / 2, barTop - 20, paint);
			String rightStr = formatTime(endProgress);
			indent = (int) paint.measureText(rightStr);
			canvas.drawText(rightStr, rightX - indent / 2, barTop - 20, paint);
		}

	}

	/**
	 * Maps a percent to zero-padded minutes and seconds of the duration, after cutting the
	 * duration to whole seconds. For example, 90000 ms at 40 gives 90 times 40 over 100, which is
	 * 36, or "00:36".
	 */
	public String formatTime(int trackerProgress) {
		String time = "00:00";
		if (videoDuration == 0) {
			return time;
		}
		int totalSeconds = (int) (videoDuration / 1000 * trackerProgress * 1.0f / 100);
		int minute = 0;

		if (totalSeconds >= 60) {
			minute = totalSeconds / 60;
		}
		int seconds = totalSeconds - (minute * 60);
		time = String.format("%d:%d", minute, seconds);
		if(minute < 10){
			if(seconds < 10){
				time = String.format("0%d:0%d", minute, seconds);

			}else{
				time = String.format("0%d:%d", minute, seconds);
			}
		}else{
			if(seconds < 10){
				time = String.format("%d:0%d", minute, seconds);
			}
		}
		return time;
	}

	public void setOnSeekBarChangeListener(RangeChangeListener listener) {
		rangeListener = listener;
	}

	/**
	 * After this, onDraw skips both handles and logs instead.
	 */
	public void clearBitmaps() {
		leftBitmap = null;
		rightBitmap = null;
	}

	class RangeSeekListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!dragging) {
				if (progress < startProgress) {
					movingStart = true;
				} else {
					if (progress > endProgress) {
						movingStart = false;
					} else {
						// Sliding needs a touch at least 20 percent of the window length, and no
						// less than 5, inside each handle. For start 0 and end 100 that margin is
						// 20, so progress 50 slides the window and progress 15 moves the start
						// handle.
						int videoLength = endProgress - startProgress;
						int minTrackerDistance = (videoLength * 20) / 100;
						if (minTrackerDistance < 5) {
							minTrackerDistance = 5;
						}

						if (progress > startProgress + minTrackerDistance && progress < endProgress
								- minTrackerDistance) {
							dragging = true;
							dragOrigin = progress;
						}

						if (!dragging) {
							int leftDistance = progress - startProgress;
							int rightDistance = endProgress - progress;

							// If both handles are equally far away, the end handle wins.
							if (leftDistance < rightDistance) {
								movingStart = true;
							} else {
								movingStart = false;
							}
						}
					}
				}
			}

			// The window moves by the change since the last step and is clamped at 0 and 100 so
			// its length never changes. For start 60, end 90 and origin 70, progress 85 asks for
			// 15 but gets 10, giving 70 to 100.
			if (dragging) {
				if (progress - dragOrigin != 0) {
					int distance = progress - dragOrigin;
					if (progress > dragOrigin) {
						if (endProgress + distance > 100) {
							distance = 100 - endProgress;
						}
					} else {
						if (startProgress + distance < 0) {
							distance = 0 - startProgress;
						}
					}
					startProgress += distance;
					endProgress += distance;
					dragOrigin = progress;
				}
			} else {
				if (movingStart) {
					startProgress = progress;
				} else {
					endProgress = progress;
				}
			}

			if (rangeListener != null) {
				rangeListener.onRangeChanged(DoubleSeekBarTwo.this, startProgress, endProgress, false);
			}
			// Recomputes the handle pixels with the padding cached at touch start.
			leftX = ((int) ((trackWidth * (startProgress * 1.0f)) / 100)) + paddingCache;
			rightX = ((int) ((trackWidth * (endProgress * 1.0f)) / 100)) + paddingCache;

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Starts a touch with no drag mode, so the first progress step picks how this touch
			// behaves.
			touching = true;
			dragging = false;
			paddingCache = getPaddingLeft();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			touching = false;
			dragging = false;
			// Sends the settled range with isMoveComplete true and then redraws.
			if (rangeListener != null) {
				rangeListener.onRangeChanged(DoubleSeekBarTwo.this, startProgress, endProgress, true);
			}
			invalidate();
		}
	}

	public interface RangeChangeListener {
		void onRangeChanged(DoubleSeekBarTwo view, int startProgress, int endProgress, boolean isMoveComplete);
	}
}
