package com.torravel.headswap

// Конфиг фич: список пар (имя, значение) и параметры Bluetooth головного устройства.
class FeatureConfig(
    val items: List<Pair<String, Int>>, // features: name + значение
    val huBtAudioSupport: Boolean?,
    val huBtName: String?,
    val huBtMac: String?,
) {
    /**
     * With duplicate names the first entry wins; null when the name is absent.
     */
    fun value(key: String): Int? = items.firstOrNull { it.first == key }?.second

    companion object {
        // Парсит protobuf-тело. null, если тело не разбирается.
        // Поле 2 — фичи {1: имя, 2: значение}; 3 — поддержка BT-аудио; 4 — имя BT; 5 — MAC BT.
        fun parse(body: ByteArray): FeatureConfig? {
            val root = PbReader.parse(body) ?: return null
            val f = ArrayList<Pair<String, Int>>()
            for (fd in PbReader.all(root, 2)) {
                val d = fd.data ?: continue
                // A malformed feature entry is skipped, but only an unparseable root makes the
                // whole result null.
                val parsed = PbReader.parse(d) ?: continue
                // A missing name becomes "?" and a missing value becomes -1, so the entry is still
                // kept.
                val name = PbReader.str(parsed, 1) ?: "?"
                val value = PbReader.int(parsed, 2) ?: -1
                f.add(name to value)
            }
            // BT audio is null without field 3; any nonzero value means true.
            return FeatureConfig(
                items = f,
                huBtAudioSupport = PbReader.int(root, 3)?.let { it != 0 },
                huBtName = PbReader.str(root, 4),
                huBtMac = PbReader.str(root, 5),
            )
        }
    }
}
