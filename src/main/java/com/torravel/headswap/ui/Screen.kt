package com.torravel.headswap.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView

import com.torravel.headswap.MainActivity

/** Экран = корневой View + жизненный цикл. */
abstract class Screen(val host: MainActivity) {
    /** Screen не Context — ctx = сам host. */
    val ctx: Context get() = host
    /**
     * The root view; scrollTo searches this tree for its ScrollView.
     */
    abstract val view: View

    /** периодическое обновление экрана. */
    open fun tick() {}

    /** системный «назад»; true = экран обработал сам. */
    open fun onBack(): Boolean = false

    /** результат runtime-запроса разрешения (Screen у нас НЕ Activity). */
    open fun onPermissionResult() {}

    /** результат запроса к другой Activity. */
    open fun onActivityResultDone() {}

    /** экран стал текущим. */
    open fun onShow() {}

    /** экран ушёл с глаз. */
    open fun onHide() {}

    /** первый ScrollView в дереве экрана, включая сам корень. */
    private fun View.findScrollView(): ScrollView? {
        // Depth-first in child order, so an outer ScrollView is found before any nested one.
        if (this is ScrollView) return this
        if (this is ViewGroup) {
            for (i in 0 until childCount) {
                getChildAt(i).findScrollView()?.let { return it }
            }
        }
        return null
    }

    fun scrollTo(y: Int) {
        // Posted so the scroll runs after layout. Without a ScrollView in the tree, this does
        // nothing.
        view.findScrollView()?.let { sv -> sv.post { sv.scrollTo(0, y) } }
    }
}
