// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.serialization;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/** A model object sent through a binder call. In a Parcel it rides in a binder token, which resolves back to the object
 *  inside this process, where the stand-in app and the host both run. */
public final class Bundleable implements Parcelable {
    private final Object mValue;

    private Bundleable(Object value) { mValue = value; }

    public static Bundleable create(Object value) { return new Bundleable(value); }

    public Object get() { return mValue; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) { dest.writeStrongBinder(new Token(mValue)); }

    public static final Creator<Bundleable> CREATOR = new Creator<Bundleable>() {
        @Override public Bundleable createFromParcel(Parcel in) {
            IBinder b = in.readStrongBinder();
            return new Bundleable(b instanceof Token ? ((Token) b).value : null);
        }
        @Override public Bundleable[] newArray(int size) { return new Bundleable[size]; }
    };

    private static final class Token extends Binder {
        final Object value;
        Token(Object value) { this.value = value; }
    }
}
