// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

public final class SearchTemplate implements Template {
    private final Action mHeaderAction;
    private final String mSearchHint;
    private final String mInitialSearchText;
    private final ItemList mItemList;
    private final boolean mShowKeyboardByDefault;
    private final SearchCallbackDelegate mSearchCallbackDelegate;
    private final ActionStrip mActionStrip;
    private final boolean mLoading;

    /**
     * Takes any mix of fields; the library's SearchTemplate.Builder needs a search callback, and
     * its build() throws when loading and an item list are both set.
     */
    public SearchTemplate(Action headerAction, String searchHint, String initialSearchText, ItemList itemList, boolean showKeyboardByDefault, SearchCallbackDelegate searchCallbackDelegate, ActionStrip actionStrip, boolean loading) {
        mHeaderAction = headerAction;
        mSearchHint = searchHint;
        mInitialSearchText = initialSearchText;
        mItemList = itemList;
        mShowKeyboardByDefault = showKeyboardByDefault;
        mSearchCallbackDelegate = searchCallbackDelegate;
        mActionStrip = actionStrip;
        mLoading = loading;
    }

    public Action getHeaderAction() { return mHeaderAction; }
    public String getSearchHint() { return mSearchHint; }
    public String getInitialSearchText() { return mInitialSearchText; }
    public ItemList getItemList() { return mItemList; }
    public boolean isShowKeyboardByDefault() { return mShowKeyboardByDefault; }
    public SearchCallbackDelegate getSearchCallbackDelegate() { return mSearchCallbackDelegate; }
    public ActionStrip getActionStrip() { return mActionStrip; }
    public boolean isLoading() { return mLoading; }
}
