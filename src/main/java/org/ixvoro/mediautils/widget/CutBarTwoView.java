/*
 * Hosts a two-thumb range bar and keeps three time labels and an optional listener in step with
 * it, in milliseconds. The constructor stores the initial steps and calls initView, which loads
 * both thumb images, hands them to the bar and routes every bar change into updateRange.
 * updateRange is the one place that turns steps into times, rewrites the labels and notifies the
 * listener, so the labels and the reported times come from the same steps. release() recycles the
 * thumb bitmaps that were handed to the bar, so it belongs at the end of the view's use.
 */
package org.ixvoro.mediautils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

/**
 * Same range bar as CutBarView, with its own layout and thumb images, plus release() for the
 * bitmaps. Thumb values are steps out of 100 of duration, in ms.
 */
public class CutBarTwoView extends RelativeLayout {

    DoubleSeekBarTwo seekBar;

    /**
     * Null until setOnCutClickListener runs after construction, so the updateRange call made
     * inside the constructor reaches no listener.
     */
    private CutListener cutListener;

    private Context context;
    private int minTime;
    private int startPosition;
    private int maxTime;
    private int endPosition;

    /**
     * Last steps seen by updateRange; rightPercent is compared before and after an update to tell
     * which thumb moved.
     */
    private int leftPercent;
    private int rightPercent;

    private int duration;
    private int height;

    private TextView leftTimeText;
    private TextView centerTimeText;
    private TextView rightTimeText;

    private Bitmap leftBitmap;
    private Bitmap rightBitmap;

    /**
     * Starts true, so each user drag hides the side labels again until setTimeViewVisible(true);
     * range changes not made by the user leave them shown.
     */
    private boolean timeViewHidden = true;

    public interface CutListener {
        /**
         * time is the moved thumb's time, startTime and endTime are the range ends in ms, and
         * startSteps and endSteps are the raw thumb steps.
         */
        void onCutRangeChanged(int time, int startTime, int endTime, int startSteps, int endSteps);
    }

    public CutBarTwoView(Context context, int minTime, int startPosition, int maxTime, int endPosition, int duration, int height) {
        super(context);
        this.context = context;
        this.minTime = minTime;
        this.startPosition = startPosition;
        this.maxTime = maxTime;
        this.endPosition = endPosition;
        this.duration = duration;
        this.height = height;

        // Seeding rightPercent with endPosition makes the first updateRange see the right step as
        // unchanged.
        leftPercent = this.startPosition;
        rightPercent = this.endPosition;

        initView(context);
    }

    public void setTimeViewVisible(boolean visible) {
        timeViewHidden = !visible;
        if(timeViewHidden) {
            leftTimeText.setVisibility(INVISIBLE);
            rightTimeText.setVisibility(INVISIBLE);
        } else {
            leftTimeText.setVisibility(VISIBLE);
            rightTimeText.setVisibility(VISIBLE);
        }
    }

    public void setOnCutClickListener(CutListener listener) {
        this.cutListener = listener;
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_bar_cut_two, this, true);

        seekBar = (DoubleSeekBarTwo) findViewById(R.id.seekbar);
        // The bar gets its steps before the change listener is registered, so this call cannot
        // reach updateRange.
        seekBar.setRange(startPosition, endPosition);

