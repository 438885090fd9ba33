package com.torravel.headswap.launcher

/** A head-up banner: the item shown and its sequence number. */
class HeadsUp(val item: NotifItem, val seq: Int)
