// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.navigation.model;

import androidx.car.app.model.ActionStrip;

public final class MapController {
    private final ActionStrip mMapActionStrip;

    public MapController(ActionStrip mapActionStrip) {
        mMapActionStrip = mapActionStrip;
    }

    public ActionStrip getMapActionStrip() { return mMapActionStrip; }
}
