// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

public final class Distance {
    private final double mDisplayDistance;
    private final int mDisplayUnit;

    public Distance(double displayDistance, int displayUnit) {
        mDisplayDistance = displayDistance;
        mDisplayUnit = displayUnit;
    }

    public double getDisplayDistance() { return mDisplayDistance; }
    public int getDisplayUnit() { return mDisplayUnit; }
}
