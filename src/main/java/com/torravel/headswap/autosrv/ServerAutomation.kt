/*
 * Drives the Android Auto settings screen through a ServerUi to restart the head-unit server. It
 * returns an AutoOutcome with a result, a detail text and the milliseconds since construction.
 * Each wait polls one condition with its own five-second budget, and the first step that fails
 * returns at once with its own result, so later steps never run.
 */
package com.torravel.headswap.autosrv

/**
 * Сценарий перезапуска сервера ГУ в настройках Android Auto: экран, настройки AA, согласие,
 * меню «Ещё», «остановить» (если сервер уже идёт), «запустить», возврат в приложение.
 * [onStarted] вызывается сразу после нажатия «запустить».
 */
class ServerAutomation(
    private val ui: ServerUi,
    private val log: (String) -> Unit,
    private val onStarted: () -> Unit,
) {
    /**
     * Taken at construction, so the elapsed time in every outcome includes any delay before
     * restart is called.
     */
    private val t0 = ui.now()

    private fun outcome(result: AutoResult, detail: String) = AutoOutcome(result, detail, ui.now() - t0)

    /** Повторяет [step] каждые [POLL_MS], пока он не вернёт true или не выйдет [STEP_MS]. */
    private fun waitFor(step: () -> Boolean): Boolean {
        // The step runs once more at the deadline before giving up: with 5000 and 200 ms it gets
        // about 26 tries.
        val deadline = ui.now() + STEP_MS
        while (true) {
            if (step()) return true
            if (ui.now() >= deadline) return false
            ui.sleep(POLL_MS)
        }
    }

    private fun menuShown(): Boolean =
        ui.texts().any { AutoServerText.isStart(it) || AutoServerText.isStop(it) }

    /**
     * Two waits in a row, so opening the menu may take up to about ten seconds.
     */
    private fun openMenu(): Boolean = waitFor { ui.clickMore() } && waitFor { menuShown() }

    fun restart(): AutoOutcome {
        val (ready, screen) = ui.prepareScreen()
        log("экран: $screen")
        if (!ready) return outcome(AutoResult.LOCKED, screen)
        if (!ui.openAaSettings()) return outcome(AutoResult.ERROR, "настройки AA не открылись")
        if (!waitFor { ui.aaVisible() }) return outcome(AutoResult.TIMEOUT, "окно AA не появилось")
        if (AutoServerText.isConsent(ui.viewIds(), ui.texts())) {
            return outcome(AutoResult.CONSENT, AutoServerPolicy.CONSENT_SKIP)
        }
        if (!openMenu()) return outcome(AutoResult.NOT_FOUND, "меню «Ещё» не открылось: ${ui.dump()}")
        if (ui.clickText { it != null && AutoServerText.isStop(it) }) {
            log("сервер ГУ уже запущен, останавливаю")
            if (!openMenu()) return outcome(AutoResult.NOT_FOUND, "меню «Ещё» после остановки: ${ui.dump()}")
        }
        if (!ui.clickText { it != null && AutoServerText.isStart(it) }) {
            ui.back()
            return outcome(AutoResult.NOT_FOUND, "пункт запуска не найден: ${ui.dump()}")
        }
        onStarted()
        log("сервер ГУ запущен")
        ui.returnToApp()
        return outcome(AutoResult.OK, "сервер ГУ запущен")
    }

    private companion object {
        const val STEP_MS = 5_000L
        const val POLL_MS = 200L
    }
}
