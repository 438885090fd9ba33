// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

public final class GridItem {
    private final CarText mTitle;
    private final CarText mText;
    private final CarIcon mImage;
    private final boolean mLoading;
    private final OnClickDelegate mOnClickDelegate;

    public GridItem(CarText title, CarText text, CarIcon image, boolean loading, OnClickDelegate onClickDelegate) {
        mTitle = title;
        mText = text;
        mImage = image;
        mLoading = loading;
        mOnClickDelegate = onClickDelegate;
    }

    public CarText getTitle() { return mTitle; }
    public CarText getText() { return mText; }
    public CarIcon getImage() { return mImage; }
    public boolean isLoading() { return mLoading; }
    public OnClickDelegate getOnClickDelegate() { return mOnClickDelegate; }
}
