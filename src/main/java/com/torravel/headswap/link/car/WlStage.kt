package com.torravel.headswap.link.car

/** Connection stage. */
enum class WlStage { OFF, WAIT, LINK, UP, NO_LINK }
