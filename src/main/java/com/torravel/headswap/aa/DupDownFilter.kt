package com.torravel.headswap.aa

import com.torravel.headswap.R

// Фильтр повторных DOWN-нажатий той же удерживаемой клавиши. Дефолт = AUTO.
enum class DupDownFilter(val titleRes: Int) {
    AUTO(R.string.dup_down_auto),
    ON(R.string.dup_down_on),
    OFF(R.string.dup_down_off);

    companion object {
        val DEFAULT = AUTO

        // В режиме AUTO повторный DOWN отбрасывается, если пришёл не позже этого окна (мс).
        const val AUTO_WINDOW_MS = 150L

        fun parse(key: String?): DupDownFilter =
            entries.firstOrNull { it.name == key } ?: DEFAULT

        fun drop(mode: DupDownFilter, sameHeld: Boolean, sinceDownMs: Long): Boolean {
            // Only a repeat of the key already held can be dropped.
            if (!sameHeld) return false
            return when (mode) {
                OFF -> false
                ON -> true
                // A negative gap is kept. A repeat exactly 150 ms later is still dropped.
                AUTO -> sinceDownMs in 0..AUTO_WINDOW_MS
            }
        }
    }
}
