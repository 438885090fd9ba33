// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

import java.util.List;

public final class Header {
    private final CarText mTitle;
    private final Action mStartHeaderAction;
    private final List<Action> mEndHeaderActions;

    public Header(CarText title, Action startHeaderAction, List<Action> endHeaderActions) {
        mTitle = title;
        mStartHeaderAction = startHeaderAction;
        mEndHeaderActions = endHeaderActions;
    }

    public CarText getTitle() { return mTitle; }
    public Action getStartHeaderAction() { return mStartHeaderAction; }
    public List<Action> getEndHeaderActions() { return mEndHeaderActions; }
}
