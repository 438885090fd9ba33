// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarText;
import java.util.List;

/**
 * Takes the steps and their travel estimates as separate lists whose lengths may differ, whereas
 * the library's Builder adds each step together with its estimate.
 */
public final class Trip {
    private final List<Step> mSteps;
    private final List<TravelEstimate> mStepTravelEstimates;
    private final List<TravelEstimate> mDestinationTravelEstimates;
    private final CarText mCurrentRoad;
    private final boolean mLoading;

    public Trip(List<Step> steps, List<TravelEstimate> stepTravelEstimates, List<TravelEstimate> destinationTravelEstimates, CarText currentRoad, boolean loading) {
        mSteps = steps;
        mStepTravelEstimates = stepTravelEstimates;
        mDestinationTravelEstimates = destinationTravelEstimates;
        mCurrentRoad = currentRoad;
        mLoading = loading;
    }

    public List<Step> getSteps() { return mSteps; }
    public List<TravelEstimate> getStepTravelEstimates() { return mStepTravelEstimates; }
    public List<TravelEstimate> getDestinationTravelEstimates() { return mDestinationTravelEstimates; }
    public CarText getCurrentRoad() { return mCurrentRoad; }
    public boolean isLoading() { return mLoading; }
}
