/*
 * Builds the shell commands that start a detached phone-activation process through `app_process`,
 * tags each attempt with a random nonce, and reads back what that attempt left behind. A caller
 * gets a nonce from newNonce and runs the script from dispatchCommand. dispatchAccepted then
 * confirms the echoed marker. The caller polls the attempt's log through readLogCommand and reads
 * it with failureMessage and logShowsReady. progress decides whether the attempt is still pending,
 * and shouldAutoReactivate decides when a new attempt may start. All methods are static and keep
 * no state between calls.
 */
package com.torravel.headswap.dex;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/** Pure policy for starting phone activation on the device and tracking its progress. */
public final class PhoneActivationPolicy {
    public static final String ENTRY = ManualAccessPolicy.DEX_CLASS_PACKAGE + ".PhoneActivationLauncher";

    /**
     * Window in which an unverified attempt counts as PENDING in progress: 60 000 ms, or one
     * minute.
     */
    public static final long DEADLINE_MS = 60_000L;
    /**
     * Minimum gap between automatic restarts: 5 × 60 000 = 300 000 ms.
     */
    public static final long AUTO_COOLDOWN_MS = 5 * 60_000L;
    public static final int FIXED_TCP_PORT = 5555;
    public static final String DISPATCHED = "HEADSWAP_PHONE_DISPATCHED=";
    public static final String FAILURE_PREFIX = "Активация не завершена:";
    /** Transient helper file keyed by a fresh random attempt identifier. */
    private static final String LOG_PREFIX = "/data/local/tmp/headswap-phone-";
    /** Prune only this app-owned transient family; never broad-delete `/data/local/tmp`. */
    public static final String REMOVE_LOGS = "rm -f " + LOG_PREFIX + "*.log";
    /**
     * Checks that the three executables used by dispatchCommand exist and are executable.
     */
    public static final String PREFLIGHT = "test -x /system/bin/setsid && test -x /system/bin/nohup "
            + "&& test -x /system/bin/app_process";
    /**
     * Byte count passed to `tail -c`, so at most the last 2 000 bytes of a log are read.
     */
    private static final int LOG_LIMIT = 2_000;
    /**
     * Exactly 16 lowercase hex digits, the format newNonce produces; only such strings are put
     * into a file path or a shell line.
     */
    private static final Pattern NONCE = Pattern.compile("[0-9a-f]{16}");
    private static final Pattern CODE = Pattern.compile("[0-9]{6}");

    public enum Progress { PENDING, READY, EXPIRED }

    private PhoneActivationPolicy() {}

    /**
     * Draws 8 random bytes and writes each as two lowercase hex digits. The `& 0xff` turns byte -1
     * into 255, giving "ff" instead of a sign-extended value.
     */
    public static String newNonce() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder(16);
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    public static boolean isValidNonce(String value) {
        return value != null && NONCE.matcher(value).matches();
    }

    public static boolean isValidCode(String value) {
        return value != null && CODE.matcher(value).matches();
    }

    /**
     * Throws on any nonce that fails isValidNonce, so dispatchCommand and readLogCommand reject
     * bad nonces through this call.
     */
    public static String logPath(String nonce) {
        if (!isValidNonce(nonce)) throw new IllegalArgumentException("Некорректный номер запуска");
        return LOG_PREFIX + nonce + ".log";
    }

    /**
     * Throws on a rejected APK path, null options, options.help set, or a bad nonce. The `rm` line
     * runs before the launch, so the log this attempt creates through its redirect is not removed
     * with the old ones.
     */
    public static String dispatchCommand(String apkPath, ManualAccessPolicy.Options options, String nonce) {
        ManualAccessPolicy.requireApkPath(apkPath);
        if (options == null || options.help) throw new IllegalArgumentException("Некорректные параметры активации");
        // Validates the options; the command line is built below.
        ManualAccessPolicy.arguments(options);
        String log = logPath(nonce);
        // `app_process` runs detached; the echoed nonce confirms that the command was dispatched.
        return REMOVE_LOGS + "\n"
                + "CLASSPATH='" + apkPath + "' /system/bin/setsid /system/bin/nohup "
                + "/system/bin/app_process / " + ENTRY
                + " --package " + options.packageName + " --token " + options.token
                + (options.audio ? " --audio" : "") + (options.vdm ? " --vdm" : "")
                + " </dev/null >" + log + " 2>&1 &\n"
                + "echo " + DISPATCHED + nonce;
    }

