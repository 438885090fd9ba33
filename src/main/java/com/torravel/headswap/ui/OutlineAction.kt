/*
 * Enumerates OutlineAction values; OPEN_AA is the only one.
 */
package com.torravel.headswap.ui

enum class OutlineAction { OPEN_AA }
