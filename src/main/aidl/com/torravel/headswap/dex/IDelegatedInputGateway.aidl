package com.torravel.headswap.dex;

import android.view.InputEvent;
import android.view.Surface;

/** The main process's privileged display and input gateway, handed to the :delegated engine. */
interface IDelegatedInputGateway {
    void registerParent(int displayId, IBinder token, int width, int height);
    void registerChild(int parentId, int displayId, IBinder token, int width, int height);
    void resizeDisplay(int displayId, IBinder token, int width, int height);
    void unregisterDisplay(int displayId, IBinder token);
    int createDeviceDisplay(in Surface surface, String name, int width, int height, int density, int flags, IBinder owner);
    void resizeDeviceDisplay(int displayId, int width, int height, int density);
    void releaseDeviceDisplay(int displayId);
    void injectInput(int displayId, IBinder token, in InputEvent event, int actionButton);
    int childTaskState(int displayId, IBinder token, String packageName);
    String[] childTaskPackages(int displayId, IBinder token);
    int childFullscreen(int displayId, IBinder token, String packageName);
}
