// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app;
import androidx.car.app.IOnDoneCallback;
oneway interface IAppManager {
  void getTemplate(IOnDoneCallback callback);
  void onBackPressed(IOnDoneCallback callback);
}
