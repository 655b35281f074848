package org.ixvoro.anim.interpolator;

import android.view.animation.Interpolator;

/**
 * Two quick pulses in one run, so the small sparkle twinkles faster than the big one.
 */
public class SmallAnimInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) Math.abs(Math.sin(2 * Math.PI * input));
    }
}
