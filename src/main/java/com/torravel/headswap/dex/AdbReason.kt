/*
 * Maps each failure reason to the string resource that explains it to the user.
 */
package com.torravel.headswap.dex

import androidx.annotation.StringRes
import com.torravel.headswap.R

enum class AdbReason(@StringRes val messageRes: Int) {
    NO_WIFI(R.string.pa_err_no_wifi),
    INVALID_PORT(R.string.pa_err_port),
    INVALID_CODE(R.string.pa_err_code),
    NO_PAIRING_PORT(R.string.pa_err_no_pair_port),
    NO_CONNECT_PORT(R.string.pa_err_no_connect_port),
    REFUSED(R.string.pa_err_refused),
    TIMEOUT(R.string.pa_err_timeout),
    /**
     * NETWORK_UNREACHABLE reuses NO_WIFI's message, so the user sees the same text for both.
     */
    NETWORK_UNREACHABLE(R.string.pa_err_no_wifi),
    PERMISSION_DENIED(R.string.pa_err_permission),
    PAIR_REJECTED(R.string.pa_err_pair_rejected),
    NOT_PAIRED(R.string.pa_err_not_paired),
    TLS_HANDSHAKE(R.string.pa_err_tls),
    /**
     * TLS_HANDSHAKE and TLS_PROTOCOL share one message, so only the constant itself tells them
     * apart.
     */
    TLS_PROTOCOL(R.string.pa_err_tls),
    TLS_PROVIDER(R.string.pa_err_tls_provider),
    CONNECTION_CLOSED(R.string.pa_err_closed),
    IDENTITY_FAILURE(R.string.pa_err_identity),
    SHELL_REJECTED(R.string.pa_err_shell),
    PACKAGE_MISMATCH(R.string.pa_err_package),
    UNSUPPORTED_SHELL(R.string.pa_err_unsupported),
    DISPATCH_UNCONFIRMED(R.string.pa_err_dispatch),
    IO_FAILURE(R.string.pa_err_io),
    INTERNAL(R.string.pa_err_internal),
}
