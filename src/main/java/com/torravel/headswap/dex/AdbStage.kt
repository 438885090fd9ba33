/*
 * Names seven stages, from validation through pairing and connect to dispatch.
 */
package com.torravel.headswap.dex

enum class AdbStage {
    VALIDATE,
    IDENTITY,
    PAIR_CONNECT,
    PAIR_HANDSHAKE,
    CONNECT,
    SHELL,
    DISPATCH,
}
