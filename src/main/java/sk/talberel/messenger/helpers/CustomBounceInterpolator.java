package sk.talberel.messenger.helpers;

import android.view.animation.Interpolator;

/**
 * A damped spring: overshoots and settles at 1. A smaller amplitude settles sooner, a higher
 * frequency wobbles more.
 */
public class CustomBounceInterpolator implements Interpolator {
    private final double amplitude;
    private final double frequency;

    public CustomBounceInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // Starts at 0 for any settings, since -1·e^0·cos 0 + 1 = 0. With amplitude 0.2 and
        // frequency 20, t = 1 gives 1 − e^−5·cos 20 ≈ 0.997. The amplitude must be above 0.
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
