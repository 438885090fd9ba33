/*
 * Checks the wireless link's policy functions with no Android runtime. It covers the ACL command
 * each mode gives on connect and disconnect, and the box auto-start and rearm limits. It also
 * covers the car LAN subnet rule, the security fallback, the Wi-Fi Direct decision on a target and
 * the probe matcher.
 */
package com.torravel.headswap.link

import com.torravel.headswap.link.bt.P2pOnTarget
import com.torravel.headswap.link.bt.P2pPolicy
import com.torravel.headswap.link.car.AclCmd
import com.torravel.headswap.link.car.CarNetPolicy
import com.torravel.headswap.link.car.CarSecPolicy
import com.torravel.headswap.link.car.WlMode
import com.torravel.headswap.link.car.WlPolicy
import com.torravel.headswap.link.wifi.BeaconCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkPolicyTest {
    @Test fun aclFollowsTheModeAndBoxOnlyStartsOnConnect() {
        // BOX gives BOX_AUTO on connect and nothing on disconnect; NONE on connect gives CAR_AUTO
        // and CAR_WIFI on disconnect gives CAR_AUTO_OFF.
        assertEquals(AclCmd.BOX_AUTO, WlPolicy.aclCmd(WlMode.BOX, true))
        assertNull(WlPolicy.aclCmd(WlMode.BOX, false))
        assertEquals(AclCmd.CAR_AUTO, WlPolicy.aclCmd(WlMode.NONE, true))
        assertEquals(AclCmd.CAR_AUTO_OFF, WlPolicy.aclCmd(WlMode.CAR_WIFI, false))
        // The command's action string is pinned exactly, since it is what the started intent
        // carries.
        assertEquals("com.torravel.headswap.WIFI_B_AUTO_OFF", AclCmd.CAR_AUTO_OFF.action)
        // A muted box with prevSeenMs 0 does not auto-start at 179 999 ms.
        assertFalse(WlPolicy.boxAutoStart(muted = true, prevSeenMs = 0, nowMs = 179_999))
        // With 4 as the last argument the box rearms after 10 s; with 8 it returns null, meaning
        // no rearm.
        assertEquals(10_000L, WlPolicy.boxRearmMs(WlMode.BOX, true, false, 4))
        assertNull(WlPolicy.boxRearmMs(WlMode.BOX, true, false, 8))
    }

    @Test fun carLanNeedsTheSameSubnetAndPrefix() {
        val lan = CarNetPolicy.ipv4("192.168.43.10")!!
        assertTrue(CarNetPolicy.sameCarLan(CarNetPolicy.ipv4("192.168.43.77")!!, 24, lan, 24))
        assertFalse(CarNetPolicy.sameCarLan(CarNetPolicy.ipv4("192.168.44.77")!!, 24, lan, 24))
        assertFalse(CarNetPolicy.sameCarLan(CarNetPolicy.ipv4("192.168.43.77")!!, 16, lan, 24))
        // An octet of 256 and an IPv6 literal both parse to null.
        assertNull(CarNetPolicy.ipv4("192.168.43.256"))
        assertNull(CarNetPolicy.ipv4("fe80::1"))
    }

    @Test fun securityAndP2pDecisions() {
        // Without a passphrase the first security to try is open whatever the car announces.
        assertEquals("open", CarSecPolicy.first("wpa3", hasPass = false))
        assertEquals("wpa3", CarSecPolicy.first("wpa3", hasPass = true))
        // A wpa2 attempt with no earlier security leads to a WPA3 retry; one that was already wpa2
        // does not.
        assertTrue(CarSecPolicy.retryWpa3(null, "wpa2", true))
        assertFalse(CarSecPolicy.retryWpa3("wpa2", "wpa2", true))
        // Active, not joined, same target: an attempt 5 s old within the 30 s freshness is
        // skipped, one 31 s old is restarted, and with nothing active it starts.
        assertEquals(P2pOnTarget.SKIP, P2pPolicy.onTarget(active = true, joined = false, same = true, ageMs = 5_000, freshMs = 30_000))
        assertEquals(P2pOnTarget.RESTART, P2pPolicy.onTarget(active = true, joined = false, same = true, ageMs = 31_000, freshMs = 30_000))
        assertEquals(P2pOnTarget.START, P2pPolicy.onTarget(active = false, joined = false))
        val probe = "hi carlifehost?".toByteArray()
        assertTrue(BeaconCodec.isProbe(probe, probe.size))
        // The whole probe text matches; its first 8 bytes alone do not.
        assertFalse(BeaconCodec.isProbe(probe, 8))
    }
}
