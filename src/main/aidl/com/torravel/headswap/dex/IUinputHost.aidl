package com.torravel.headswap.dex;

/** The shell-side uinput touchscreen host (UinputHostMain). */
interface IUinputHost {
    boolean open(int displayId, int width, int height);
    void close(int displayId);
    String lastError();
    String describe(int displayId);
    void events(int displayId, in int[] triples);
}
