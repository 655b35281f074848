/*
 * Shows a five-star rating dialog. Tapping star n sets the stars above n to the unchecked image,
 * then replays a fade-and-pop animation over stars 1 to n. One to four stars show the feedback
 * button and five stars show the rate button. Feedback opens a mail draft through FeedbackMailer,
 * and rate opens the store through AppRater. Both record a flag under the "slideshow_rate" group
 * and dismiss the dialog. The close button, the feedback path and cancellation update counters
 * through SlideshowRateUtil. The context is cast to Activity for both helpers, and any exception
 * from that is caught.
 */
package org.ixvoro.rate;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import org.aurona.librate.R;
import org.ixvoro.sys.util.DisplayUtil;
import org.ixvoro.sys.util.PathUtils;
import org.ixvoro.useless.ILibRate;

public class RateDialog extends AppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener,ILibRate {

    private Context context = null;

    /**
     * The constructor is protected, so it is reachable from this package (as
     * SlideshowRateUtil.showRateDialog does) or from a subclass. The stored context is used for
     * inflation, strings and the Activity casts.
     */
    protected RateDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.context = context;
    }

    private View rateView;
    private View feedbackView;
    private ImageView star1, star2, star3, star4, star5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    public void initViews() {
        // The view is inflated with no parent. Its size comes from the window attributes set
        // below, not from a container.
        View view = View.inflate(context, R.layout.layout_rate_dialog, null);

        ImageView closeIv = (ImageView) view.findViewById(R.id.iv_rate_close);
        closeIv.setOnClickListener(this);

        star1 = (ImageView) view.findViewById(R.id.iv_star_1);
        star1.setOnClickListener(this);

        star2 = (ImageView) view.findViewById(R.id.iv_star_2);
        star2.setOnClickListener(this);

        star3 = (ImageView) view.findViewById(R.id.iv_star_3);
        star3.setOnClickListener(this);

        star4 = (ImageView) view.findViewById(R.id.iv_star_4);
        star4.setOnClickListener(this);

        star5 = (ImageView) view.findViewById(R.id.iv_star_5);
        star5.setOnClickListener(this);

        // These two action buttons share one slot: each star tap makes one of them visible and
        // hides the other.
        rateView = view.findViewById(R.id.iy_rate);
        feedbackView = view.findViewById(R.id.iy_feedback);
        feedbackView.setOnClickListener(this);
        rateView.setOnClickListener(this);
        setContentView(view);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);//设置dialog在屏幕中的位置
        // The window is fixed at 280 by 320 dp, converted to pixels, and written back through
        // setAttributes so the change takes effect.
        params.width = DisplayUtil.dpToPx(context.getApplicationContext(), 280f);
        params.height = DisplayUtil.dpToPx(context.getApplicationContext(), 320f);
        window.setAttributes(params);
        // Back key and outside taps cancel the dialog and reach onCancel. The close button calls
        // dismiss, which does not fire the cancel listener, so it leaves the rate count alone.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
    }

    @Override
    public void onClick(View v) {
        // Close counts as a dismissal. The current enter count is saved as the last feedback count
        // only when it is above zero, and getEnterCount returns zero when nothing readable is
        // stored.
        if (v.getId() == R.id.iv_rate_close) {
            dismiss();
            SlideshowRateUtil.incrementCloseCount(context);
            int enterCount = SlideshowRateUtil.getEnterCount(context);
            if (enterCount > 0) {
                SlideshowRateUtil.saveLastFeedbackCount(context, enterCount);
            }
        } else if (v.getId() == R.id.iv_star_1) {
            // Only stars above the chosen one are unchecked here. Stars up to the choice are set
            // to checked by the delayed animation tasks.
            star2.setImageResource(R.drawable.rate_dialog_star_unchecked);
            star3.setImageResource(R.drawable.rate_dialog_star_unchecked);
            star4.setImageResource(R.drawable.rate_dialog_star_unchecked);
            star5.setImageResource(R.drawable.rate_dialog_star_unchecked);
            feedbackView.setVisibility(View.VISIBLE);
            rateView.setVisibility(View.GONE);
            animateStars(1);
        } else if (v.getId() == R.id.iv_star_2) {
            star3.setImageResource(R.drawable.rate_dialog_star_unchecked);
            star4.setImageResource(R.drawable.rate_dialog_star_unchecked);
            star5.setImageResource(R.drawable.rate_dialog_star_unchecked);
            feedbackView.setVisibility(View.VISIBLE);
            rateView.setVisibility(View.GONE);
            animateStars(2);
        } else if (v.getId() == R.id.iv_star_3) {
            star4.setImageResource(R.drawable.rate_dialog_star_unchecked);
            star5.setImageResource(R.drawable.rate_dialog_star_unchecked);
            feedbackView.setVisibility(View.VISIBLE);
            rateView.setVisibility(View.GONE);
            animateStars(3);
        } else if (v.getId() == R.id.iv_star_4) {
            star5.setImageResource(R.drawable.rate_dialog_star_unchecked);
            feedbackView.setVisibility(View.VISIBLE);
            rateView.setVisibility(View.GONE);
            animateStars(4);
        } else if (v.getId() == R.id.iv_star_5) {
            // Only a full five-star choice shows the rate button; any lower choice shows feedback.
            feedbackView.setVisibility(View.GONE);
            rateView.setVisibility(View.VISIBLE);
            animateStars(5);
        } else if (v.getId() == R.id.iy_feedback) {
            openFeedback();
        } else if (v.getId() == R.id.iy_rate) {
            try {
                // A context that is not an Activity makes this cast throw, and the catch logs it.
                // The finally block still marks the rate flag and dismisses, so the dialog closes
                // even when the store did not open.
                AppRater appRater = new AppRater((Activity) context);
                appRater.setMessage(context.getString(R.string.rate_msg));
                appRater.setOkText(context.getString(R.string.rate_ok));
                appRater.setDismissText(context.getString(R.string.rate_dismiss));
                appRater.setTitle(context.getString(R.string.rate_title));
                appRater.openStore();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                PathUtils.setValue(context, "slideshow_rate", "slideshow_rate_rate", "true");
                dismiss();
            }
        }
    }

    /**
     * The finally block runs whether or not the mail app opened. It sets the feedback flag, saves
     * a positive enter count as the last feedback count, adds one to the close count and
     * dismisses.
     */
    private void openFeedback() {
        try {
            FeedbackMailer feedbackMailer = new FeedbackMailer((Activity) context);
            feedbackMailer.setAppName(context.getString(R.string.app_name));
            feedbackMailer.sendFeedback();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PathUtils.setValue(context, "slideshow_rate", "slideshow_rate_feedback", "true");
            int enterCount = SlideshowRateUtil.getEnterCount(context);
            if (enterCount > 0) {
                SlideshowRateUtil.saveLastFeedbackCount(context, enterCount);
            }
            SlideshowRateUtil.incrementCloseCount(context);
            dismiss();
        }
    }

    /**
     * A Handler built with no arguments posts to the looper of the thread that creates the dialog,
     * so the star tasks run on that thread.
     */
    private Handler handler = new Handler();
    // 星星动画的时间单位（毫秒）
    private static final long DURATION_STAR = 62;

    /**
     * Worked timeline for checkCount 3: stars 1 to 3 fade over 186 ms. Star 1 then pops at 186 ms,
     * star 2 at 248 ms and star 3 at 310 ms, each pop lasting 248 ms. Any value other than 1 to 4
     * takes the five-star branch.
     */
    private void animateStars(int checkCount) {
        // Tasks of an earlier tap would check stars above this choice.
        handler.removeCallbacksAndMessages(null);
        if (checkCount == 1) {
            long duration = DURATION_STAR * 3;
            fadeStars(duration, star1);
            handler.postDelayed(animateStar1Task, duration);
        } else if (checkCount == 2) {
            fadeStars(DURATION_STAR * 3, star1, star2);
            handler.postDelayed(animateStar1Task, DURATION_STAR * 3);
            handler.postDelayed(animateStar2Task, DURATION_STAR * 4);
        } else if (checkCount == 3) {
            fadeStars(DURATION_STAR * 3, star1, star2, star3);
            handler.postDelayed(animateStar1Task, DURATION_STAR * 3);
            handler.postDelayed(animateStar2Task, DURATION_STAR * 4);
            handler.postDelayed(animateStar3Task, DURATION_STAR * 5);
        } else if (checkCount == 4) {
            fadeStars(DURATION_STAR * 3, star1, star2, star3, star4);
            handler.postDelayed(animateStar1Task, DURATION_STAR * 3);
            handler.postDelayed(animateStar2Task, DURATION_STAR * 4);
            handler.postDelayed(animateStar3Task, DURATION_STAR * 5);
            handler.postDelayed(animateStar4Task, DURATION_STAR * 6);
        } else {
            fadeStars(DURATION_STAR * 3, star1, star2, star3, star4, star5);
            handler.postDelayed(animateStar1Task, DURATION_STAR * 3);
            handler.postDelayed(animateStar2Task, DURATION_STAR * 4);
            handler.postDelayed(animateStar3Task, DURATION_STAR * 5);
            handler.postDelayed(animateStar4Task, DURATION_STAR * 6);
            handler.postDelayed(animateStar5Task, DURATION_STAR * 7);
        }
    }

    private void animateStar(ImageView star, long duration) {
        // Both axes scale from 0.9 up to 1.2 and settle at 1, giving a pop.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(star, "scaleX", 0.9f, 1.2f, 1f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(star, "scaleY", 0.9f, 1.2f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorX, animatorY);
        set.setDuration(duration);
        set.start();
        // The checked image and full alpha are set at once, so a star that fadeStars left
        // transparent is visible again while it pops.
        star.setImageResource(R.drawable.rate_dialog_star_checked);
        star.setAlpha(1f);
    }

    /**
     * Star 1 fades out and back in within the duration. The other stars fade to transparent and
     * stay that way until their pop task restores alpha. A null or empty array does nothing.
     */
    private void fadeStars(long duration, ImageView... starArray) {
        if (starArray == null || starArray.length == 0) {
            return;
        }

        for (ImageView star : starArray) {
            if (star == star1) {
                ObjectAnimator.ofFloat(star, "alpha", 1f, 0f, 1f).setDuration(duration).start();
            } else {
                ObjectAnimator.ofFloat(star, "alpha", 1f, 0f).setDuration(duration).start();
            }
        }
    }

    /**
     * The tasks are kept in fields so that removeCallbacksAndMessages can cancel the pending ones
     * and a later tap can post the same objects again.
     */
    private Runnable animateStar1Task = new Runnable() {
        @Override
        public void run() {
            animateStar(star1, DURATION_STAR * 4);
        }
    };

    private Runnable animateStar2Task = new Runnable() {
        @Override
        public void run() {
            animateStar(star2, DURATION_STAR * 4);
        }
    };

    private Runnable animateStar3Task = new Runnable() {
        @Override
        public void run() {
            animateStar(star3, DURATION_STAR * 4);
        }
    };

    private Runnable animateStar4Task = new Runnable() {
        @Override
        public void run() {
            animateStar(star4, DURATION_STAR * 4);
        }
    };

    private Runnable animateStar5Task = new Runnable() {
        @Override
        public void run() {
            animateStar(star5, DURATION_STAR * 4);
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling writes zero to the stored rate count.
        SlideshowRateUtil.resetRateCount(getContext());
    }

    @Override
    public void ilra() {

    }

    @Override
    public void ilrb() {

    }

    @Override
    public void ilrc() {

    }
}
