/*
 * Runs the access launcher and, when it returns a non-zero code, tries to open the app's main
 * activity with am start before exiting with that same code. Opening the app is best effort, and
 * any failure, including unparsable arguments, is ignored.
 */
package com.torravel.headswap.dex;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class PhoneActivationLauncher {
    private PhoneActivationLauncher() {}

    public static void main(String[] args) {
        int code = ManualAccessLauncher.run(args);
        if (code != 0) openApp(args);
        System.exit(code);
    }

    private static void openApp(String[] args) {
        try {
            List<String> arguments = ManualAccessPolicy.openAppArguments(
                    ManualAccessPolicy.Options.parse(args).packageName);
            String[] command = new String[arguments.size() + 1];
            command[0] = "am";
            for (int i = 0; i < arguments.size(); i++) command[i + 1] = arguments.get(i);
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            // am gets at most five seconds before it is killed.
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
        } catch (Exception ignored) {
        }
    }
}
