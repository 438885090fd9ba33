/*
 * Lists nine phone actions as enum constants, visible only within this module.
 */
package com.torravel.headswap.launcher

internal enum class PhoneBtn {
    CALL,
    RECALL,
    ACCEPT,
    DECLINE,
    END,
    CANCEL,
    CONTACTS,
    MUTE,
    ALLOW
}
