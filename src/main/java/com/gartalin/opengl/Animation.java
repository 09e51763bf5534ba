package com.gartalin.opengl;

/**
 * Time base of an animation: progress runs from 0 to 1 over a duration from its start time.
 * Times are SystemClock.uptimeMillis() values.
 */
public class Animation {
    private long mStartTime = -1;
    private long mDuration;

    void start(long now, long duration) {
        mStartTime = now;
        mDuration = duration;
    }

    /** 0 before the start, 1 once the duration has passed. */
    float progress(long now) {
        if (mStartTime < 0) return 0f;
        if (mDuration <= 0 || now >= mStartTime + mDuration) return 1f;
        return Math.max(0f, (now - mStartTime) / (float) mDuration);
    }

    boolean isFinished(long now) {
        return progress(now) >= 1f;
    }
}
