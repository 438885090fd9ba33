// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarIcon;

public final class Maneuver {
    private final int mType;
    private final int mRoundaboutExitNumber;
    private final CarIcon mIcon;

    public Maneuver(int type, int roundaboutExitNumber, CarIcon icon) {
        mType = type;
        mRoundaboutExitNumber = roundaboutExitNumber;
        mIcon = icon;
    }

    public int getType() { return mType; }
    public int getRoundaboutExitNumber() { return mRoundaboutExitNumber; }
    public CarIcon getIcon() { return mIcon; }
}
