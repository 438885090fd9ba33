// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

public final class DateTimeWithZone {
    private final long mTimeSinceEpochMillis;
    private final int mZoneOffsetSeconds;

    public DateTimeWithZone(long timeSinceEpochMillis, int zoneOffsetSeconds) {
        mTimeSinceEpochMillis = timeSinceEpochMillis;
        mZoneOffsetSeconds = zoneOffsetSeconds;
    }

    public long getTimeSinceEpochMillis() { return mTimeSinceEpochMillis; }
    public int getZoneOffsetSeconds() { return mZoneOffsetSeconds; }
}
