package com.torravel.headswap.autosrv

/**
 * Локализованные ключевые слова/тексты для узлов в системном UI настроек Android Auto.
 * Сопоставляем по нормализованному тексту узла.
 *
 * Пользовательские надписи (setAaLabels) проверяются первыми, builtin-наборы ниже
 * служат fallback.
 */
object AutoServerText {

    /** Builtin-ключи пункта «Ещё». */
    val MORE = listOf("ещё", "more options", "другие параметры", "дополнительные параметры", "more")

    /** Builtin-ключи «остановить» (substring). */
    val STOP = listOf(
        "остановить сервер головного устройства",
        "остановить сервер гу",
        "stop head unit server", "stop head-unit server", "stop headunit server",
    )

    /** Builtin-ключи «запустить» (substring). */
    val START = listOf(
        "вкл. сервер головного уст-ва",
        "включить сервер головного устройства",
        "запустить сервер головного устройства",
        "запустить сервер гу",
        "start head unit server", "start head-unit server", "start headunit server",
    )

    // Живое состояние, заданное пользователем (уже нормализовано через norm()).
    @Volatile var aaStart: List<String> = emptyList()
    @Volatile var aaStop: List<String> = emptyList()
    @Volatile var aaMore: List<String> = emptyList()

    private val CONSENT_TEXTS = listOf(
        "добро пожаловать в android auto",
        "welcome to android auto",
        "эти разрешения необходимы android auto",
        "android auto needs these permissions",
    )

    /** Задать/обновить пользовательские надписи. */
    fun setAaLabels(start: List<String>, stop: List<String>, more: List<String>) {
        aaStart = start.map { norm(it) }.filter { it.isNotEmpty() }
        aaStop = stop.map { norm(it) }.filter { it.isNotEmpty() }
        aaMore = more.map { norm(it).trimEnd(*charArrayOf('.', '…')) }.filter { it.isNotEmpty() }
    }

    /** Точное совпадение нормализованного текста с одной из пользовательских надписей. */
    private fun equalsAny(text: CharSequence, normalized: List<String>): Boolean {
        if (normalized.isEmpty()) return false
        val t = norm(text)
        return t.isNotEmpty() && normalized.any { it == t }
    }

    fun norm(s: CharSequence?): String =
        s?.toString().orEmpty().lowercase()
            .replace('ё', 'е')
            .replace('\u00A0', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()

    private fun containsAny(text: CharSequence, keys: List<String>): Boolean {
        val t = norm(text); if (t.isEmpty()) return false
        return keys.any { t.contains(norm(it)) }
    }

    /**
     * Диалог согласия системного UI AA: сначала по view-id, затем по тексту.
     */
    fun isConsent(ids: Collection<String>, texts: Collection<String>): Boolean {
        val consentIds = setOf("dialog_car_info", "lock_allow_switch")
        val buttonIds = setOf("accept_button", "secondary_button")
        if (ids.any { it in consentIds }) return true
        if (buttonIds.all { it in ids }) return true
        return texts.any { containsAny(it, CONSENT_TEXTS) }
    }

    /**
     * Пункт меню «стоп» сервера GU. Сначала точное сравнение с пользовательскими надписями,
     * затем substring по builtin-ключам.
     */
    fun isStop(text: CharSequence): Boolean = equalsAny(text, aaStop) || containsAny(text, STOP)

    /**
     * Пункт меню «запустить» сервера GU.
     */
    fun isStart(text: CharSequence): Boolean = equalsAny(text, aaStart) || containsAny(text, START)

    /**
     * Пункт «Ещё» в меню AA по contentDescription: точное совпадение, а для ключей
     * с пробелом — substring.
     */
    fun isMore(desc: CharSequence?): Boolean {
        val t = norm(desc).trimEnd(*charArrayOf('.', '…'))
        if (t.isEmpty()) return false

        // Проверяем пользовательские надписи (точное совпадение или substring)
        if (aaMore.isNotEmpty() && aaMore.any { ex -> if (ex == t) true else if (ex.contains(' ')) t.contains(ex) else false }) return true

        // Fallback на builtin MORE
        if (MORE.isEmpty()) return false
        return MORE.any { k -> val nk = norm(k); if (nk == t) true else if (nk.contains(' ')) t.contains(nk) else false }
    }
}
