// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not on Maven Central): only the members the app calls.
package com.github.mikephil.charting.animation;

public class Easing {
    public interface EasingFunction { float getInterpolation(float input); }

    public static final EasingFunction EaseInSine = t -> 1f - (float) Math.cos(t * Math.PI / 2);
}
