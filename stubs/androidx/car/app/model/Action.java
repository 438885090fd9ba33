// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

public final class Action {
    public static final int TYPE_CUSTOM = 1;
    public static final int TYPE_APP_ICON = 0x10002;
    public static final int TYPE_BACK = 0x10003;
    public static final int FLAG_PRIMARY = 1;

    private final CarText mTitle;
    private final CarIcon mIcon;
    private final int mType;
    private final int mFlags;
    private final boolean mEnabled;
    private final CarColor mBackgroundColor;
    private final OnClickDelegate mOnClickDelegate;

    /**
     * Keeps every field as given; the library builds actions through Action.Builder, whose build()
     * throws for a custom action with neither title nor icon.
     */
    public Action(CarText title, CarIcon icon, int type, int flags, boolean enabled, CarColor backgroundColor, OnClickDelegate onClickDelegate) {
        mTitle = title;
        mIcon = icon;
        mType = type;
        mFlags = flags;
        mEnabled = enabled;
        mBackgroundColor = backgroundColor;
        mOnClickDelegate = onClickDelegate;
    }

    public CarText getTitle() { return mTitle; }
    public CarIcon getIcon() { return mIcon; }
    public int getType() { return mType; }
    public int getFlags() { return mFlags; }
    public boolean isEnabled() { return mEnabled; }
    public CarColor getBackgroundColor() { return mBackgroundColor; }
    public OnClickDelegate getOnClickDelegate() { return mOnClickDelegate; }
}
