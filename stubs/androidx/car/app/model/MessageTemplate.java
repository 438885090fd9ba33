// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

import java.util.List;

public final class MessageTemplate implements Template {
    private final Header mHeader;
    private final CarText mTitle;
    private final Action mHeaderAction;
    private final CarText mMessage;
    private final CarIcon mIcon;
    private final List<Action> mActions;
    private final ActionStrip mActionStrip;
    private final boolean mLoading;

    /**
     * Takes the message as given, even empty; the library's MessageTemplate.Builder requires a
     * message, and its build() throws when it is empty.
     */
    public MessageTemplate(Header header, CarText title, Action headerAction, CarText message, CarIcon icon, List<Action> actions, ActionStrip actionStrip, boolean loading) {
        mHeader = header;
        mTitle = title;
        mHeaderAction = headerAction;
        mMessage = message;
        mIcon = icon;
        mActions = actions;
        mActionStrip = actionStrip;
        mLoading = loading;
    }

    public Header getHeader() { return mHeader; }
    public CarText getTitle() { return mTitle; }
    public Action getHeaderAction() { return mHeaderAction; }
    public CarText getMessage() { return mMessage; }
    public CarIcon getIcon() { return mIcon; }
    public List<Action> getActions() { return mActions; }
    public ActionStrip getActionStrip() { return mActionStrip; }
    public boolean isLoading() { return mLoading; }
}
