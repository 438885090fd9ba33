// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarColor;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;

/**
 * Stores any remaining time, negatives included, whereas the library's Builder throws
 * IllegalArgumentException for a negative time other than REMAINING_TIME_UNKNOWN.
 */
public final class TravelEstimate {
    private final Distance mRemainingDistance;
    private final long mRemainingTimeSeconds;
    private final DateTimeWithZone mArrivalTimeAtDestination;
    private final CarColor mRemainingTimeColor;

    public TravelEstimate(Distance remainingDistance, long remainingTimeSeconds, DateTimeWithZone arrivalTimeAtDestination, CarColor remainingTimeColor) {
        mRemainingDistance = remainingDistance;
        mRemainingTimeSeconds = remainingTimeSeconds;
        mArrivalTimeAtDestination = arrivalTimeAtDestination;
        mRemainingTimeColor = remainingTimeColor;
    }

    public Distance getRemainingDistance() { return mRemainingDistance; }
    public long getRemainingTimeSeconds() { return mRemainingTimeSeconds; }
    public DateTimeWithZone getArrivalTimeAtDestination() { return mArrivalTimeAtDestination; }
    public CarColor getRemainingTimeColor() { return mRemainingTimeColor; }
}
