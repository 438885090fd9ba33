// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app;

public final class HandshakeInfo {
    private final String mHostPackageName;
    private final int mHostCarAppApiLevel;

    public HandshakeInfo(String hostPackageName, int hostCarAppApiLevel) {
        mHostPackageName = hostPackageName;
        mHostCarAppApiLevel = hostCarAppApiLevel;
    }

    public String getHostPackageName() { return mHostPackageName; }
    public int getHostCarAppApiLevel() { return mHostCarAppApiLevel; }
}
