/*
 * Defines six fixed stage states in one shared UI package.
 */
package com.torravel.headswap.ui

/**
 * Declaration order sets each ordinal, from DONE at 0 to PEND at 5.
 */
enum class StageState { DONE, ACTIVE, PAUSE, ERR, TODO, PEND }
