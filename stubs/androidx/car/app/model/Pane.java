// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

import java.util.List;

public final class Pane {
    private final List<Row> mRows;
    private final List<Action> mActions;
    private final CarIcon mImage;
    private final boolean mLoading;

    public Pane(List<Row> rows, List<Action> actions, CarIcon image, boolean loading) {
        mRows = rows;
        mActions = actions;
        mImage = image;
        mLoading = loading;
    }

    public List<Row> getRows() { return mRows; }
    public List<Action> getActions() { return mActions; }
    public CarIcon getImage() { return mImage; }
    public boolean isLoading() { return mLoading; }
}
