/*
 * Runs in a shell process as a binder service: main parses the arguments, prepares the main looper
 * and hands itself to VdmHostMain.serve under UinputTouch.METHOD. open ties a per-display input
 * port to the display's unique id, then registers a touchscreen in one long-lived uinput child
 * process. events forwards event triples to that process, and close deletes the device and drops
 * the association. The opened map mirrors the devices of the current child process and is cleared
 * whenever that process is found dead. open, close and events report failures through lastError
 * rather than throwing.
 */
package com.torravel.headswap.dex;

import android.os.Build;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Shell-side uinput touchscreen host (Android 13-15), started by VdmHostPolicy.uinputStartCommand:
 * opens one touchscreen per display through the platform's uinput command (UINPUT_JAR), ties it to
 * the display by its input port and writes the event triples the app sends.
 */
public final class UinputHostMain extends IUinputHost.Stub {
    private static final String INPUT = "android.hardware.input.IInputManager";
    /**
     * Both prefixes get the display id appended; describe finds the device in /proc by the full
     * name.
     */
    private static final String NAME = "HeadSwap touch ";
    private static final String PORT = "headswap-touch-";

    private Process uinput;
    private Writer input;
    /** Display id to the input port of its open touchscreen. */
    private final Map<Integer, String> opened = new HashMap<>();
    /**
     * Volatile because lastError() reads it without taking the lock.
     */
    private volatile String lastError = "";

    public static void main(String[] args) {
        VdmHostPolicy.Args options = VdmHostPolicy.Args.parse(args);
        Looper.prepareMainLooper();
        VdmHostMain.serve(options, UinputTouch.METHOD, new UinputHostMain(),
                "uinput sdk=" + Build.VERSION.SDK_INT + " pid=" + android.os.Process.myPid(), null);
    }

    /** The uinput command reading JSON commands from its stdin; its devices live as long as it does. */
    private Writer uinput() throws IOException {
        // Reused while the process lives; otherwise a new one is started.
        if (uinput != null && uinput.isAlive()) return input;
        ProcessBuilder builder = new ProcessBuilder("/system/bin/app_process", "/system/bin",
                "com.android.commands.uinput.Uinput", "-")
                .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("CLASSPATH", VdmHostPolicy.UINPUT_JAR);
        uinput = builder.start();
        input = new OutputStreamWriter(uinput.getOutputStream(), StandardCharsets.UTF_8);
        // Touchscreens of an earlier uinput process went away with it.
        opened.clear();
        return input;
    }

    /**
     * One JSON command per line, flushed at once so the child process sees it without waiting for
     * a buffer to fill.
     */
    private void send(String command) throws IOException {
        Writer writer = uinput();
        writer.write(command);
        writer.write('\n');
        writer.flush();
    }

    /** A multi-touch screen with the slots, tracking ids and axes UinputTouchEvents writes. */
    static String register(int displayId, int width, int height) {
        // Axes 47, 53, 54 and 57 are the Linux codes ABS_MT_SLOT, ABS_MT_POSITION_X,
        // ABS_MT_POSITION_Y and ABS_MT_TRACKING_ID. The ranges are inclusive, so a 1920x720
        // display gets X 0..1919 and Y 0..719.
        return "{\"id\":" + displayId + ",\"command\":\"register\",\"name\":\"" + NAME + displayId
                + "\",\"vid\":4617,\"pid\":21320,\"bus\":\"usb\",\"port\":\"" + PORT + displayId + "\","
                // UI_SET_EVBIT EV_KEY EV_ABS, UI_SET_KEYBIT BTN_TOUCH, UI_SET_ABSBIT, UI_SET_PROPBIT INPUT_PROP_DIRECT.
                + "\"configuration\":[{\"type\":100,\"data\":[1,3]},{\"type\":101,\"data\":[330]},"
                + "{\"type\":103,\"data\":[47,53,54,57]},{\"type\":110,\"data\":[1]}],\"abs_info\":["
                + axis(47, UinputTouchEvents.MAX_SLOTS - 1) + "," + axis(53, width - 1) + ","
                + axis(54, height - 1) + "," + axis(57, 0xffff) + "]}";
    }

