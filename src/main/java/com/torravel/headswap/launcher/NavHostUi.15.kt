package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import com.torravel.headswap.R
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.carapp.CarUi

/** Экран поиска: шапка с кнопкой назад и полем ввода, ниже список результатов. */
@Composable
private fun SearchScreen(search: CarUi.Search, look: NavLook, dims: NavDims) {
    val m = LocalMetrics.current
    // Текст запроса сбрасывается при смене search.initial.
    var q by remember(search.initial) { mutableStateOf(search.initial) }
    val focusRq = remember { FocusRequester() }
    val scroll = rememberScrollState()
    // Keyed on search so the lambda follows the current back action. With no back action or no
    // click, it falls back to CarAppHost.back().
    val onBackClick = remember(search) {
        { search.back?.click?.send() ?: CarAppHost.back() }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(look.fullBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(m.dp(dims.header + 22))
                .padding(horizontal = m.dp(29)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(dims.gap)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty back title counts as missing and shows the localized default.
            RoundButton(dims.btn, search.back?.title?.ifEmpty { null } ?: stringResource(R.string.l_back), onBackClick, bg = look.btn2) {
                SvgIcon(Ico.CHEV_BACK, dims.btnIc, look.fg, strokeWidth = 2.4f)
            }
            Box(
                Modifier
                    .weight(1f)
                    .height(m.dp(dims.btn))
                    .clip(RoundedCornerShape(m.dp(dims.btn / 2)))
                    .background(look.btn2)
                    .padding(horizontal = m.dp(32)),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint sits under the text field in the same Box and shows only while the
                // query is empty.
                if (q.isEmpty()) {
                    Txt(search.hint.ifEmpty { stringResource(R.string.l_nh_search) }, dims.title, color = look.fg3)
                }
                BasicTextField(
                    value = q,
                    onValueChange = { q = it; search.changed?.invoke(it) ?: Unit },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRq),
                    textStyle = TextStyle(color = look.fg, fontSize = m.sp(dims.title), fontWeight = FontWeight.Medium),
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(look.acc),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions =
                        KeyboardActions(onSearch = { search.submitted?.invoke(q) }),
                )
            }
            // Shares the scroll state with the results column, so these buttons page the list
            // below.
            PageButtons(scroll, look, dims)
        }
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = m.dp(29)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows get a remembered no-op click, so the lambda stays the same object across
            // recompositions.
            search.rows.forEach { row ->
                RowView(row, false, look, dims, remember { {} })
            }
        }
    }

    // Фокус на поле ввода, если экран просит клавиатуру.
    LaunchedEffect(Unit) {
        if (search.showKeyboard) {
            // requestFocus throws if the requester is not yet attached to the field, so a failure
            // is dropped and the screen opens without the keyboard.
            runCatching { focusRq.requestFocus() }
        }
    }
}
