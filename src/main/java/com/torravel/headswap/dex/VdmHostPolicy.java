/*
 * Decides by SDK level whether the VDM host or the uinput host may run, and builds the shell line
 * that starts either one detached through `app_process` with `--package` and `--pid`. Args.parse
 * reads those same two flags back on the started side. Each start command deletes its host's log
 * first and then sends stdout and stderr into a fresh copy.
 */
package com.torravel.headswap.dex;

/** Pure policy for starting the VDM host and the uinput host. */
public final class VdmHostPolicy {
    public static final String ENTRY = ManualAccessPolicy.DEX_CLASS_PACKAGE + ".VdmHostMain";
    public static final String UINPUT_ENTRY = ManualAccessPolicy.DEX_CLASS_PACKAGE + ".UinputHostMain";
    public static final String UINPUT_JAR = "/system/framework/uinput.jar";
    public static final String UINPUT_LOG = "/data/local/tmp/headswap-uinput-host.log";
    public static final String LOG = "/data/local/tmp/headswap-vdm-host.log";

    /**
     * The uinput range 33–35 ends below OPT_IN_SDK, so no level passes both uinputSdk and
     * supported.
     */
    public static final int OPT_IN_SDK = 36;
    public static final int MIN_SDK = 37;
    public static final int UINPUT_MIN_SDK = 33;
    public static final int UINPUT_MAX_SDK = 35;

    private VdmHostPolicy() {}

    /** Supported from MIN_SDK by default; OPT_IN_SDK only with the opt-in. */
    public static boolean supported(int sdk, boolean diagnosticOptIn) {
        // Example: SDK 36 passes only with the opt-in, 37 and above always pass, and 35 never
        // does.
        return sdk >= MIN_SDK || (diagnosticOptIn && optInAvailable(sdk));
    }

    /** Only OPT_IN_SDK can opt into diagnostic VDM. */
    public static boolean optInAvailable(int sdk) { return sdk == OPT_IN_SDK; }
    /** The uinput host is used only between UINPUT_MIN_SDK and UINPUT_MAX_SDK. */
    public static boolean uinputSdk(int sdk) { return sdk >= UINPUT_MIN_SDK && sdk <= UINPUT_MAX_SDK; }

    /**
     * Rejects a PID of 1 or less. The trailing `&` returns control to the shell at once while the
     * host keeps running under setsid and nohup.
     */
    public static String startCommand(String apkPath, String packageName, int appPid) {
        ManualAccessPolicy.requireApkPath(apkPath);
        ManualAccessPolicy.requirePackage(packageName);
        if (appPid <= 1) throw new IllegalArgumentException("Некорректный PID приложения");
        return "rm -f " + LOG + "; CLASSPATH='" + apkPath
                + "' /system/bin/setsid /system/bin/nohup "
                + "/system/bin/app_process / " + ENTRY + " --package " + packageName
                + " --pid " + appPid + " </dev/null >" + LOG + " 2>&1 &";
    }

    /**
     * Same shape as startCommand, but with its own entry class and log file, so the two hosts
     * never truncate each other's output.
     */
    public static String uinputStartCommand(String apkPath, String packageName, int appPid) {
        ManualAccessPolicy.requireApkPath(apkPath);
        ManualAccessPolicy.requirePackage(packageName);
        if (appPid <= 1) throw new IllegalArgumentException("Некорректный PID приложения");
        return "rm -f " + UINPUT_LOG + "; CLASSPATH='" + apkPath
                + "' /system/bin/setsid /system/bin/nohup "
                + "/system/bin/app_process / " + UINPUT_ENTRY + " --package " + packageName
                + " --pid " + appPid + " </dev/null >" + UINPUT_LOG + " 2>&1 &";
    }

    public static final class Args {
        public final String packageName;
        public final int appPid;

        Args(String packageName, int appPid) {
            this.packageName = packageName;
            this.appPid = appPid;
        }

        /**
         * Each flag is taken once and needs a following value. Any other token, or a repeated or
         * valueless flag, throws. A non-numeric PID fails in Integer.parseInt, and an absent one
         * stays 0 and is rejected below.
         */
        public static Args parse(String[] args) {
            String packageName = null;
            int appPid = 0;
            for (int i = 0; i < args.length; i++) {
                if ("--package".equals(args[i]) && i + 1 < args.length && packageName == null)
                    packageName = args[++i];
                else if ("--pid".equals(args[i]) && i + 1 < args.length && appPid == 0)
                    appPid = Integer.parseInt(args[++i]);
                else throw new IllegalArgumentException("Неизвестный параметр: " + args[i]);
            }
            ManualAccessPolicy.requirePackage(packageName);
            if (appPid <= 1) throw new IllegalArgumentException("Не указан --pid");
            return new Args(packageName, appPid);
        }
    }
}
