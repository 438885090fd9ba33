package com.torravel.headswap.dex;

import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shell-side entry point for manual ADB activation of HeadSwap.
 */
public final class ManualAccessLauncher {
    private static final String END = "\u0000";
    private static final String OVERFLOW = "\u0000OVERFLOW";
    private static final long READY_TIMEOUT_MS = 30_000L;
    private static final long SURVIVAL_MS = 6_000L;
    private static final int COMMAND_LIMIT = 16 * 1024;

    private ManualAccessLauncher() {}

    public static void main(String[] args) { System.exit(run(args)); }

    public static int run(String[] args) {
        try {
            ManualAccessPolicy.Options options = ManualAccessPolicy.Options.parse(args);
            if (options.help) {
                System.out.println(
                        "HeadSwap ADB activation: --package <id> --token <token> [--audio] [--vdm]\n" +
                        "Готовую команду с пакетом и токеном показывает приложение HeadSwap.\n" +
                        "Основной доступ включает управление текущей музыкой: пауза при отключении USB и продолжение той же сессии после готовности CarLife.\n" +
                        "Для USB-звука передайте --audio.\n" +
                        "Для хоста VirtualDevice на Android 16 передайте --vdm.\n" +
                        "Служебные API доступны только в активированном процессе HeadSwap.");
                return 0;
            }
            check(android.os.Process.myUid() == 2000, "Запустите команду из обычного ADB shell (UID 2000), без root.");
            check(Build.VERSION.SDK_INT >= 33, "Нужен Android 13 или новее.");
            try (FileChannel lockChannel = FileChannel.open(Paths.get("/data/local/tmp/headswap-manual-access.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                 FileLock lock = lockChannel.tryLock()) {
                check(lock != null, "Другая ручная активация ещё выполняется. Дождитесь её завершения.");
                activate(packageUid(options.packageName), options);
                grantNotificationAccess(options.packageName);
                try {
                    String launch = run(5_000L, prepend("am", ManualAccessPolicy.openAppArguments(options.packageName)));
                    if (launch.contains("Error:") || launch.contains("Exception")) throw new IOException("Activity launch rejected");
                } catch (Exception ignored) {
                    System.out.println("Доступ включён. Откройте HeadSwap на телефоне вручную.");
                }
                System.out.println("HEADSWAP_READY\n" +
                        "Готово. Можно отключить компьютер и подключить телефон к CarLife.\n" +
                        "Повторная активация нужна после перезагрузки, обновления, принудительной остановки или потери доступа.");
            }
            return 0;
        } catch (Exception failure) {
            System.err.println("Активация не завершена: " + safe(failure.getMessage())
                    + "\nHeadSwap не останавливался принудительно. Проверьте настройку и повторите команду.");
            return 1;
        }
    }

    private static String[] prepend(String first, List<String> rest) {
        String[] result = new String[rest.size() + 1];
        result[0] = first;
        for (int i = 0; i < rest.size(); i++) result[i + 1] = rest.get(i);
        return result;
    }

    private static int packageUid(String packageName) throws Exception {
        check(run(5_000L, "pm", "path", packageName).startsWith("package:/"), "HeadSwap не установлен: " + packageName);
        Matcher match = Pattern.compile("^package:" + Pattern.quote(packageName) + "\\s+uid:(\\d+)\\s*$",
                Pattern.MULTILINE).matcher(run(5_000L, "cmd", "package", "list", "packages", "-U", "--user", "current", packageName));
        check(match.find(), "Не удалось проверить UID HeadSwap.");
        int uid = Integer.parseInt(match.group(1));
        check(!match.find() && uid >= 10_000 && uid % 100_000 >= 10_000, "Неоднозначный UID HeadSwap.");
        return uid;
    }

    private static void activate(int expectedUid, ManualAccessPolicy.Options options) throws Exception {
        if (options.audio) {
            System.out.println("Запрошен USB-звук: только воспроизводимое аудио, без микрофона.");
        }
        Process launcher = new ProcessBuilder("/system/bin/sh", "-c", ManualAccessPolicy.launchCommand(options))
                .redirectErrorStream(true).start();
        ArrayBlockingQueue<String> lines = new ArrayBlockingQueue<>(128);
        Thread output = new Thread(() -> readLines(launcher.getInputStream(), lines), "headswap-manual-output");
        output.setDaemon(true);
        output.start();
        ManualAccessPolicy.ReadyOutput ready = new ManualAccessPolicy.ReadyOutput();
        boolean stopped = false;
        try {
            long deadline = SystemClock.elapsedRealtime() + READY_TIMEOUT_MS;
            while (!ready.ready) {
                long left = deadline - SystemClock.elapsedRealtime();
                check(left > 0, "За 30 секунд HeadSwap не подтвердил доступ. Проверьте токен и выбранные опции в приложении.");
                String line = lines.poll(left, TimeUnit.MILLISECONDS);
                check(line != null, "За 30 секунд HeadSwap не подтвердил доступ.");
                check(!END.equals(line), "Процесс запуска завершился без READY.");
                check(!OVERFLOW.equals(line), "Слишком большой ответ процесса запуска.");
                ready.feed(line);
                check(ready.failure == null, ready.failure);
            }
            check(ready.pid != null, "Нет PID собственного процесса запуска: завершение запрещено.");
            requireCapabilities(ready, options);
            ManualAccessPolicy.Identity app = identity(ready.appPid);
            check(ManualAccessPolicy.isAppProcess(app, expectedUid, options.packageName),
                    "Процесс приложения не совпал с отчётом HeadSwap.");
            stopOwnedLauncher(ready.pid.intValue(), options);
            stopped = true;
            launcher.waitFor(3, TimeUnit.SECONDS);
            System.out.println("Проверяю доступ после завершения собственного ADB-запуска…");
            long aliveUntil = SystemClock.elapsedRealtime() + SURVIVAL_MS;
            while (SystemClock.elapsedRealtime() < aliveUntil) {
                Thread.sleep(500L);
                boolean same = false;
                try { same = ManualAccessPolicy.sameProcess(app, identity(app.pid)); }
                catch (IOException | RuntimeException ignored) { }
                check(same, "Процесс HeadSwap завершился после выхода из ADB-запуска. Доступ не сохранился.");
            }
            startVdmHost(options, app.pid);
            startUinputHost(options, app.pid);
        } catch (Exception | Error e) {
            if (!stopped && ready.pid != null && launcher.isAlive()) {
                try { stopOwnedLauncher(ready.pid.intValue(), options); }
                catch (Exception ignored) { if (launcher.isAlive()) System.err.println("Процесс запуска не завершён: его владелец не подтверждён."); }
            }
            try { launcher.getInputStream().close(); } catch (IOException ignored) { }
            throw e;
        }
        try { launcher.getInputStream().close(); } catch (IOException ignored) { }
    }

    private static void startUinputHost(ManualAccessPolicy.Options options, int appPid) {
        if (!VdmHostPolicy.uinputSdk(Build.VERSION.SDK_INT)) return;
        try {
            String command = VdmHostPolicy.uinputStartCommand(
                    System.getProperty("java.class.path"), options.packageName, appPid);
            Process host = new ProcessBuilder("/system/bin/sh", "-c", command)
                    .redirectErrorStream(true).start();
            host.getOutputStream().close();
            if (!host.waitFor(5L, TimeUnit.SECONDS)) host.destroyForcibly();
        } catch (Exception exception) {
            System.out.println("Хост тачскрина не запущен: " + safe(exception.getMessage()));
        }
    }

    private static void startVdmHost(ManualAccessPolicy.Options options, int appPid) {
        if (!VdmHostPolicy.supported(Build.VERSION.SDK_INT, options.vdm)) return;
        try {
            String command = VdmHostPolicy.startCommand(
                    System.getProperty("java.class.path"), options.packageName, appPid);
            Process host = new ProcessBuilder("/system/bin/sh", "-c", command)
                    .redirectErrorStream(true).start();
            host.getOutputStream().close();
            if (!host.waitFor(5L, TimeUnit.SECONDS)) host.destroyForcibly();
        } catch (Exception exception) {
            System.out.println("Хост виртуального устройства не запущен: "
                    + safe(exception.getMessage()));
        }
    }

    private static void grantNotificationAccess(String packageName) {
        try {
            run(5_000L, "cmd", "notification", "allow_listener",
                    ManualAccessPolicy.notificationListener(packageName));
        } catch (Exception exception) {
            System.out.println("Уведомления на экране ГУ: доступ не выдан ("
                    + safe(exception.getMessage()) + ").");
        }
        if (Build.VERSION.SDK_INT >= 35) {
            try {
                run(5_000L, "appops", "set", packageName,
                        "RECEIVE_SENSITIVE_NOTIFICATIONS", "allow");
            } catch (Exception exception) {
                System.out.println("Уведомления на экране ГУ: содержимое "
                        + "скрытых уведомлений недоступно ("
                        + safe(exception.getMessage()) + ").");
            }
        }
    }

    private static void requireCapabilities(ManualAccessPolicy.ReadyOutput ready,
            ManualAccessPolicy.Options options) throws IOException {
        check(ready.mediaControl, "Android не выдал право управления музыкой. Повторите активацию; текущие права не изменены.");
        check(!options.audio || ready.playbackAudio,
                "Android не выдал право захвата звука. Включите USB-звук в HeadSwap и повторите команду с --audio.");
    }

    private static ManualAccessPolicy.Identity identity(int pid) throws IOException {
        check(pid > 1, "Некорректный PID.");
        String base = "/proc/" + pid + "/";
        return ManualAccessPolicy.parseIdentity(pid,
                new String(readFile(base + "status", 16 * 1024), StandardCharsets.UTF_8),
                readFile(base + "cmdline", 16 * 1024),
                new String(readFile(base + "stat", 8 * 1024), StandardCharsets.UTF_8));
    }

    private static byte[] readFile(String path, int limit) throws IOException {
        try (InputStream input = new FileInputStream(path)) { return boundedRead(input, limit); }
    }

    private static void stopOwnedLauncher(int pid, ManualAccessPolicy.Options options) throws Exception {
        ManualAccessPolicy.Identity owner = identity(pid);
        check(ManualAccessPolicy.ownsLauncher(owner, options),
                "UID/аргументы собственного процесса запуска не совпали; завершение запрещено.");
        run(5_000L, "/system/bin/sh", "-c", ManualAccessPolicy.guardedKillCommand(owner, options));
    }

    private static String run(long timeoutMillis, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final byte[][] holder = new byte[1][];
        final Exception[] readFailure = new Exception[1];
        Thread reader = new Thread(() -> {
            try { holder[0] = boundedRead(process.getInputStream(), COMMAND_LIMIT); }
            catch (Exception exception) { readFailure[0] = exception; }
        }, "headswap-manual-command");
        reader.setDaemon(true); reader.start();
        if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            throw new IOException("Команда Android не ответила вовремя: " + command[0]);
        }
        reader.join(1_000L);
        check(!reader.isAlive(), "Не завершилось чтение ответа Android.");
        if (readFailure[0] != null) throw readFailure[0];
        byte[] raw = holder[0] == null ? new byte[0] : holder[0];
        String output = new String(raw, StandardCharsets.UTF_8);
        check(process.exitValue() == 0, "Android " + command[0] + ": " + safe(output));
        return output;
    }

    private static byte[] boundedRead(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[2048];
        for (int read; (read = input.read(chunk)) != -1;) {
            if (output.size() + read > limit) throw new IOException("Ответ Android превысил лимит.");
            output.write(chunk, 0, read);
        }
        return output.toByteArray();
    }

    private static void readLines(InputStream input, ArrayBlockingQueue<String> lines) {
        try {
            ByteArrayOutputStream current = new ByteArrayOutputStream();
            for (int next; (next = input.read()) != -1;) {
                if (next == '\n') {
                    if (!lines.offer(new String(current.toByteArray(), StandardCharsets.UTF_8))) {
                        throw new IOException("Output queue full");
                    }
                    current.reset();
                } else {
                    if (current.size() >= 8 * 1024) throw new IOException("Output line too large");
                    current.write(next);
                }
            }
            if (current.size() > 0) {
                lines.offer(new String(current.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            lines.clear();
            lines.offer(OVERFLOW);
        } finally { lines.offer(END); }
    }

    private static void check(boolean condition, String message) throws IOException {
        if (!condition) throw new IOException(message == null ? "Неизвестная ошибка активации" : message);
    }

    private static String safe(String value) {
        if (value == null || value.isEmpty()) return "ошибка Android";
        String clean = value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "?").trim();
        return clean.length() > 600 ? clean.substring(clean.length() - 600) : clean;
    }
}