        // initView runs once, from the constructor, so both fields are still null here and each
        // image is decoded.
        if (leftBitmap == null || leftBitmap.isRecycled()) {
            leftBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.image_left_right);
        }
        if (rightBitmap == null || rightBitmap.isRecycled()) {
            rightBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.image_left_right_two);
        }

        seekBar.setBitmaps(leftBitmap, rightBitmap);

        seekBar.setOnSeekBarChangeListener(new DoubleSeekBarTwo.RangeChangeListener() {
            @Override
            public void onRangeChanged(DoubleSeekBarTwo seekBar, int left, int right, boolean isFromUser) {
                updateRange(left, right);
                // updateRange has just made the labels visible; a user drag hides them again while
                // times are set to be hidden.
                if(isFromUser && timeViewHidden) {
                    leftTimeText.setVisibility(INVISIBLE);
                    rightTimeText.setVisibility(INVISIBLE);
                }
            }
        });

        leftTimeText = (TextView) findViewById(R.id.leftTimerDesc);
        rightTimeText = (TextView) findViewById(R.id.rightTimerDesc);
        centerTimeText = (TextView) findViewById(R.id.centerTimerDesc);
        // The updateRange call at the end of this method writes the center label again from the
        // thumb steps.
        centerTimeText.setText(formatTime(maxTime - minTime, true));

        // Runs last because updateRange writes to the three labels looked up just above.
        updateRange(startPosition, endPosition);
    }

    /**
     * Reports the time of the thumb that moved: the right one, unless the right step is unchanged.
     * Example: duration 60000 and the left thumb moved to step 10 gives 6000.
     */
    private void updateRange(int left, int right) {
        // Read before rightPercent is overwritten so the moved thumb can still be found.
        int lastRightPercent = rightPercent;
        leftPercent = left;
        leftTimeText.setVisibility(VISIBLE);
        // Step over 100 times duration, truncated toward zero: step 33 of 10000 gives 3300.
        leftTimeText.setText(formatTime((int) (((float) left / 100.0f) * duration), false));

        rightPercent = right;
        rightTimeText.setVisibility(VISIBLE);
        rightTimeText.setText(formatTime((int) (((float) right / 100.0f) * duration), false));

        // Span from the updated fields: steps 10 and 75 of 60000 give 39000, shown as 00:39.0.
        centerTimeText.setText(formatTime((int) ((float) (rightPercent - leftPercent) / 100.0f * duration), true));

        if (cutListener != null) {
            int time = (int) (((float) right / 100.0f) * duration);
            // When neither step changes, the left time is the one reported.
            if (lastRightPercent == rightPercent) {
                time = (int) (((float) left / 100.0f) * duration);
            }
            cutListener.onCutRangeChanged(time, (int) (((float) leftPercent / 100.0f) * duration),
                    (int) (((float) rightPercent / 100.0f) * duration), leftPercent, rightPercent);
        }
    }

    /**
     * Gives mm:ss.t for positive times and a bare 00:00 for zero or negative ones, whatever
     * needPostfix says; minutes above 99 print all their digits. Example: 125500 gives 125 s, 2
     * min, tenth 5, then 5 s, so 02:05.5.
     */
    public String formatTime(int time, boolean needPostfix) {
        String timeStr = "";

        if (time <= 0) {

            timeStr += "00:00";
            if (needPostfix) {
                timeStr = "" + timeStr;
                return timeStr;
            }
        } else {

            int seconds = (int) Math
                    .floor(((float) time / 1000.0f));

            int mins = (int) Math.floor(((float) seconds / 60.0f));

            // tenths of a second, taken from the total seconds
            int mill = (int) Math
                    .floor(((float) (time - seconds * 1000) * 1.0f / 100.0f));

            seconds -= mins * 60;

            if (mins >= 10) {
                timeStr += mins;
            } else {
                timeStr += ("0" + mins);
            }
            if (seconds >= 10) {
                timeStr += ":" + seconds;
            } else {
                timeStr += ":0" + seconds;
            }

            // mill is a single digit here because the remainder below 1000 ms is divided by 100.
            timeStr += "." + (mill >= 10 ? 0 : mill);
        }
        return timeStr;
    }

    /**
     * Clears the bar's bitmaps first, then recycles each thumb bitmap not yet recycled and nulls
     * the field, so a second call only clears the bar again.
     */
    public void release() {
        if(seekBar != null) {
            seekBar.clearBitmaps();
        }

        if (leftBitmap != null) {
            if (!leftBitmap.isRecycled()) {
                leftBitmap.recycle();
            }
            leftBitmap = null;
        }

        if (rightBitmap != null) {
            if (!rightBitmap.isRecycled()) {
                rightBitmap.recycle();
            }
            rightBitmap = null;
        }
    }
}
