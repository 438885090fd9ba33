// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

import androidx.core.graphics.drawable.IconCompat;

public final class CarIcon {
    public static final int TYPE_CUSTOM = 1;
    public static final int TYPE_BACK = 3;
    public static final int TYPE_APP_ICON = 5;

    private final IconCompat mIcon;
    private final CarColor mTint;
    private final int mType;

    public CarIcon(IconCompat icon, CarColor tint, int type) {
        mIcon = icon;
        mTint = tint;
        mType = type;
    }

    public IconCompat getIcon() { return mIcon; }
    public CarColor getTint() { return mTint; }
    public int getType() { return mType; }
}
