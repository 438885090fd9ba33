/*
 * Builds the About screen as two cards, authors and open-source licenses, inside a scaffold whose
 * back action calls host.back(). Rows come from About.authors and About.licenses and are drawn by
 * row. Tapping a license row calls showLicense, which shows a dialog with the reflowed license
 * text. That dialog's neutral button passes the license URL to openUrl.
 */
package com.torravel.headswap.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import com.torravel.headswap.AppLog
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.about.About
import com.torravel.headswap.about.OpenSource

/**
 * «О приложении»: авторы и открытый код. Текст лицензии читается из assets и
 * открывается по тапу, ссылка на проект — отдельной кнопкой.
 */
class AboutScreen(host: MainActivity) : Screen(host) {
    /**
     * The vertical box is passed through let into scaffold, so view holds the whole scaffolded
     * screen rather than the bare box.
     */
    override val view: View = ctx.vbox(6).apply {
        pad(ctx, 16, 4, 16, 24)
        addView(ctx.sectionTitle(ctx.getString(R.string.about_authors)))
        addView(ctx.card().apply {
            About.authors.forEachIndexed { i, person ->
                if (i > 0) addView(ctx.divider())
                val name = ctx.getString(person.nameRes)
                // Author rows pass no icon and no click handler, so row leaves them without a
                // ripple and not clickable.
                addView(row(name, person.handle, null, null))
            }
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(ctx.sectionTitle(ctx.getString(R.string.about_opensource)))
        addView(ctx.card().apply {
            About.licenses.forEachIndexed { i, lic ->
                if (i > 0) addView(ctx.divider())
                addView(
                    row(lic.title, "${lic.license} · ${lic.holder}", iconRes = R.drawable.ic_chevron) {
                        showLicense(lic)
                    },
                )
            }
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }.let { ctx.scaffold(ctx.getString(R.string.about_title), { host.back() }, it) }

    private fun row(
        title: String,
        sub: String,
        iconRes: Int?,
        onClick: (() -> Unit)?,
    ): View = ctx.hbox(14).apply {
        pad(ctx, 16, 12, 14, 12)
        minimumHeight = ctx.dp(64)
        // The ripple background, clickability and listener are all set only when a handler is
        // given.
        if (onClick != null) {
            background = ctx.rippleBg(null, 0)
            isClickable = true
            setOnClickListener { onClick() }
        }
        addView(ctx.vbox(2).apply {
            addView(ctx.text(title, 16f, 500))
            addView(ctx.text(sub, 13f, 400, ctx.clr(R.color.on2)))
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (iconRes != null) addView(ctx.icon(iconRes, 20, ctx.clr(R.color.on2)))
    }

    /**
     * Диалог со встроенным текстом лицензии в ScrollView. Длинные строки
     * перенесены (см. [About.reflow]).
     */
    private fun showLicense(lic: OpenSource) {
        // When reflow returns an empty string, the dialog shows the license-unavailable message
        // instead.
        val body = About.reflow(About.readText(ctx, lic.asset)).ifEmpty {
            ctx.getString(R.string.about_license_unavailable)
        }
        val content = ctx.vbox(8).apply {
            pad(ctx, 20, 8, 20, 8)
            addView(ctx.text("${lic.license} · ${lic.holder}", 14f, 600))
            addView(ctx.text(lic.url, 12f, 400, ctx.clr(R.color.on2), true).apply {
                setTextIsSelectable(true)
            })
            addView(ctx.text(body, 12f, 400, ctx.clr(R.color.on2), true).apply {
                setLineHeight(ctx.dp(18))
                setTextIsSelectable(true)
            })
        }
        AlertDialog.Builder(ctx, R.style.Theme_Headswap_Dialog)
            .setTitle(lic.title)
            .setView(ScrollView(ctx).apply { addView(content) })
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.about_open_project) { _, _ -> openUrl(lic.url) }
            .show()
    }

    /**
     * Any exception from startActivity, such as no app handling the URL, is only logged, and the
     * user sees nothing.
     */
    private fun openUrl(url: String) = try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        AppLog.e("о приложении: ссылка не открылась: ${e.message}")
    }
}
