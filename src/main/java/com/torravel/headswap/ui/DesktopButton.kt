package com.torravel.headswap.ui

/** A button the desktop hero can ask for. */
enum class DesktopButton { ACTIVATE, STOP, DIAG }
