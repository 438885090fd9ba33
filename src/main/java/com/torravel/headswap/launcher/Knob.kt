/*
 * Abstract input commands KnobLogic produces from keys and rotary ticks.
 */
package com.torravel.headswap.launcher

enum class Knob { NEXT, PREVIOUS, UP, DOWN, LEFT, RIGHT, OK, HOME, NAVI, MUSIC }
