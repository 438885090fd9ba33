// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

public final class SectionedItemList {
    private final ItemList mItemList;
    private final CarText mHeader;

    public SectionedItemList(ItemList itemList, CarText header) {
        mItemList = itemList;
        mHeader = header;
    }

    public ItemList getItemList() { return mItemList; }
    public CarText getHeader() { return mHeader; }
}
