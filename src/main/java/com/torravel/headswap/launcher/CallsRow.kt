package com.torravel.headswap.launcher

import androidx.compose.ui.graphics.Color

/** Строка списка звонков. */
internal data class CallsRow(
    val title: String,
    val time: String,
    val titleColor: Color,
    val number: String,
)