    private static String axis(int code, int maximum) {
        return "{\"code\":" + code + ",\"info\":{\"value\":0,\"minimum\":0,\"maximum\":" + maximum
                + ",\"fuzz\":0,\"flat\":0,\"resolution\":0}}";
    }

    /** Input ports are tied to a display's unique id; the call's name changed in Android 15. */
    private static void associate(String method, Object... values) throws Exception {
        // The ByPort name is used when VdmHostMain.method finds it; otherwise the plain name is
        // used.
        String name = VdmHostMain.method(INPUT, method + "ByPort", -1) != null ? method + "ByPort" : method;
        VdmHostMain.invoke(VdmHostMain.service("input", INPUT), INPUT, name, values);
    }

    @Override public synchronized boolean open(int displayId, int width, int height) {
        try {
            // Checked here so that a bad size ends up in lastError like every other failure of
            // open.
            if (width < 1 || height < 1) throw new IllegalArgumentException("размер " + width + "x" + height);
            // Any touchscreen already open for this display is removed first, so opening again
            // replaces it.
            close(displayId);
            Object info = VdmHostMain.displayInfo(displayId);
            // uniqueId is read by reflection from the display info object that VdmHostMain
            // returns.
            String uniqueId = (String) info.getClass().getField("uniqueId").get(info);
            associate("addUniqueIdAssociation", PORT + displayId, uniqueId);
            send(register(displayId, width, height));
            // Recorded only after the register command is written, so a failed open leaves no
            // entry for close or events.
            opened.put(displayId, PORT + displayId);
            System.out.println("Тачскрин дисплея " + displayId + " " + width + "x" + height + " -> " + uniqueId);
            return true;
        } catch (Exception e) {
            lastError = "дисплей " + displayId + ": " + VdmHostMain.message(e);
            System.out.println(lastError);
            return false;
        }
    }

    @Override public synchronized void close(int displayId) {
        // A dead child process took its devices with it, so nothing is left to delete; unknown
        // displays return here quietly.
        if (uinput == null || !uinput.isAlive()) opened.clear();
        String port = opened.remove(displayId);
        if (port == null) return;
        try {
            send("{\"id\":" + displayId + ",\"command\":\"delete\"}");
            associate("removeUniqueIdAssociation", port);
        } catch (Exception e) {
            lastError = "закрытие дисплея " + displayId + ": " + VdmHostMain.message(e);
        }
    }

    @Override public String lastError() { return lastError; }

    /** The kernel's record of the display's touchscreen, from /proc/bus/input/devices. */
    @Override public synchronized String describe(int displayId) {
        String state = "uinput " + (uinput != null && uinput.isAlive() ? "работает" : "не запущен")
                + ", порт " + opened.get(displayId);
        try {
            String devices = new String(Files.readAllBytes(Paths.get("/proc/bus/input/devices")), StandardCharsets.UTF_8);
            // Device records are separated by blank lines; the matching record is flattened onto a
            // single line.
            for (String block : devices.split("\n\\s*\n"))
                if (block.contains("Name=\"" + NAME + displayId + "\"")) return state + ": " + block.trim().replace('\n', ' ');
            return state + ": устройства нет в /proc/bus/input/devices";
        } catch (IOException e) {
            return state + ": " + VdmHostMain.message(e);
        }
    }

    @Override public synchronized void events(int displayId, int[] triples) {
        // The same dead-process check as in close, so events never reach a new process for a
        // device it never registered.
        if (uinput == null || !uinput.isAlive()) opened.clear();
        if (!opened.containsKey(displayId)) {
            lastError = "тачскрин дисплея " + displayId + " не открыт";
            return;
        }
        try {
            // Arrays.toString gives [1, 0, 5]; removing the spaces yields the compact JSON array
            // [1,0,5].
            send("{\"id\":" + displayId + ",\"command\":\"inject\",\"events\":"
                    + Arrays.toString(triples).replace(" ", "") + "}");
        } catch (IOException e) {
            lastError = "события дисплея " + displayId + ": " + VdmHostMain.message(e);
        }
    }
}
