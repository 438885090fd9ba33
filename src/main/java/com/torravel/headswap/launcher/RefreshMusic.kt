/*
 * Delegates a music refresh, passing the model's selected player and the chip set.
 */
package com.torravel.headswap.launcher

import android.content.Context

internal suspend fun refreshMusic(ctx: Context, model: LauncherModel, chip: Set<String>) {
    MusicController.refresh(ctx, model.selectedPlayer, chip)
}
