package org.ixvoro.anim.interpolator;

import android.view.animation.Interpolator;

/**
 * One slow pulse: rises to the end value at mid time and falls back.
 */
public class BigAnimInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) Math.sin(Math.PI * input);
    }
}
