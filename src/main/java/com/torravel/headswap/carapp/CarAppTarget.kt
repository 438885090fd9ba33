package com.torravel.headswap.carapp

/** A scaling target: its package plus the service, the [versionCode] and the optional permission. */
data class CarAppTarget(val pkg: String, val service: String, val versionCode: Long, val permission: String?)
