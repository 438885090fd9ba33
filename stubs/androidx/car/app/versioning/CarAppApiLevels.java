// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.versioning;

public final class CarAppApiLevels {
    private CarAppApiLevels() {}

    /** The highest API level this host speaks. */
    public static int getLatest() { return 7; }
}
