/*
 * Declares three constants, PRI, OK and WARN, with no fields.
 */
package com.torravel.headswap.link.car

enum class WlDot { PRI, OK, WARN }
