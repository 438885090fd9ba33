package com.torravel.headswap.ui

/** Состояние главного экрана в режиме рабочего стола; HomeScreen перерисовывает его по `!=`. */
data class DesktopHomeState(
    val phase: DesktopPhase,
    val tone: Tone,
    val icon: HeroIcon,
    val title: UiText,
    val sub: UiText,
    val stages: List<Pair<UiText, Pair<StageState, UiText>>>,
    val buttons: List<DesktopButton>,
)
