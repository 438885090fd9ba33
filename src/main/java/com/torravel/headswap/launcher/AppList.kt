package com.torravel.headswap.launcher

/**
 * Апп-листы: чистые операции над списком AppRef — decode/encode
 * (построчно "pkg/Class", устойчивы к лишним/пустым строкам), add/remove/quick.
 * Без Android.
 */
object AppList {

    /** Текст файла → список без дублей, без битых/пустых строк, в исходном порядке. */
    fun decode(raw: String?): List<AppRef> = raw.orEmpty()
        .split('\n')
        .mapNotNull { AppRef.parse(it.trim()) }
        .distinct()

    /** Построчный текст: по ключу "pkg/Class" на строку. */
    fun encode(list: List<AppRef>): String = list.joinToString("\n") { it.key }

    /** Добавить в конец, без перестановки, если уже есть. */
    fun add(list: List<AppRef>, ref: AppRef): List<AppRef> =
        if (ref in list) list else list + ref

    /**
     * Removes only the first match. add and decode keep the list free of duplicates, so that match
     * is the only one. A ref not in the list leaves it unchanged.
     */
    fun remove(list: List<AppRef>, ref: AppRef): List<AppRef> = list - ref

    /** Быстрый доступ: первые n приложений. */
    fun quick(list: List<AppRef>, n: Int): List<AppRef> = list.take(n)
}
