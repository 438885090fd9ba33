/*
 * Declares five constants with no fields or behaviour.
 */
package com.torravel.headswap.link.car

enum class WlKind { CHOOSE, SETUP, READY, STATE, BOX_WAIT }
