package com.torravel.headswap.ui

/**
 * Outline button actions; OPEN_AA is the only one defined.
 */
internal enum class OutlineAction { OPEN_AA }
