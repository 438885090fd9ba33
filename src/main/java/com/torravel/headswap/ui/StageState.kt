package com.torravel.headswap.ui

internal enum class StageState { DONE, ACTIVE, PAUSE, ERR, TODO, PEND }
