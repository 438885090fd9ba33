// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app;
import androidx.car.app.IOnDoneCallback;
import androidx.car.app.serialization.Bundleable;
oneway interface ISurfaceCallback {
  void onSurfaceAvailable(in Bundleable surfaceContainer, IOnDoneCallback callback);
  void onVisibleAreaChanged(in Rect visibleArea, IOnDoneCallback callback);
  void onStableAreaChanged(in Rect stableArea, IOnDoneCallback callback);
  void onSurfaceDestroyed(in Bundleable surfaceContainer, IOnDoneCallback callback);
  void onScroll(float distanceX, float distanceY);
  void onScale(float focusX, float focusY, float scaleFactor);
  void onClick(float x, float y);
}
