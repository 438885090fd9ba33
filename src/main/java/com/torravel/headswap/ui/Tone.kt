package com.torravel.headswap.ui

/** Badge tone. */
internal enum class Tone { PRI, OK, WARN, ERR }
