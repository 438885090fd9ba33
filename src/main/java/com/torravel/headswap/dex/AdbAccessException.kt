/*
 * An IOException that carries the ADB stage and reason, which classify returns directly.
 */
package com.torravel.headswap.dex

import java.io.IOException

class AdbAccessException(
    val stage: AdbStage,
    val reason: AdbReason,
) : IOException("[$stage/$reason]")
