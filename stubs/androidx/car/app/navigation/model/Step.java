// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarText;

public final class Step {
    private final CarText mCue;
    private final Maneuver mManeuver;
    private final CarText mRoad;

    public Step(CarText cue, Maneuver maneuver, CarText road) {
        mCue = cue;
        mManeuver = maneuver;
        mRoad = road;
    }

    public CarText getCue() { return mCue; }
    public Maneuver getManeuver() { return mManeuver; }
    public CarText getRoad() { return mRoad; }
}
