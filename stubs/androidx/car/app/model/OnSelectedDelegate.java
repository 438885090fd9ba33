// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

import androidx.car.app.OnDoneCallback;

/** Carries a user action from the host back to the app; the reply comes through [OnDoneCallback]. */
public interface OnSelectedDelegate {
    void sendSelected(int index, OnDoneCallback callback);
}
