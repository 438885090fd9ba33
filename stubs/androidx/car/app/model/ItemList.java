// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

import java.util.List;

public final class ItemList {
    private final List<Object> mItems;
    private final int mSelectedIndex;
    private final OnSelectedDelegate mOnSelectedDelegate;
    private final CarText mNoItemsMessage;

    public ItemList(List<Object> items, int selectedIndex, OnSelectedDelegate onSelectedDelegate, CarText noItemsMessage) {
        mItems = items;
        mSelectedIndex = selectedIndex;
        mOnSelectedDelegate = onSelectedDelegate;
        mNoItemsMessage = noItemsMessage;
    }

    public List<Object> getItems() { return mItems; }
    public int getSelectedIndex() { return mSelectedIndex; }
    public OnSelectedDelegate getOnSelectedDelegate() { return mOnSelectedDelegate; }
    public CarText getNoItemsMessage() { return mNoItemsMessage; }
}
