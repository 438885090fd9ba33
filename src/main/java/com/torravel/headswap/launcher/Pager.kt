/*
 * Page arithmetic for fixed-size pages. An empty list or a non-positive page size counts as one
 * page, and page numbers are clamped into range.
 */
package com.torravel.headswap.launcher

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

object Pager {
    fun pageCount(total: Int, perPage: Int): Int =
        if (perPage <= 0 || total <= 0) 1 else (total + perPage - 1) / perPage

    fun clamp(page: Int, total: Int, perPage: Int): Int =
        page.coerceIn(0, pageCount(total, perPage) - 1)

    fun <T> slice(items: List<T>, page: Int, perPage: Int): List<T> {
        if (perPage <= 0) return emptyList()
        val start = clamp(page, items.size, perPage) * perPage
        return items.subList(start.coerceAtMost(items.size), (start + perPage).coerceAtMost(items.size))
    }
}
