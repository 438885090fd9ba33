package com.torravel.headswap.launcher

/**
 * Снимок уведомления для табло.
 */
data class NotifEntry(
    val key: String,
    val pkg: String,
    val who: String,
    val text: String,
    val postTime: Long,
    val importance: Int,
)
