// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

import java.util.List;

public final class Alert {
    private final int mId;
    private final CarText mTitle;
    private final CarText mSubtitle;
    private final CarIcon mIcon;
    private final List<Action> mActions;

    public Alert(int id, CarText title, CarText subtitle, CarIcon icon, List<Action> actions) {
        mId = id;
        mTitle = title;
        mSubtitle = subtitle;
        mIcon = icon;
        mActions = actions;
    }

    public int getId() { return mId; }
    public CarText getTitle() { return mTitle; }
    public CarText getSubtitle() { return mSubtitle; }
    public CarIcon getIcon() { return mIcon; }
    public List<Action> getActions() { return mActions; }
}
