// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.navigation.model;

import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Header;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Pane;
import androidx.car.app.model.Template;

/**
 * Holds whatever its public constructor is given, nulls included, with no checks, whereas the
 * library's MapTemplate is made only through its Builder.
 */
public final class MapTemplate implements Template {
    private final Header mHeader;
    private final ItemList mItemList;
    private final Pane mPane;
    private final ActionStrip mActionStrip;
    private final MapController mMapController;

    public MapTemplate(Header header, ItemList itemList, Pane pane, ActionStrip actionStrip, MapController mapController) {
        mHeader = header;
        mItemList = itemList;
        mPane = pane;
        mActionStrip = actionStrip;
        mMapController = mapController;
    }

    public Header getHeader() { return mHeader; }
    public ItemList getItemList() { return mItemList; }
    public Pane getPane() { return mPane; }
    public ActionStrip getActionStrip() { return mActionStrip; }
    public MapController getMapController() { return mMapController; }
}
