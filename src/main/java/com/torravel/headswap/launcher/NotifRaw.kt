package com.torravel.headswap.launcher

/**
 * Raw, framework-free snapshot of one StatusBarNotification the listener sees, so
 * [NotificationsLogic.accept] is a pure function of plain values.
 *
 * @param flags the notification's `Notification.FLAG_*` bitmask.
 * @param clearable `StatusBarNotification.isClearable`.
 * @param template the extras `TEMPLATE` class (e.g. `Notification.MediaStyle`), if present.
 * @param category the `CATEGORY_*` constant, if present.
 * @param title the headline (`EXTRA_TITLE`); may be blank.
 * @param text the body (`EXTRA_TEXT`); may be blank.
 */
data class NotifRaw(
    val pkg: String,
    val flags: Int,
    val clearable: Boolean,
    val template: String?,
    val category: String?,
    val title: String,
    val text: String,
)
