package com.torravel.headswap.ui

/**
 * Primary button actions; START_SERVER is the only one defined.
 */
internal enum class PrimaryAction { START_SERVER }
