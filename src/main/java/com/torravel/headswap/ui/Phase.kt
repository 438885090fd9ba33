/*
 * Six Phase values: OFF, WAITING, CONNECTED, RECONNECTING, PARKED and ERROR.
 */
package com.torravel.headswap.ui

enum class Phase { OFF, WAITING, CONNECTED, RECONNECTING, PARKED, ERROR }
