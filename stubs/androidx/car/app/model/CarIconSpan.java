// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

public final class CarIconSpan {
    private final CarIcon mIcon;

    public CarIconSpan(CarIcon icon) {
        mIcon = icon;
    }

    public CarIcon getIcon() { return mIcon; }
}
