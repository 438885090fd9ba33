package com.torravel.headswap.ui

/** Фаза главного экрана в режиме рабочего стола ([DesktopHomeLogic]). */
enum class DesktopPhase { ACTIVATE, ERROR, RECOVERING, WORKING, WAITING }
