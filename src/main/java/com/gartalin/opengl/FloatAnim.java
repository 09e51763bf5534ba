package com.gartalin.opengl;

/**
 * A float value that moves linearly from one value to another over an {@link Animation}.
 */
public class FloatAnim extends Animation {
    private float mFrom;
    private float mTo;

    void start(float from, float to, long now, long duration) {
        mFrom = from;
        mTo = to;
        start(now, duration);
    }

    float get(long now) {
        return mFrom + (mTo - mFrom) * progress(now);
    }
}
