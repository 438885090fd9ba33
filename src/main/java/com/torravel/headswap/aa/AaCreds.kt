package com.torravel.headswap.aa

import android.content.Context
import com.torravel.headswap.AppLog
import java.io.InputStream

/** Сертификаты head unit из assets `aa/<set>/` и их самотест без телефона. */
object AaCreds {
    /** Загруженный набор [set]. */
    class Loaded(val set: String, val creds: AapCredentials)

    private fun opener(ctx: Context): (String) -> InputStream = { name -> ctx.assets.open("aa/$name") }

    fun load(ctx: Context, set: String): Loaded = Loaded(set, AapCerts.load(opener(ctx), set))

    /**
     * Грузит выбранный набор и прогоняет [AapTlsSelfTest]; итог — в [AaState.cert],
     * [AaState.selftest] и, если сертификата нет, [AaState.setupError].
     */
    fun selfTest(ctx: Context): AapTlsSelfTest.Result {
        val set = AaPrefs(ctx).certSet
        val loaded = try {
            load(ctx, set)
        } catch (t: Throwable) {
            AaState.cert = "нет ($set)"
            AaState.selftest = "-"
            AaState.setupError = "Нет сертификата head unit: положите cert.pem и key.pem в app/src/main/assets/aa/$set/ (см. README)"
            AppLog.i("AA сертификат $set не загрузился: ${t.javaClass.simpleName}: ${t.message}")
            return AapTlsSelfTest.Result(set, false, "${t.javaClass.simpleName}: ${t.message}")
        }
        AaState.cert = "$set: ${loaded.creds.subject}"
        AaState.setupError = null
        val r = AapTlsSelfTest.run(opener(ctx), set)
        AaState.selftest = if (r.ok) "OK" else "FAIL"
        AppLog.i("AA selftest $set: ${if (r.ok) "OK" else "FAIL"} ${r.detail}")
        return r
    }
}
