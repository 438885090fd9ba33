/*
 * Picks the one-time card, if any, that the main screen shows on launch, and builds the three
 * update cards on one shared layout. onLaunch tests its flags in a fixed order, so onboarding
 * comes first and each later notice waits until every earlier one has been shown. Each card is a
 * dialog in a scroll view that back and outside taps can't close, so a button must close it. Two
 * of the cards add a neutral button that also opens settings.
 */
package com.torravel.headswap.ui

import android.app.AlertDialog
import android.widget.ScrollView
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R

/**
 * Разовые карточки при первом запуске: обзор (онбординг) или одно из уведомлений об обновлении.
 * За запуск — не больше одной карточки, в порядке версий.
 */
object UpgradeNotice {
    enum class Launch { ONBOARDING, NOTICE_30, NOTICE, NOTICE_40, NONE }

    /**
     * Example: onboarding done, v30 shown, a11y not shown and v40 not shown gives NOTICE.
     * NOTICE_40 can only come on a later launch, once a11yShown is true.
     */
    fun onLaunch(onboardingDone: Boolean, v30Shown: Boolean, a11yShown: Boolean, v40Shown: Boolean): Launch = when {
        !onboardingDone -> Launch.ONBOARDING
        !v30Shown -> Launch.NOTICE_30
        !a11yShown -> Launch.NOTICE
        !v40Shown -> Launch.NOTICE_40
        else -> Launch.NONE
    }

    /** Карточка о запуске сервера ГУ через службу спецвозможностей. */
    fun show(host: MainActivity) = notice(
        host, R.string.upg_title, R.string.upg_lead,
        listOf(
            R.string.upg_pros to listOf(R.string.upg_pro_1, R.string.upg_pro_2, R.string.upg_pro_3),
            R.string.upg_cons to listOf(R.string.upg_con_1, R.string.upg_con_2, R.string.upg_con_3),
        ),
        listOf(R.string.upg_notif_text, R.string.upg_notif_when),
    ).setPositiveButton(R.string.upg_ok, null).show()
}

/**
 * The card for NOTICE_30. Its neutral button closes the card and opens the settings screen.
 */
object Upgrade30Notice {
    fun show(host: MainActivity) = notice(
        host, R.string.u30_title, R.string.u30_lead,
        listOf(
            R.string.u30_changed to listOf(R.string.u30_chg_1, R.string.u30_chg_2),
            R.string.u30_pros to listOf(R.string.u30_pro_1, R.string.u30_pro_2, R.string.u30_pro_3),
            R.string.u30_warn to listOf(R.string.u30_warn_text),
        ),
        listOf(R.string.u30_where),
    ).setPositiveButton(R.string.u30_ok, null)
        .setNeutralButton(R.string.u30_open) { _, _ -> host.showSettings() }
        .show()
}

/**
 * The card for NOTICE_40. Its neutral button opens settings straight at the MODE section.
 */
object Upgrade40Notice {
    fun show(host: MainActivity) = notice(
        host, R.string.u40_title, R.string.u40_lead,
        listOf(
            R.string.u40_needs to listOf(R.string.u40_need_1, R.string.u40_need_2, R.string.u40_need_3),
            R.string.u40_pros to listOf(R.string.u40_pro_1, R.string.u40_pro_2, R.string.u40_pro_3),
        ),
        listOf(R.string.u40_where),
    ).setPositiveButton(R.string.u40_ok, null)
        .setNeutralButton(R.string.u40_try) { _, _ -> host.showSettingsSection(SettingsSection.MODE) }
        .show()
}

/** Общий вид карточки: вводный текст, разделы со списками, строки внизу. */
private fun notice(
    host: MainActivity, title: Int, lead: Int, sections: List<Pair<Int, List<Int>>>, footer: List<Int>,
): AlertDialog.Builder {
    val ctx = host
    // The body has a 12dp gap between children and 24dp side padding. The lead is at 15sp, each
    // section is a title over a numbered list, and footer lines are 14sp in the secondary colour.
    val body = ctx.vbox(12).apply {
        pad(ctx, 24, 8, 24, 8)
        addView(ctx.text(ctx.getString(lead), 15f))
        for ((head, items) in sections) {
            addView(ctx.sectionTitle(ctx.getString(head)))
            addView(ctx.numberedList(items.map { ctx.getString(it) }))
        }
        for (line in footer) addView(ctx.text(ctx.getString(line), 14f, 400, ctx.clr(R.color.on2)))
    }
    // This returns the builder without buttons. Each caller adds its own buttons and calls show.
    return AlertDialog.Builder(ctx, R.style.Theme_Headswap_Dialog)
        .setTitle(title)
        .setView(ScrollView(ctx).apply { addView(body) })
        .setCancelable(false)
}
