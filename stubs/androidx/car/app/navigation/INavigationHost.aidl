// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.navigation;
import androidx.car.app.serialization.Bundleable;
interface INavigationHost {
  void navigationStarted();
  void navigationEnded();
  void updateTrip(in Bundleable trip);
}
