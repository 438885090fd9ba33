package com.torravel.headswap.ui

/** Приложение каталога; reqRes — текст требования, minSdk — минимальный SDK устройства. */
class HuApp(
    val name: String,
    val pkg: String,
    val url: String,
    val descRes: Int,
    val reqRes: Int? = null,
    val minSdk: Int = 0,
)
