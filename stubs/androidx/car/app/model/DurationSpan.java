// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

public final class DurationSpan {
    private final long mDurationSeconds;

    public DurationSpan(long durationSeconds) {
        mDurationSeconds = durationSeconds;
    }

    public long getDurationSeconds() { return mDurationSeconds; }
}
