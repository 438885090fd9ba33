package com.torravel.headswap.launcher

/** The Settings sub-pages. */
enum class SettingsPage { LOOK, NAVIGATOR, MUSIC, HOME, SYSTEM, ABOUT, COLORS }
