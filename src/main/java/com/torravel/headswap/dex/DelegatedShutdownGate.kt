/*
 * Runs a release action at most once. started is set before release runs, so a failed release is
 * not retried. Later close calls rethrow the stored failure or return quietly.
 */
package com.torravel.headswap.dex

class DelegatedShutdownGate {
    @Volatile
    var started: Boolean = false
        private set
    fun requireOpen() = check(!started) { "Служба рабочего стола уже завершена" }
    @Synchronized fun close(release: () -> Unit) {
        if (started) {
            failure?.let { throw it }
            return
        }
        started = true
        try {
            release()
        } catch (value: Throwable) {
            failure = value
            throw value
        }
    }

    private var failure: Throwable? = null
}
