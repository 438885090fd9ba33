// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app;
import androidx.car.app.ISurfaceCallback;
import androidx.car.app.serialization.Bundleable;
interface IAppHost {
  void invalidate();
  void showToast(CharSequence text, int duration);
  void setSurfaceCallback(ISurfaceCallback callback);
  void sendLocation(in Location location);
  void showAlert(in Bundleable alert);
  void dismissAlert(int alertId);
  Bundleable openMicrophone(in Bundleable request);
}
