package com.torravel.headswap.ui

/** Статус приложения. unsupported — SDK устройства ниже minSdk приложения. */
data class HuAppStatus(val installed: Boolean, val unsupported: Boolean)
