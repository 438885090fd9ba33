// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

public final class GridTemplate implements Template {
    private final Header mHeader;
    private final CarText mTitle;
    private final Action mHeaderAction;
    private final ItemList mSingleList;
    private final ActionStrip mActionStrip;
    private final boolean mLoading;

    /**
     * Takes any mix of fields; the library's GridTemplate.Builder throws unless exactly one of
     * loading and a list is set.
     */
    public GridTemplate(Header header, CarText title, Action headerAction, ItemList singleList, ActionStrip actionStrip, boolean loading) {
        mHeader = header;
        mTitle = title;
        mHeaderAction = headerAction;
        mSingleList = singleList;
        mActionStrip = actionStrip;
        mLoading = loading;
    }

    public Header getHeader() { return mHeader; }
    public CarText getTitle() { return mTitle; }
    public Action getHeaderAction() { return mHeaderAction; }
    public ItemList getSingleList() { return mSingleList; }
    public ActionStrip getActionStrip() { return mActionStrip; }
    public boolean isLoading() { return mLoading; }
}
