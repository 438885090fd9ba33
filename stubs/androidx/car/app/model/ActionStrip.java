// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

import java.util.List;

public final class ActionStrip {
    private final List<Action> mActions;

    public ActionStrip(List<Action> actions) {
        mActions = actions;
    }

    public List<Action> getActions() { return mActions; }
}
