// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.navigation.model;

import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.Template;

/**
 * Accepts any object as navigation info and needs no action strip, whereas the library types that
 * field NavigationInfo and its Builder throws IllegalStateException when no action strip is set.
 */
public final class NavigationTemplate implements Template {
    private final Object mNavigationInfo;
    private final TravelEstimate mDestinationTravelEstimate;
    private final ActionStrip mActionStrip;
    private final ActionStrip mMapActionStrip;
    private final CarColor mBackgroundColor;

    public NavigationTemplate(Object navigationInfo, TravelEstimate destinationTravelEstimate, ActionStrip actionStrip, ActionStrip mapActionStrip, CarColor backgroundColor) {
        mNavigationInfo = navigationInfo;
        mDestinationTravelEstimate = destinationTravelEstimate;
        mActionStrip = actionStrip;
        mMapActionStrip = mapActionStrip;
        mBackgroundColor = backgroundColor;
    }

    public Object getNavigationInfo() { return mNavigationInfo; }
    public TravelEstimate getDestinationTravelEstimate() { return mDestinationTravelEstimate; }
    public ActionStrip getActionStrip() { return mActionStrip; }
    public ActionStrip getMapActionStrip() { return mMapActionStrip; }
    public CarColor getBackgroundColor() { return mBackgroundColor; }
}
