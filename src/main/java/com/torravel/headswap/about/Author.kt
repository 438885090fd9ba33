/*
 * Author entry: display-name string resource id plus handle.
 */
package com.torravel.headswap.about

data class Author(val nameRes: Int, val handle: String)
