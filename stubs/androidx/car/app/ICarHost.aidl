// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app;
interface ICarHost {
  void startCarApp(in Intent intent);
  IBinder getHost(String type);
  void finish();
}
