package com.torravel.headswap.launcher

/** Kind of press on a button: tap or long press. */
enum class Press { TAP, LONG }
