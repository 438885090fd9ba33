package com.torravel.headswap.launcher

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the player list on the IO dispatcher into the produced state. */
internal suspend fun ProduceStateScope<List<String>>.loadPlayers(model: LauncherModel) {
    // Runs off the main thread; value is set back on the caller's dispatcher.
    value = withContext(Dispatchers.IO) { MusicController.players(model.context) }
}
