// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app;

public final class FailureResponse {
    private final int mErrorType;
    private final String mStackTrace;

    public FailureResponse(int errorType, String stackTrace) {
        mErrorType = errorType;
        mStackTrace = stackTrace;
    }

    public int getErrorType() { return mErrorType; }
    public String getStackTrace() { return mStackTrace; }
}
