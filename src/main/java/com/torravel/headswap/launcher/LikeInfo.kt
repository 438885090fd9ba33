package com.torravel.headswap.launcher

/** A like action together with the current liked state. */
data class LikeInfo(val action: MusicLogic.Action, val liked: Boolean)
