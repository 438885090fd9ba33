// The start's host part: a thread's SystemClock.sleep sleeps, as on a phone. Robolectric's moves the one clock of every
// thread at once, so a thread that polls with it runs every other thread's timeouts out at once.
package com.torravel.headswap.start;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class RealSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
