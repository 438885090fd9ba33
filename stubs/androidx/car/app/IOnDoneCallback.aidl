// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app;
import androidx.car.app.serialization.Bundleable;
oneway interface IOnDoneCallback {
  void onSuccess(in Bundleable response);
  void onFailure(in Bundleable failureResponse);
}
