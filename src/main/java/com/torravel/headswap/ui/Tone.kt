package com.torravel.headswap.ui

/** Badge tone. */
enum class Tone { PRI, OK, WARN, ERR }
