package com.torravel.headswap.carapp

/**
 * Строка-переключатель: состояние, доступность и обработчик изменения.
 */
class CarToggle(
    val checked: Boolean, val enabled: Boolean, val change: ((Boolean) -> Unit)?,
)
