// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

public final class DistanceSpan {
    private final Distance mDistance;

    public DistanceSpan(Distance distance) {
        mDistance = distance;
    }

    public Distance getDistance() { return mDistance; }
}
