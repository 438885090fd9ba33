// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

public final class CarColor {
    public static final int TYPE_CUSTOM = 0;
    public static final int TYPE_DEFAULT = 1;

    private final int mType;
    private final int mColor;
    private final int mColorDark;

    public CarColor(int type, int color, int colorDark) {
        mType = type;
        mColor = color;
        mColorDark = colorDark;
    }

    public int getType() { return mType; }
    public int getColor() { return mColor; }
    public int getColorDark() { return mColorDark; }
}
