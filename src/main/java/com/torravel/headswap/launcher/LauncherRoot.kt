package com.torravel.headswap.launcher

/** Снимок строки состояния с учётом настроек часов и даты. */
private suspend fun readStatus(model: LauncherModel): StatusInfo {
    // Passes the current clock and date settings so the snapshot matches them.
    return StatusReader.read(model.context, model.clock12h, model.dateMdy)
}
