package com.torravel.headswap.dex;

import android.view.Surface;

/** The desktop engine in the :delegated process, bound by DelegatedDexConnector. */
interface IDexUserService {
    int protocolVersion();
    int startDesktopSized(in Surface surface, IBinder token, int width, int height, int density, int mode);
    void stop();
    void destroy();
    void injectTouchPoints(int action, int actionIndex, in int[] ids, in float[] xs, in float[] ys);
    void injectPointer(int action, int x, int y, int pressed);
    void injectKey(int action, int keycode);
    void showDesktop();
    int createChildDisplay(in Surface surface, IBinder token, int width, int height, int density);
    void resizeChildDisplay(IBinder token, int width, int height, int density);
    void launchChildApp(IBinder token, String packageName, String className);
    void injectChildTouch(IBinder token, int action, float x, float y);
    void injectChildTouchPoints(IBinder token, int action, int actionIndex, in int[] ids, in float[] xs, in float[] ys);
    void injectChildBack(IBinder token);
    void injectChildKey(IBinder token, int keycode);
    IBinder childProducerLifetime(IBinder token);
    int childTaskState(IBinder token, String packageName);
    String[] childTaskPackages(IBinder token);
    int childFullscreen(IBinder token, String packageName);
    void closeChildDisplay(IBinder token);
}
