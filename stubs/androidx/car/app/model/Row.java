// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

import java.util.List;

public final class Row {
    private final CarText mTitle;
    private final List<CarText> mTexts;
    private final CarIcon mImage;
    private final Toggle mToggle;
    private final boolean mBrowsable;
    private final boolean mEnabled;
    private final int mNumericDecoration;
    private final OnClickDelegate mOnClickDelegate;

    /**
     * Takes every field unchecked; the library's Row.Builder build() throws when the title is
     * missing or a browsable row has no click listener.
     */
    public Row(CarText title, List<CarText> texts, CarIcon image, Toggle toggle, boolean browsable, boolean enabled, int numericDecoration, OnClickDelegate onClickDelegate) {
        mTitle = title;
        mTexts = texts;
        mImage = image;
        mToggle = toggle;
        mBrowsable = browsable;
        mEnabled = enabled;
        mNumericDecoration = numericDecoration;
        mOnClickDelegate = onClickDelegate;
    }

    public CarText getTitle() { return mTitle; }
    public List<CarText> getTexts() { return mTexts; }
    public CarIcon getImage() { return mImage; }
    public Toggle getToggle() { return mToggle; }
    public boolean isBrowsable() { return mBrowsable; }
    public boolean isEnabled() { return mEnabled; }
    public int getNumericDecoration() { return mNumericDecoration; }
    public OnClickDelegate getOnClickDelegate() { return mOnClickDelegate; }
}
