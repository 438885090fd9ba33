// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.navigation.model;

import androidx.car.app.model.Distance;

public final class RoutingInfo {
    private final Step mCurrentStep;
    private final Distance mCurrentDistance;
    private final boolean mLoading;

    public RoutingInfo(Step currentStep, Distance currentDistance, boolean loading) {
        mCurrentStep = currentStep;
        mCurrentDistance = currentDistance;
        mLoading = loading;
    }

    public Step getCurrentStep() { return mCurrentStep; }
    public Distance getCurrentDistance() { return mCurrentDistance; }
    public boolean isLoading() { return mLoading; }
}
