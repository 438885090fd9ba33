// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

import java.util.List;

public final class ListTemplate implements Template {
    private final Header mHeader;
    private final CarText mTitle;
    private final Action mHeaderAction;
    private final ItemList mSingleList;
    private final List<SectionedItemList> mSectionedLists;
    private final ActionStrip mActionStrip;
    private final boolean mLoading;

    /**
     * Keeps any mix of fields; the library's builder throws unless exactly one of loading and
     * lists is set, and never holds both kinds of list.
     */
    public ListTemplate(Header header, CarText title, Action headerAction, ItemList singleList, List<SectionedItemList> sectionedLists, ActionStrip actionStrip, boolean loading) {
        mHeader = header;
        mTitle = title;
        mHeaderAction = headerAction;
        mSingleList = singleList;
        mSectionedLists = sectionedLists;
        mActionStrip = actionStrip;
        mLoading = loading;
    }

    public Header getHeader() { return mHeader; }
    public CarText getTitle() { return mTitle; }
    public Action getHeaderAction() { return mHeaderAction; }
    public ItemList getSingleList() { return mSingleList; }
    public List<SectionedItemList> getSectionedLists() { return mSectionedLists; }
    public ActionStrip getActionStrip() { return mActionStrip; }
    public boolean isLoading() { return mLoading; }
}
