// Stand-in for androidx.core's IconCompat (androidx.core is not served here): what the Car App Library stand-in's icons carry.
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class IconCompat {
    public static final int TYPE_BITMAP = 1;
    public static final int TYPE_RESOURCE = 2;
    public static final int TYPE_ADAPTIVE_BITMAP = 5;

    private final int mType;
    private final Bitmap mBitmap;
    private final String mResPackage;
    private final int mResId;

    private IconCompat(int type, Bitmap bitmap, String resPackage, int resId) {
        mType = type;
        mBitmap = bitmap;
        mResPackage = resPackage;
        mResId = resId;
    }

    public static IconCompat createWithBitmap(Bitmap bitmap) { return new IconCompat(TYPE_BITMAP, bitmap, null, 0); }

    public static IconCompat createWithResource(Context context, int resId) {
        return new IconCompat(TYPE_RESOURCE, null, context.getPackageName(), resId);
    }

    public int getType() { return mType; }

    public Bitmap getBitmap() { return mBitmap; }
    public String getResPackage() { return mResPackage; }
    public int getResId() { return mResId; }

    /** The icon as a drawable, a resource read from its own package. */
    public Drawable loadDrawable(Context context) {
        if (mBitmap != null) return new BitmapDrawable(context.getResources(), mBitmap);
        try {
            return context.getPackageManager().getResourcesForApplication(mResPackage).getDrawable(mResId, null);
        } catch (Exception e) {
            return null;
        }
    }
}
