/*
 * Names the setup steps, each with a string key. StepInfo ties a step's content to its id here.
 */
package com.torravel.headswap.ui

enum class StepId(val key: String) {
    MODE("mode"),
    DEVMODE("devmode"),
    ACTIVATE("activate"),
    AA_DEV("aa_dev"),
    AA_UNKNOWN("aa_unknown"),
    AUTOSTART("autostart"),
    NOTIF("notif"),
    BACKGROUND("background"),
    MIC("mic"),
    BLUETOOTH("bluetooth"),
    LOCATION("location"),
    FIRST("first"),
    CAR("car"),
}
