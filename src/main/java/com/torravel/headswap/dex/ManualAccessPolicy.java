/*
 * Builds and checks the shell commands that start an instrumentation-based access launcher through
 * app_process and am. It also parses the /proc data and output lines used to confirm and stop that
 * launcher. Options carries a package name, a 32-hex-digit token and flags. The command builders
 * validate Options first and throw IllegalArgumentException on bad input. parseIdentity turns
 * /proc status, cmdline and stat into an Identity, which ownsLauncher, isAppProcess, sameProcess
 * and guardedKillCommand compare against expected values. ReadyOutput is fed the launcher's output
 * one line at a time and accumulates the outcome.
 */
package com.torravel.headswap.dex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ManualAccessPolicy {
    /**
     * Takes everything before the last dot of this class's own name, which gives
     * com.torravel.headswap.dex here, so ENTRY and INSTRUMENTATION_CLASS are built from this
     * class's package.
     */
    static final String DEX_CLASS_PACKAGE =
            ManualAccessPolicy.class.getName().substring(0, ManualAccessPolicy.class.getName().lastIndexOf('.'));
    public static final String ENTRY = DEX_CLASS_PACKAGE + ".ManualAccessLauncher";
    public static final String INSTRUMENTATION_CLASS =
            DEX_CLASS_PACKAGE + ".DelegatedDesktopInstrumentation";
    public static final String NOTIFICATION_LISTENER_CLASS =
            "com.torravel.headswap.notify.HeadswapNotificationListener";
    static final String MAIN_ACTIVITY = "com.torravel.headswap.MainActivity";
    public static final String AM_CLASS = "com.android.commands.am.Am";
    public static final String NO_HIDDEN_API_CHECKS = "--no-hidden-api-checks";
    public static final String TOKEN_ARGUMENT = "headswap_activation_token";
    public static final String AUDIO_ARGUMENT = "headswap_audio";
    /**
     * Sixteen random bytes print as 32 lowercase hex digits, exactly the form TOKEN accepts.
     */
    public static final int TOKEN_BYTES = 16;

    private static final Pattern TOKEN = Pattern.compile("[0-9a-f]{32}");
    /**
     * Needs at least two dot-separated segments, each starting with a letter: "com.example"
     * passes, while "example" and "com..x" fail. Only letters, digits, underscores and dots can
     * therefore reach the unquoted command strings.
     */
    private static final Pattern PACKAGE =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    /**
     * The path must be absolute and end in .apk, and the character set excludes spaces and quotes,
     * so it can follow CLASSPATH= without quoting.
     */
    private static final Pattern APK_PATH =
            Pattern.compile("/[A-Za-z0-9_./~=+-]+\\.apk");
    /**
     * MULTILINE lets ^ and $ match the Uid line inside the whole status text; the four groups are
     * the real, effective, saved and filesystem UIDs.
     */
    private static final Pattern UID = Pattern.compile(
            "^Uid:\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*$", Pattern.MULTILINE);

    private ManualAccessPolicy() {}

    /**
     * Gives the package/class form that am instrument takes, e.g.
     * "com.a.b/com.torravel.headswap.dex.DelegatedDesktopInstrumentation".
     */
    public static String component(String packageName) {
        requirePackage(packageName);
        return packageName + "/" + INSTRUMENTATION_CLASS;
    }

    public static String notificationListener(String packageName) {
        requirePackage(packageName);
        return packageName + "/" + NOTIFICATION_LISTENER_CLASS;
    }

    /**
     * ownsLauncher checks that a process's argv after the Am class name equals this list exactly,
     * so any change to the order or content here changes what counts as the launcher. -w waits for
     * the instrumentation and -r gives the raw lines that ReadyOutput parses.
     */
    public static List<String> arguments(Options options) {
        requirePackage(options.packageName);
        requireToken(options.token);
        List<String> out = new ArrayList<>(Arrays.asList(
                "instrument", "-w", "-r", NO_HIDDEN_API_CHECKS,
                "-e", TOKEN_ARGUMENT, options.token));
        // The audio extra adds three entries only when requested.
        if (options.audio) out.addAll(Arrays.asList("-e", AUDIO_ARGUMENT, "true"));
        out.add(component(options.packageName));
        return Collections.unmodifiableList(out);
    }

    public static String launchCommand(Options options) {
        // The shell prints its own PID, then exec replaces the shell with am, so that PID becomes
        // the am process that ReadyOutput.pid records.
        return "echo HEADSWAP_ACCESS_LAUNCHER_PID=$$; exec am "
                + String.join(" ", arguments(options));
    }

    /**
     * Starts MainActivity on display 0 for the current user through its launcher intent.
     */
    public static List<String> openAppArguments(String packageName) {
        requirePackage(packageName);
        return Collections.unmodifiableList(Arrays.asList(
                "start", "--user", "current", "--display", "0",
                "-a", "android.intent.action.MAIN",
                "-c", "android.intent.category.LAUNCHER",
                "-n", packageName + "/" + MAIN_ACTIVITY
        ));
    }

    public static String newToken() {
        byte[] random = new byte[TOKEN_BYTES];
        new SecureRandom().nextBytes(random);
        StringBuilder out = new StringBuilder(TOKEN_BYTES * 2);
        // The value & 0xff step maps the signed byte to 0..255, so byte -1 prints as "ff" and not
        // as a negative number; Locale.ROOT keeps the digits ASCII.
        for (byte value : random) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    public static boolean isValidToken(String token) {
        return token != null && TOKEN.matcher(token).matches();
    }

    /** Compares two valid activation tokens in constant time. */
    public static boolean tokensMatch(String expected, String presented) {
        // Both sides are validated first, so null never reaches getBytes and both byte arrays are
        // 32 long.
        if (!isValidToken(expected) || !isValidToken(presented)) return false;
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.US_ASCII),
                presented.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The -d flag sends the command to the single USB-connected device.
     */
    public static String adbCommand(String apkPath, Options options) {
        return "adb -d shell " + shellCommand(apkPath, options);
    }

    public static String shellCommand(String apkPath, Options options) {
        requireApkPath(apkPath);
        requirePackage(options.packageName);
        requireToken(options.token);
        // app_process runs ENTRY from the APK on CLASSPATH. The flags written here are the ones
        // Options.parse accepts, each at most once.
        return "CLASSPATH=" + apkPath
                + " app_process / " + ENTRY
                + " --package " + options.packageName
                + " --token " + options.token
                + (options.audio ? " --audio" : "")
                + (options.vdm ? " --vdm" : "");
    }

    public static void requireApkPath(String apkPath) {
        if (apkPath == null || !APK_PATH.matcher(apkPath).matches())
            throw new IllegalArgumentException("Некорректный путь к APK");
    }

    public static void requirePackage(String value) {
        if (value == null || !PACKAGE.matcher(value).matches())
            throw new IllegalArgumentException("Некорректное имя пакета");
    }

    private static void requireToken(String token) {
        if (!isValidToken(token)) throw new IllegalArgumentException("Некорректный токен запуска");
    }

    /**
     * When built by parse, help is true only for a lone --help, and packageName and token are then
     * null.
     */
    public static final class Options {
        public final boolean audio;
        public final boolean help;
        public final boolean vdm;
        public final String packageName;
        public final String token;

        /**
         * This form leaves vdm false.
         */
        public Options(boolean audio, boolean help, String packageName, String token) {
            this(audio, help, packageName, token, false);
        }

        public Options(boolean audio, boolean help, String packageName, String token, boolean vdm) {
            this.audio = audio; this.help = help;
            this.packageName = packageName; this.token = token; this.vdm = vdm;
        }

        public static Options parse(String[] args) {
            boolean audio = false, help = false, vdm = false;
            String pkg = null, token = null;
            // Each flag may appear once, and --package and --token take the next argument.
            // Example: ["--package","com.a.b","--token",t,"--audio"] yields pkg com.a.b, token t
            // and audio true.
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--help":
                        if (help) throw new IllegalArgumentException("Повторный --help");
                        help = true; break;
                    case "--audio":
                        if (audio) throw new IllegalArgumentException("Повторный --audio");
                        audio = true; break;
                    case "--vdm":
                        if (vdm) throw new IllegalArgumentException("Повторный --vdm");
                        vdm = true; break;
                    case "--package":
                        if (pkg != null) throw new IllegalArgumentException("Повторный --package");
                        // ++i moves onto the value so the loop's i++ then steps past it; value
                        // throws if the flag is the last argument.
                        pkg = value(args, ++i, "--package"); break;
                    case "--token":
                        if (token != null) throw new IllegalArgumentException("Повторный --token");
                        token = value(args, ++i, "--token"); break;
                    default: throw new IllegalArgumentException("Неизвестный параметр: " + args[i]);
                }
            }
            // --help cannot be combined with any other flag.
            if (help) {
                if (audio || vdm || pkg != null || token != null)
                    throw new IllegalArgumentException("--help используется отдельно");
                return new Options(false, true, null, null);
            }
            if (pkg == null) throw new IllegalArgumentException("Не указан --package");
            if (token == null) throw new IllegalArgumentException("Не указан --token");
            // Validating here means every non-help Options returned holds a well-formed package
            // and token.
            requirePackage(pkg); requireToken(token);
            return new Options(audio, false, pkg, token, vdm);
        }

        private static String value(String[] args, int i, String name) {
            if (i >= args.length) throw new IllegalArgumentException("У " + name + " нет значения");
            return args[i];
        }
    }

    /**
     * uids holds the four Uid values from status, argv the cmdline split at NUL bytes, and
     * startTicks the start-time field of stat.
     */
    public static final class Identity {
        public final int pid;
        public final long startTicks;
        public final long[] uids;
        public final List<String> argv;
        private Identity(int pid, long startTicks, long[] uids, List<String> argv) {
            this.pid = pid; this.startTicks = startTicks; this.uids = uids;
            this.argv = Collections.unmodifiableList(argv);
        }
    }

    /** Parses a process's /proc status, cmdline and stat into an Identity, rejecting malformed input. */
    public static Identity parseIdentity(int pid, String status, byte[] nulSeparatedCmdline,
            String stat) {
        // Size caps bound the parsing work, and pids 0 and 1 are refused.
        if (pid <= 1 || nulSeparatedCmdline.length > 16_384
                || nulSeparatedCmdline.length == 0 || status.length() > 16_384
                || stat.length() > 8_192)
            throw new IllegalArgumentException("Некорректные данные процесса");
        Matcher uid = UID.matcher(status);
        // Exactly one Uid line must exist: none fails here, and a second one fails after the
        // values are read.
        if (!uid.find()) throw new IllegalArgumentException("UID процесса не найден");
        long[] uids = new long[4];
        for (int i = 0; i < uids.length; i++) uids[i] = Long.parseLong(uid.group(i + 1));
        if (uid.find()) throw new IllegalArgumentException("Повторный UID процесса");

        List<String> argv = new ArrayList<>();
        int start = 0;
        // Splits at each NUL and skips empty segments from consecutive NULs. For the bytes
        // "am\0\0x\0", argv becomes ["am","x"] and start ends at 6, equal to the length.
        for (int i = 0; i < nulSeparatedCmdline.length; i++) {
            if (nulSeparatedCmdline[i] != 0) continue;
            if (i != start) {
                String value = new String(nulSeparatedCmdline, start, i - start, StandardCharsets.UTF_8);
                // Re-encoding and comparing rejects bytes that are not valid UTF-8, because
                // decoding would replace them with U+FFFD and change the bytes.
                if (!Arrays.equals(value.getBytes(StandardCharsets.UTF_8),
                        Arrays.copyOfRange(nulSeparatedCmdline, start, i)))
                    throw new IllegalArgumentException("Некорректная кодировка процесса");
                for (int c = 0; c < value.length(); c++) {
                    char ch = value.charAt(c);
                    // Rejecting characters below space and DEL also keeps newlines out of argv,
                    // whose entries guardedKillCommand joins with newlines.
                    if (ch < 0x20 || ch == 0x7f)
                        throw new IllegalArgumentException("Управляющий символ в аргументе процесса");
                }
                argv.add(value);
            }
            start = i + 1;
        }
        // start equals the length only when the last byte is NUL, so an unterminated final
        // argument fails here.
        if (start != nulSeparatedCmdline.length || argv.isEmpty())
            throw new IllegalArgumentException("Нет завершающего NUL процесса");

        // stat begins "pid (comm) ...", and comm may contain spaces or parentheses, so the pid
        // ends at the first space and the other fields start after the last ')'.
        int open = stat.indexOf(' '), close = stat.lastIndexOf(')');
        if (open <= 0 || close <= open ||
                Integer.parseInt(stat.substring(0, open)) != pid)
            throw new IllegalArgumentException("PID не совпал");
        // After the closing parenthesis the first field is the state (stat field 3), so fields[19]
        // is field 22, the process start time in clock ticks.
        String[] fields = stat.substring(close + 1).trim().split("\\s+");
        if (fields.length < 20) throw new IllegalArgumentException("Короткий stat процесса");
        long starttime = Long.parseLong(fields[19]);
        if (starttime <= 0) throw new IllegalArgumentException("Некорректное время запуска процесса");
        return new Identity(pid, starttime, uids, argv);
    }

    /**
     * Every one of the four UIDs must be 2000, and argv after the first Am class name must equal
     * arguments(options). arguments throws if the package name is malformed.
     */
    public static boolean ownsLauncher(Identity identity, Options options) {
        if (identity == null || options == null || !isValidToken(options.token)) return false;
        for (long value : identity.uids) if (value != 2000L) return false;
        int marker = identity.argv.indexOf(AM_CLASS);
        return marker >= 0 && identity.argv.subList(marker + 1,
                identity.argv.size()).equals(arguments(options));
    }

    /** Accepts only a process whose UIDs all equal the expected one and whose sole argument matches. */
    public static boolean isAppProcess(Identity identity, long expectedUid,
            String expectedFirstArgument) {
        // An expectedUid below 10000 is refused.
        if (identity == null || expectedUid < 10_000L || expectedFirstArgument == null) return false;
        for (long value : identity.uids) if (value != expectedUid) return false;
        return identity.argv.size() == 1 && identity.argv.get(0).equals(expectedFirstArgument);
    }

    /** Compares PID and start time so a reused PID is not taken for the same process. */
    public static boolean sameProcess(Identity expected, Identity observed) {
        return expected != null && observed != null && expected.pid == observed.pid &&
                expected.startTicks == observed.startTicks;
    }

    /** Builds a shell script that kills the launcher only if its UIDs, argv and start time still match. */
    public static String guardedKillCommand(Identity identity, Options options) {
        if (!ownsLauncher(identity, options))
            throw new IllegalArgumentException("Процесс запуска не принадлежит этой активации");
        // Joined with newlines to match the script, which turns cmdline NULs into newlines; $( )
        // strips the trailing one. For example, ["app_process","/"] becomes "app_process\n/".
        String expected = String.join("\n", identity.argv);
        // The script exits 41 on a UID mismatch, 42 or 44 if cmdline or stat cannot be read, 43 on
        // an argv mismatch and 45 on a start-time mismatch; kill runs only after every check
        // passes. ${s##*) } drops everything through the last ") ", so ${20} matches fields[19] in
        // parseIdentity.
        return "p=" + identity.pid + "\n"
                + "test \"$(awk '/^Uid:/ {print $2 \":\" $3 \":\" $4 \":\" $5}' "
                + "/proc/$p/status)\" = 2000:2000:2000:2000 || exit 41\n"
                + "a=$(tr '\\000' '\\n' < /proc/$p/cmdline) || exit 42\n"
                + "expected=" + quote(expected) + "\n"
                + "test \"$a\" = \"$expected\" || exit 43\n"
                + "s=$(cat /proc/$p/stat) || exit 44\n"
                + "s=${s##*) }\n"
                + "set -- $s\n"
                + "test \"${20}\" = " + identity.startTicks + " || exit 45\n"
                + "kill -KILL \"$p\"";
    }

    private static String quote(String value) {
        // Each embedded ' becomes '"'"', so "it's" turns into 'it'"'"'s' and the shell reads it
        // literally.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * ready becomes true only when a status bundle reports ready and a pid, then ends with status
     * code 0 while no failure is recorded.
     */
    public static final class ReadyOutput {
        public boolean ready;
        /** App-reported media control capability. */
        public boolean mediaControl;
        /** App-reported playback audio capability. */
        public boolean playbackAudio;
        /** PID of the app process reported in the successful bundle. */
        public Integer appPid;
        /**
         * The launcher PID echoed by launchCommand, which is the am process after exec.
         */
        public Integer pid;
        /**
         * Set by error lines; headswap_access_error lines overwrite it, while am's own failure
         * lines keep an earlier message.
         */
        public String failure;
        /** Partial status belongs to one instrumentation bundle and is committed only after its status-code line. */
        private boolean bundleAudio;
        private boolean bundleMediaControl;
        private boolean bundleReady;
        private Integer bundlePid;

        public void feed(String line) {
            // Trimming lets prefixes match despite surrounding whitespace; lines matching no
            // branch are ignored.
            if (line == null || line.length() > 8_192) {
                throw new IllegalArgumentException("Некорректный ответ запуска");
            }
            String value = line.trim();
            // This prefix is echoed by launchCommand before it execs am.
            if (value.startsWith("HEADSWAP_ACCESS_LAUNCHER_PID=")) {
                // Passing the current pid lets a repeat of the same value through but makes a
                // different second value throw.
                pid = (int) parsePid(value.substring("HEADSWAP_ACCESS_LAUNCHER_PID=".length()),
                        pid, "запуска");
            } else if (value.startsWith("INSTRUMENTATION_RESULT: headswap_access_error=")
                    || value.startsWith("INSTRUMENTATION_STATUS: headswap_access_error=")) {
                String text = value.substring(value.indexOf('=') + 1).trim();
                // An empty error still records a failure, using a default message.
                if (text.isEmpty()) text = "HeadSwap отклонил активацию";
                failure = conciseText(text);
                ready = false;
                resetBundle();
            } else if (value.equals("INSTRUMENTATION_STATUS: headswap_access=ready")) {
                bundleReady = true;
            } else if (value.startsWith("INSTRUMENTATION_STATUS: headswap_pid=")) {
                // Nothing earlier is checked here, so a later pid line replaces the pending bundle
                // pid.
                bundlePid = (int) parsePid(value.substring(value.indexOf('=') + 1),
                        null, "приложения");
            } else if (value.equals("INSTRUMENTATION_STATUS: headswap_media_control=true")) {
                bundleMediaControl = true;
            } else if (value.equals("INSTRUMENTATION_STATUS: headswap_playback_audio=true")) {
                bundleAudio = true;
            } else if (value.startsWith("INSTRUMENTATION_STATUS_CODE:")) {
                // Example: lines ready, pid=1234 and status code 0 set ready and appPid 1234. A
                // code of -1 or a missing pid line discards the bundle and leaves earlier results
                // unchanged.
                if (failure == null && value.equals("INSTRUMENTATION_STATUS_CODE: 0") && bundleReady
                        && bundlePid != null) {
                    ready = true;
                    appPid = bundlePid;
                    mediaControl = bundleMediaControl;
                    playbackAudio = bundleAudio;
                }
                resetBundle();
            } else if (value.startsWith("INSTRUMENTATION_FAILED:")
                    || value.startsWith("INSTRUMENTATION_RESULT: shortMsg=")) {
                if (failure == null) failure = conciseText(value);
                ready = false;
                resetBundle();
            }
        }

        private void resetBundle() {
            bundleAudio = false;
            bundleMediaControl = false;
            bundleReady = false;
            bundlePid = null;
        }

        /**
         * The regex allows 1 to 10 digits with no leading zero, so parseLong cannot overflow. A
         * value such as 9999999999 still throws for exceeding Integer.MAX_VALUE.
         */
        private static long parsePid(String text, Integer existing, String role) {
            if (!text.matches("[1-9][0-9]{0,9}")) {
                throw new IllegalArgumentException("Некорректный PID " + role);
            }
            long value = Long.parseLong(text);
            if (value <= 1 || value > Integer.MAX_VALUE ||
                    (existing != null && existing != value)) {
                throw new IllegalArgumentException("PID " + role + " изменился");
            }
            return value;
        }
    }

    /** Summarizes up to four causes of a failure in one bounded line. */
    public static String conciseFailure(Throwable error) {
        StringBuilder full = new StringBuilder();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = error;
        // Follows getCause for at most four levels, and the identity set stops the walk if a cause
        // repeats.
        for (int depth = 0; current != null && depth < 4 && seen.add(current); depth++) {
            String message = current.getMessage();
            String part = current.getClass().getSimpleName() +
                    (message == null || message.trim().isEmpty() ? "" : ": " + message);
            if (full.length() > 0) full.append("; причина: ");
            full.append(part);
            current = current.getCause();
        }
        // A null error yields the default text.
        if (full.length() == 0) full.append("Ошибка активации HeadSwap");
        return conciseText(full.toString());
    }

    private static String conciseText(String text) {
        // Runs of control characters and whitespace, newlines included, collapse to one space. A
        // 700-character result keeps 637 characters and gains "...".
        String one = text.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        return one.length() <= 640 ? one : one.substring(0, 637) + "...";
    }
}
