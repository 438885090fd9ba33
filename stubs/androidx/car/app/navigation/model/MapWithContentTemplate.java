// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.navigation.model;

import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Template;

public final class MapWithContentTemplate implements Template {
    private final Template mContentTemplate;
    private final ActionStrip mActionStrip;
    private final MapController mMapController;

    public MapWithContentTemplate(Template contentTemplate, ActionStrip actionStrip, MapController mapController) {
        mContentTemplate = contentTemplate;
        mActionStrip = actionStrip;
        mMapController = mapController;
    }

    public Template getContentTemplate() { return mContentTemplate; }
    public ActionStrip getActionStrip() { return mActionStrip; }
    public MapController getMapController() { return mMapController; }
}
