package com.torravel.headswap.ui

/** Icon kinds for the home screen status. */
enum class HeroIcon { POWER, PLUG, CAR, CAR_USB, CAR_WIFI, REFRESH, ALERT, KEY }
