package com.torravel.headswap.autosrv

/** Что запустило прогон автоматизации сервера ГУ; [label] идёт в лог и статус. */
enum class Trigger(val label: String) {
    BUTTON("кнопка"),
    USB_ATTACH("подключение USB"),
    AFTER_SESSION("после сессии AA"),
    RETRY("повтор"),
}
