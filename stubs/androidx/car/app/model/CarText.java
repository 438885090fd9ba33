// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

/** A text with its spans (DistanceSpan, DurationSpan, CarIconSpan) kept. */
public final class CarText {
    private final CharSequence mText;

    private CarText(CharSequence text) { mText = text; }

    public static CarText create(CharSequence text) { return new CarText(text); }

    public CharSequence toCharSequence() { return mText; }

    public boolean isEmpty() { return mText.length() == 0; }
}
