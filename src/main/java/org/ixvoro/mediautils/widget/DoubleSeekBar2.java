/*
 * Turns a single-thumb SeekBar into a two-handle range selector on a 0 to 100 scale. Platform
 * progress callbacks go to RangeSeekListener, which decides on each step whether the touch moves
 * the start, moves the end, or slides the whole window. It then converts both percents to pixel
 * positions from trackWidth and paddingCache. onMeasure sets trackWidth and the bar bounds, and
 * onDraw paints the track, the chosen window, the handle bitmaps and optional time labels. The
 * outside RangeChangeListener gets every change with isMoveComplete false, and one final call with
 * true when the finger lifts.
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

import org.ixvoro.sys.util.DisplayUtil;

public class DoubleSeekBar2 extends SeekBar {

	// 画笔
	private Paint paint;
	// 左右滑块位置
	private int leftX, rightX;
	// 滑块图片
	private Bitmap leftBitmap, rightBitmap;
	// 轨道等高度
	private int trackWidth, barHeight, barTop, barBottom;
	// 回调
	private RangeChangeListener rangeListener;
	// 视频起始与终点
	private int startProgress = 0, endProgress = 100;
	private Handler handler = new Handler();
	// 视频时长(毫秒)
	private int videoDuration = 0;
	private Context context = null;
	// 上次测量的宽高
	private int lastWidth = -1, lastHeight = -1;
	/**
	 * Left padding captured when geometry is built or a touch starts; it is added to each
	 * percent-to-pixel conversion.
	 */
	private int paddingCache = 0;
	// 是否重新设定范围
	private boolean rangePending = false, unusedFlag = false;
	private int indexId = -1;
	// 是否显示当前时间
	private boolean showLabels = false;
	// 是否正在拖动左面滑块
	boolean movingStart = false, unusedFlagB = false;
	/**
	 * Progress at the previous drag step, so each step moves the window only by the change since
	 * then.
	 */
	private int dragOrigin = 0;
	// 是触摸
	boolean touching = false;
	// 是否拖动
	boolean dragging = false;

	public DoubleSeekBar2(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(20);
		this.context = context;
		// Passes the internal listener to the platform SeekBar setter; the overload that takes a
		// RangeChangeListener only stores the outside callback.
		setOnSeekBarChangeListener(new RangeSeekListener());
	}

	public void setIndexId(int indexId) {
		this.indexId = indexId;
	}

	public int getIndexId() {
		return this.indexId;
	}

	/**
	 * 设置选择块显示图片
	 */
	public void setBitmaps(Bitmap leftBitmap, Bitmap rightBitmap) {

		this.leftBitmap = leftBitmap;
		this.rightBitmap = rightBitmap;

	}

	/**
	 * 设置视频时长(毫秒)
	 */
	public void setVideoDuration(int time) {
		videoDuration = time;
	}

	/**
	 * 可以直接设置slide选择块的前后坐标来初始化slide选择块的位置
	 */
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

			// Track width is the view width minus the left padding counted twice; for width 1080
			// and padding 40, trackWidth is 1000, leftX is 40 and rightX is 1040.
			trackWidth = intendedWidth - (getPaddingLeft() * 2);
			barHeight = DisplayUtil.dpToPx(context, 200);
			leftX = getPaddingLeft();
			rightX = intendedWidth - getPaddingLeft();
			// The bar is 200dp tall, converted to pixels, and centred vertically in the measured
			// height.
			barTop = (intendedHeight - barHeight) / 2;
			barBottom = barTop + barHeight;
			if (startProgress != 0) {
				// Places the handles on a range set before measuring; start 25 on a 1000-pixel
				// track moves leftX from 40 to 290.
				leftX += (int) ((startProgress * 1.0f / 100) * trackWidth);
			}
			if (endProgress != 100) {
				rightX = getPaddingLeft() + (int) ((endProgress * 1.0f / 100) * trackWidth);
			}
		}

		setMeasuredDimension(intendedWidth, intendedHeight);
	}

	/**
	 * Width is the spec size whatever the measure mode.
	 */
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

		// setRange marks the range as pending and asks for a redraw. Handle positions are rebuilt
		// here because trackWidth is known only after measuring.
		if (rangePending) {
			rangePending = false;
			paddingCache = getPaddingLeft();
			// Example: trackWidth 1000, padding 40, start 25 and end 100 give leftX 290 and rightX
			// 1040.
			leftX = ((int) ((trackWidth * (startProgress * 1.0f)) / 100)) + paddingCache;
			rightX = ((int) ((trackWidth * (endProgress * 1.0f)) / 100)) + paddingCache;

		}

		Paint paint = new Paint();
		paint.setColor(0x990e0f1a);
		paint.setAntiAlias(true);

		int roundCorner = 15;
		if (context != null) {
			roundCorner = DisplayUtil.dpToPx(context, 2);
		}

		// A dark translucent background covers the track, and the chosen window is then drawn over
		// it in translucent white, inset 30dp from the top and bottom of the bar.
		RectF selectedRect = new RectF(getPaddingLeft(), barTop, trackWidth + getPaddingRight(), barBottom);
		canvas.drawRoundRect(selectedRect, roundCorner / 2, roundCorner / 2, paint);
		selectedRect = new RectF(leftX, barTop + DisplayUtil.dpToPx(context, 30), rightX, barBottom - DisplayUtil.dpToPx(context, 30));
		paint.setColor(0x80ffffff);
		canvas.drawRoundRect(selectedRect, roundCorner / 2, roundCorner / 2, paint);

		if (leftBitmap != null && !leftBitmap.isRecycled()) {
			// Each handle bitmap is scaled into a box that extends roundCorner pixels to each side
			// of the handle position and spans the full bar height.
			Rect rect = new Rect(leftX - roundCorner, barTop, leftX + roundCorner, barBottom);
			canvas.drawBitmap(leftBitmap, null, rect, paint);
		} else {
			Log.e("Test", "DoubleSeekBar2 bitmap is null or is recycle");
		}
		if (rightBitmap != null && !rightBitmap.isRecycled()) {
			Rect rect = new Rect(rightX - roundCorner, barTop, rightX + roundCorner, barBottom);
			canvas.drawBitmap(rightBitmap, null, rect, paint);
		} else {
			Log.e("Test", "DoubleSeekBar2 bitmap is null or is recycle");
		}

		// Labels appear only while a touch is in progress and the duration is known; each label is
		// centred over its handle using half its measured text width.
		if (showLabels && videoDuration > 0 && touching) {// 绘制文字描述start/end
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
	 * Converts a percent of the video duration to zero-padded minutes and seconds. The duration is
	 * cut to whole seconds before scaling, so 125000 ms at 50 gives 125 times 50 over 100, which
	 * is 62.5, truncated to 62, or "01:02". Zero duration returns "00:00".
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
		if (minute < 10) {
			if (seconds < 10) {
				time = String.format("0%d:0%d", minute, seconds);

			} else {
				time = String.format("0%d:%d", minute, seconds);
			}
		} else {
			if (seconds < 10) {
				time = String.format("%d:0%d", minute, seconds);
			}
		}
		return time;
	}

	public void setOnSeekBarChangeListener(RangeChangeListener listener) {
		rangeListener = listener;
	}

	class RangeSeekListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The mode is chosen only while no window drag is active. Progress left of start moves
			// the start handle and progress right of end moves the end handle; progress inside the
			// window is classified further below.
			if (!dragging) {
				if (progress < startProgress) {
					movingStart = true;
				} else {
					if (progress > endProgress) {
						movingStart = false;
					} else {
						int videoLength = endProgress - startProgress;
						// The grab zone for sliding the whole window is the middle part, leaving
						// 20 percent of the window length, at least 5, near each handle. With
						// start 20 and end 80 the margin is 12, so progress 50 starts a drag,
						// while progress 30 is nearer the start and moves that handle.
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

							// On equal distances the end handle moves.
							if (leftDistance < rightDistance) {
								movingStart = true;
							} else {
								movingStart = false;
							}
						}
					}
				}
			}

			// A drag shifts both ends by the change in progress, clamped so the end stays at or
			// below 100 and the start at or above 0, which keeps the window length. For start 20,
			// end 80 and origin 50, progress 65 gives 35 to 95; progress 75 next would push the
			// end to 105, so the shift is cut to 5, giving 40 to 100.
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
				rangeListener.onRangeChanged(DoubleSeekBar2.this, startProgress, endProgress, false);
			}

			// Handle pixel positions follow the new percents using the padding cached when the
			// touch began.
			leftX = ((int) ((trackWidth * (startProgress * 1.0f)) / 100)) + paddingCache;
			rightX = ((int) ((trackWidth * (endProgress * 1.0f)) / 100)) + paddingCache;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Touching turns on the labels, and clearing dragging makes each new touch choose its
			// mode again.
			touching = true;
			dragging = false;
			paddingCache = getPaddingLeft();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Reports the final range with isMoveComplete true, then redraws so the labels
			// disappear now that touching is false.
			touching = false;
			dragging = false;
			if (rangeListener != null) {
				rangeListener.onRangeChanged(DoubleSeekBar2.this, startProgress, endProgress, true);
			}
			invalidate();
		}
	}

	public interface RangeChangeListener {
		void onRangeChanged(DoubleSeekBar2 view, int startProgress, int endProgress, boolean isMoveComplete);
	}
}
