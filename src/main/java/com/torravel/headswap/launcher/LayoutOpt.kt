/*
 * Bundles a HomeLayout with a left flag and a label; being a data class, instances compare by
 * value.
 */
package com.torravel.headswap.launcher

internal data class LayoutOpt(val layout: HomeLayout, val left: Boolean, val label: String)
