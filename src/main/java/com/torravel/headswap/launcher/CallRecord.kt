package com.torravel.headswap.launcher

/**
 * Запись журнала звонков.
 */
data class CallRecord(
    /** Номер как в журнале; может быть пустым. */
    val number: String,
    /** Имя из контактов; может быть null. */
    val name: String?,
    val type: CallType,
    /** Время звонка, мс эпохи. */
    val timeMs: Long,
) {
    /** Чем подписать: имя, а если его нет или оно пустое — номер. */
    val title: String
        get() = name?.takeUnless { it.isBlank() } ?: number
}
