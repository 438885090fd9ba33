package com.torravel.headswap.ui

/**
 * Кандидат для отметки: пакет, системный ли он и его установщик ([installer], если известен).
 */
data class AppCandidate(val pkg: String, val isSystem: Boolean, val installer: String?)
