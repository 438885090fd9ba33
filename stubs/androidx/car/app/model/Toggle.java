// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

public final class Toggle {
    private final boolean mChecked;
    private final boolean mEnabled;
    private final OnCheckedChangeDelegate mOnCheckedChangeDelegate;

    public Toggle(boolean checked, boolean enabled, OnCheckedChangeDelegate onCheckedChangeDelegate) {
        mChecked = checked;
        mEnabled = enabled;
        mOnCheckedChangeDelegate = onCheckedChangeDelegate;
    }

    public boolean isChecked() { return mChecked; }
    public boolean isEnabled() { return mEnabled; }
    public OnCheckedChangeDelegate getOnCheckedChangeDelegate() { return mOnCheckedChangeDelegate; }
}
