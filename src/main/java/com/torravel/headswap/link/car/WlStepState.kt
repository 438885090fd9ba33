/*
 * Per-step status; ERROR marks the failed step on warning screens.
 */
package com.torravel.headswap.link.car

enum class WlStepState { DONE, ACTIVE, WAIT, ERROR }
