/*
 * Enumerates PrimaryAction values; START_SERVER is the only one.
 */
package com.torravel.headswap.ui

enum class PrimaryAction { START_SERVER }
