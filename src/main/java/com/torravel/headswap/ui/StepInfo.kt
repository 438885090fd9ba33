/*
 * Holds a setup step's resource ids and turns its optional string-array resource into list items.
 */
package com.torravel.headswap.ui

import android.content.Context

class StepInfo(val id: StepId, val title: Int, val list: Int?, val body: Int?,
               val hint: Int?, val primary: Int, val extra: Int?, val skip: Int, val short: Int) {
    /**
     * The device check defaults to Readiness.isXiaomi(), so callers can pass their own value.
     */
    fun listItems(ctx: Context, xiaomi: Boolean = Readiness.isXiaomi()): List<String> {
        // A step with no array resource returns an empty list.
        val arr = list?.let { ctx.resources.getStringArray(it).toList() } ?: return emptyList()
        // Outside Xiaomi devices only the first two background steps apply
        return if (id == StepId.BACKGROUND && !xiaomi) arr.take(2) else arr
    }
}
