package com.torravel.headswap.aa

import androidx.annotation.StringRes
import com.torravel.headswap.R

/**
 * Пресет «Мой автомобиль»: название, марка для vehicle info AA ([make]) и настройки, которые он
 * применяет. Порядок объявления — порядок в списке выбора.
 */
enum class CarPreset(
    @StringRes val titleRes: Int,
    val make: String,
    val settings: CarSettings = CarSettings(),
) {
    CITROEN_C5_X(R.string.car_citroen_c5_x, "Citroen"),
    DONGFENG_DF6_2023(R.string.car_dongfeng_df6_2023, "Dongfeng"),
    HONDA_BREEZE_2(R.string.car_honda_breeze_2, "Honda"),
    HONDA_CRV_2026(R.string.car_honda_crv_2026, "Honda"),
    HONDA_CRV_2026_HYBRID(R.string.car_honda_crv_2026_hybrid, "Honda"),
    HONDA_CRV_6(R.string.car_honda_crv_6, "Honda"),
    HONDA_VEZEL_2022(R.string.car_honda_vezel_2022, "Honda"),
    HYUNDAI_ELANTRA_7(R.string.car_hyundai_elantra_7, "Hyundai"),
    HYUNDAI_IX35_2021(R.string.car_hyundai_ix35_2021, "Hyundai"),
    HYUNDAI_TUCSON_NX4C(R.string.car_hyundai_tucson_nx4c, "Hyundai"),
    JETTA_VS(R.string.car_jetta_vs, "Jetta"),
    KIA_K3_2023(R.string.car_kia_k3_2023, "Kia"),
    KIA_SPORTAGE_ACE(R.string.car_kia_sportage_ace, "Kia"),
    MAZDA_3_CN_2025(R.string.car_mazda_3_cn_2025, "Mazda"),
    MAZDA_CX50(R.string.car_mazda_cx50, "Mazda"),
    MAZDA_CX5_2025(R.string.car_mazda_cx5_2025, "Mazda"),
    MITSUBISHI_OUTLANDER_4(R.string.car_mitsubishi_outlander_4, "Mitsubishi"),
    PEUGEOT_5008_2024(R.string.car_peugeot_5008_2024, "Peugeot"),
    SKODA_KAMIQ_GT_2021(R.string.car_skoda_kamiq_gt_2021, "Skoda"),
    SKODA_OCTAVIA_PRO(R.string.car_skoda_octavia_pro, "Skoda"),
    TOYOTA_BZ4X(R.string.car_toyota_bz4x, "Toyota"),
    TOYOTA_COROLLA_CROSS_2024(R.string.car_toyota_corolla_cross_2024, "Toyota"),
    TOYOTA_LEVIN(R.string.car_toyota_levin, "Toyota"),
    TOYOTA_RAV4_2025(R.string.car_toyota_rav4_2025, "Toyota"),
    VW_BORA_2021(R.string.car_vw_bora_2021, "Volkswagen"),
    VW_DISCOVER_PRO_9_2(R.string.car_vw_discover_pro_9_2, "Volkswagen"),
    VW_GOLF_8_PRO(R.string.car_vw_golf_8_pro, "Volkswagen"),
    VW_GOLF_8_R_LINE(R.string.car_vw_golf_8_r_line, "Volkswagen"),
    VW_ID_UNYX(R.string.car_vw_id_unyx, "Volkswagen"),
    VW_LAMANDO_L(R.string.car_vw_lamando_l, "Volkswagen"),
    VW_SAGITAR_2021(R.string.car_vw_sagitar_2021, "Volkswagen"),
    VW_TAYRON_GTE_2020(R.string.car_vw_tayron_gte_2020, "Volkswagen");

    companion object {
        fun parse(key: String?): CarPreset? = entries.firstOrNull { it.name == key }
    }
}
