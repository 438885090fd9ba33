// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app;

import androidx.car.app.serialization.Bundleable;

/** The reply to a delegate call; the parameters stay un-annotated, as the host overrides them both nullable and not. */
public interface OnDoneCallback {
    void onSuccess(Bundleable response);

    void onFailure(Bundleable response);
}
