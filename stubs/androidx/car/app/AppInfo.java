// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app;

public final class AppInfo {
    private final int mMinCarAppApiLevel;
    private final int mLatestCarAppApiLevel;
    private final String mLibraryDisplayVersion;

    public AppInfo(int minCarAppApiLevel, int latestCarAppApiLevel, String libraryDisplayVersion) {
        mMinCarAppApiLevel = minCarAppApiLevel;
        mLatestCarAppApiLevel = latestCarAppApiLevel;
        mLibraryDisplayVersion = libraryDisplayVersion;
    }

    public int getMinCarAppApiLevel() { return mMinCarAppApiLevel; }
    public int getLatestCarAppApiLevel() { return mLatestCarAppApiLevel; }
    public String getLibraryDisplayVersion() { return mLibraryDisplayVersion; }
}
