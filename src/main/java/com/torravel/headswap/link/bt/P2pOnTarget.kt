/*
 * Decisions P2pPolicy.onTarget returns when a P2P target arrives.
 */
package com.torravel.headswap.link.bt

/**
 * RESTART only when P2P is already active.
 */
enum class P2pOnTarget { START, RESTART, SKIP }
