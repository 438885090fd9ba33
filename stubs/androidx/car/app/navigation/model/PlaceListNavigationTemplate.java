// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.navigation.model;

import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarText;
import androidx.car.app.model.Header;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Template;

/**
 * Builds without checks, whereas the library's Builder throws IllegalStateException when the
 * template is loading yet has an item list, or is not loading and has none.
 */
public final class PlaceListNavigationTemplate implements Template {
    private final Header mHeader;
    private final CarText mTitle;
    private final Action mHeaderAction;
    private final ItemList mItemList;
    private final ActionStrip mActionStrip;
    private final ActionStrip mMapActionStrip;
    private final boolean mLoading;

    public PlaceListNavigationTemplate(Header header, CarText title, Action headerAction, ItemList itemList, ActionStrip actionStrip, ActionStrip mapActionStrip, boolean loading) {
        mHeader = header;
        mTitle = title;
        mHeaderAction = headerAction;
        mItemList = itemList;
        mActionStrip = actionStrip;
        mMapActionStrip = mapActionStrip;
        mLoading = loading;
    }

    public Header getHeader() { return mHeader; }
    public CarText getTitle() { return mTitle; }
    public Action getHeaderAction() { return mHeaderAction; }
    public ItemList getItemList() { return mItemList; }
    public ActionStrip getActionStrip() { return mActionStrip; }
    public ActionStrip getMapActionStrip() { return mMapActionStrip; }
    public boolean isLoading() { return mLoading; }
}