    /**
     * Needs exit code 0 and one line that, once trimmed, equals marker plus nonce; splitting on
     * `\r?\n` also accepts CRLF output.
     */
    public static boolean dispatchAccepted(int exitCode, String output, String nonce) {
        if (exitCode != 0 || output == null || !isValidNonce(nonce)) return false;
        for (String line : output.split("\\r?\\n"))
            if (line.trim().equals(DISPATCHED + nonce)) return true;
        return false;
    }

    /**
     * Trimming lets a shell reply such as "2000\n" match the shell user id.
     */
    public static boolean isShellUid(String value) {
        return value != null && value.trim().equals("2000");
    }

    /**
     * Keeps the order notification, fixed, then trusted port, drops invalid ports and keeps only
     * the first copy of each. Example: (5555, 5555, 0) gives [5555].
     */
    public static int[] autoPorts(int notificationPort, int trustedPort) {
        int[] candidates = new int[]{notificationPort, FIXED_TCP_PORT, trustedPort};
        int[] ports = new int[candidates.length];
        int count = 0;
        for (int candidate : candidates) {
            if (!isValidPort(candidate)) continue;
            boolean duplicate = false;
            for (int index = 0; index < count; index++)
                if (ports[index] == candidate) duplicate = true;
            if (!duplicate) ports[count++] = candidate;
        }
        return Arrays.copyOf(ports, count);
    }

    /**
     * Needs an exact "package:<name>" line, so a longer name that merely starts with packageName
     * does not match.
     */
    public static boolean packageListed(String output, String packageName) {
        if (output == null || packageName == null) return false;
        for (String line : output.split("\\r?\\n"))
            if (line.trim().equals("package:" + packageName)) return true;
        return false;
    }

    /**
     * Stderr is discarded, so a missing log yields empty output instead of an error text.
     */
    public static String readLogCommand(String nonce) {
        return "tail -c " + LOG_LIMIT + ' ' + logPath(nonce) + " 2>/dev/null";
    }

    /**
     * Uses the first line that begins with FAILURE_PREFIX, without trimming. Runs of control or
     * space characters become one space, and the result is trimmed and capped at 400 chars. An
     * empty result gives a generic text, and no matching line gives null.
     */
    public static String failureMessage(String logTail) {
        if (logTail == null) return null;
        for (String line : logTail.split("\\r?\\n")) {
            if (!line.startsWith(FAILURE_PREFIX)) continue;
            String message = line.substring(FAILURE_PREFIX.length())
                    .replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
            return message.isEmpty() ? "ошибка Android"
                    : message.substring(0, Math.min(message.length(), 400));
        }
        return null;
    }

    /**
     * Matches the marker anywhere in the tail, not only as a whole line.
     */
    public static boolean logShowsReady(String logTail) {
        return logTail != null && logTail.contains("HEADSWAP_READY");
    }

    /**
     * A verified READY wins even after the deadline. Example: start 1 000, now 61 000 is still
     * PENDING and now 61 001 is EXPIRED. A non-positive start or a clock that moved backwards also
     * means EXPIRED.
     */
    public static Progress progress(long startMs, long nowMs, boolean verifiedReady) {
        if (verifiedReady) return Progress.READY;
        long elapsed = nowMs - startMs;
        if (startMs <= 0 || elapsed < 0 || elapsed > DEADLINE_MS) return Progress.EXPIRED;
        return Progress.PENDING;
    }

    public static boolean isValidPort(int value) {
        return value >= 1 && value <= 65_535;
    }

    /**
     * Restart activation automatically only when all enabling conditions hold, no blocking state is set,
     * and the cooldown since the last start has passed.
     */
    public static boolean shouldAutoReactivate(boolean optedIn, boolean shellAuthorized,
                                               boolean activeOnCurrentBoot, boolean adbConnected, boolean phaseActive,
                                               boolean phoneFailed, long lastStartMs, long nowMs) {
        // A non-positive lastStartMs or a clock earlier than lastStartMs counts as cooldown
        // passed. Example: last 1 000, now 300 999 gives false; now 301 000 gives true.
        return optedIn && shellAuthorized && !activeOnCurrentBoot && adbConnected && !phaseActive
                && !phoneFailed
                && (lastStartMs <= 0 || nowMs < lastStartMs || nowMs - lastStartMs >= AUTO_COOLDOWN_MS);
    }
}
