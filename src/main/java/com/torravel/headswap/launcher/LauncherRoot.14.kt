package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

// Row of status icons in the top bar: date, Bluetooth, Wi-Fi, optional signal, volume and optional battery.
@Composable
private fun StatusIcons(info: StatusInfo, showNet: Boolean, showBattery: Boolean) {
    val d = localMetrics.current
    val spec = d.spec
    Row(horizontalArrangement = Arrangement.spacedBy(d.dp(spec.g)), verticalAlignment = Alignment.CenterVertically) {
        Txt(info.date, fontSize=spec.statusFs, color=Pal.SEC2)
        // Bluetooth and Wi-Fi icons always stay in the row; when off they are dimmed to 30% alpha
        // rather than removed.
        SvgIcon(Ico.BT, spec.statusFs, tint=if(info.bluetooth) Pal.SEC2 else Pal.SEC2.copy(0.3f))
        SvgIcon(Ico.WIFI, spec.statusFs, tint=if(info.wifi) Pal.SEC2 else Pal.SEC2.copy(0.3f))
        // A negative signal hides the signal group even when showNet is set, so both conditions
        // must hold before the level and net label appear.
        if (showNet && info.signal >= 0) Row(horizontalArrangement=Arrangement.spacedBy(d.dp(spec.g4)), verticalAlignment=Alignment.CenterVertically) {
            VectorIcon(VIco.signal(info.signal), 24f, sizeDp=spec.statusFs, tint=Pal.SEC2)
            Txt(info.net, fontSize=spec.statusFs, color=Pal.SEC2)
        }
        Row(horizontalArrangement=Arrangement.spacedBy(d.dp(spec.g4)), verticalAlignment=Alignment.CenterVertically) {
            SvgIcon(Ico.VOLUME, spec.statusFs, tint=Pal.SEC2)
            Txt("${info.volume}", fontSize=spec.statusFs, color=Pal.SEC2)
        }
        // A negative battery value hides the badge and the charging bolt together, even when
        // showBattery is set.
        if (showBattery && info.battery >= 0) Row(horizontalArrangement=Arrangement.spacedBy(d.dp(spec.g4)), verticalAlignment=Alignment.CenterVertically) {
            BatteryBadge(info.battery, spec.statusFs, Pal.SEC2)
            if (info.charging) VectorIcon(VIco.BOLT, 24f, sizeDp=spec.statusFs, tint=Pal.SEC2)
        }
    }
}
