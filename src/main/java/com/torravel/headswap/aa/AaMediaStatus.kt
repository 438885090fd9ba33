package com.torravel.headswap.aa

/** MediaPlaybackStatus from AA (or the desktop player); null fields were absent. */
class AaMediaStatus(
    val state: Int?,
    val source: String?,
    val playbackSeconds: Int?,
    val shuffle: Boolean?,
    val repeat: Boolean?,
    val repeatOne: Boolean?,
) {
    val playing: Boolean get() = state == AaMeta.STATE_PLAYING

    override fun toString() =
        "state=${AaMeta.stateName(state)} source=$source pos=${playbackSeconds}s shuffle=$shuffle repeat=$repeat repeatOne=$repeatOne"
}
