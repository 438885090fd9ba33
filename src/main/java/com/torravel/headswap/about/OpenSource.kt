package com.torravel.headswap.about

/**
 * [version] — версия пакета; для ресурсов без версии — null
 * (тогда [title] это голое имя).
 * [license] — короткое сокращение (SPDX), точный текст — в файле [asset].
 */
data class OpenSource(
    val name: String,
    val version: String?,
    val holder: String,
    val license: String,
    val url: String,
    val asset: String,
) {
    /**
     * Example: Okio with 3.18.2 gives "Okio 3.18.2"; Headswap has no version and stays "Headswap".
     */
    val title get() = if (version == null) name else "$name $version"
}
