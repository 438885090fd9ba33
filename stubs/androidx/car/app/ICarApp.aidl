// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app;
import androidx.car.app.ICarHost;
import androidx.car.app.IOnDoneCallback;
import androidx.car.app.serialization.Bundleable;
oneway interface ICarApp {
  void onAppCreate(ICarHost host, in Intent intent, in Configuration configuration, IOnDoneCallback callback);
  void onAppStart(IOnDoneCallback callback);
  void onAppResume(IOnDoneCallback callback);
  void onAppPause(IOnDoneCallback callback);
  void onAppStop(IOnDoneCallback callback);
  void onNewIntent(in Intent intent, IOnDoneCallback callback);
  void onConfigurationChanged(in Configuration configuration, IOnDoneCallback callback);
  void getManager(String type, IOnDoneCallback callback);
  void getAppInfo(IOnDoneCallback callback);
  void onHandshakeCompleted(in Bundleable handshakeInfo, IOnDoneCallback callback);
}
