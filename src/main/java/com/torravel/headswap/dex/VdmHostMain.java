/*
 * Hosts a VirtualDevice from the shell process and creates the app's virtual displays on it, on
 * request. main works out the Android user from the app's process and tries to create or reuse the
 * device. A failure there is only recorded, and the host is still handed over. serve then passes
 * the host binder and a status line to the app's provider and keeps the process alive until the
 * app goes away. After that, the app drives createDisplay, resizeDisplay, releaseDisplay and
 * status over binder. These share the cached device and the map of display callbacks, and every
 * hidden call goes through invoke, which matches arguments to parameters by type.
 */
package com.torravel.headswap.dex;

import android.companion.virtual.VirtualDeviceParams;
import android.content.AttributionSource;
import android.hardware.display.VirtualDisplayConfig;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.system.Os;
import android.view.Surface;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shell-side VirtualDevice host (Android 16+), started by VdmHostPolicy.startCommand: creates the
 * app's displays in the display group of a VirtualDevice owned by the shell user and hands its
 * binder to the app through ShellHostProvider. Hidden platform members are reached by reflection.
 */
public final class VdmHostMain extends IVdmHost.Stub {
    /**
     * Used as the calling package in each AttributionSource, as the owner of the companion
     * association, and as the line prefix that associations() matches.
     */
    static final String SHELL = "com.android.shell";
    /** Locally administered address of the companion association the VirtualDevice needs. */
    private static final String ASSOCIATION_MAC = "02:00:00:48:53:01";
    /**
     * Interface names given both to asInterface, which appends "$Stub", and to invoke and method,
     * which look up their methods.
     */
    private static final String VDM = "android.companion.virtual.IVirtualDeviceManager";
    private static final String DEVICE = "android.companion.virtual.IVirtualDevice";
    private static final String DISPLAYS = "android.hardware.display.IDisplayManager";

    /**
     * Android user id of the app, derived in main from the app's uid and passed to every `cmd
     * companiondevice` call.
     */
    private final int user;
    /**
     * Cached IVirtualDevice proxy; device() replaces it once its binder is dead.
     */
    private Object device;
    /**
     * Display id mapped to the callback it was created with. The display manager identifies the
     * display by this callback on resize and release; insertion order sets the order of displays
     * in status().
     */
    private final Map<Integer, Object> callbacks = new LinkedHashMap<>();
    /**
     * Volatile because lastError() reads it without the lock that the other entry points hold.
     */
    private volatile String lastError = "";

    private VdmHostMain(int user) { this.user = user; }

    /**
     * Binder calls arrive on binder threads rather than on this looper, so the synchronized
     * methods are what serialise access to device and callbacks.
     */
    public static void main(String[] args) {
        VdmHostPolicy.Args options = VdmHostPolicy.Args.parse(args);
        // Must run before serve, which builds its Handler on the main looper and then loops on it.
        Looper.prepareMainLooper();
        // A uid divided by 100000 gives the Android user, e.g. 1010123 / 100000 = 10. If the pid
        // is already gone, appUid gives -1, and -1 / 100000 is 0 in Java integer division.
        VdmHostMain host = new VdmHostMain(appUid(options.appPid) / 100_000);
        // A device failure does not stop the hand-over: the error goes into lastError and the
        // status text, and createDisplay tries device() again.
        try { host.device(); } catch (Exception e) { host.fail(e); }
        // The status is read once here, so the app receives the state as it was just before the
        // hand-over.
        serve(options, VdmDesktop.METHOD, host, host.status(), VdmDesktop.METHOD_REPORT);
    }

    /**
     * Hands [host] to the app's provider, then loops until the app's process or its client binder
     * dies. A rejected or failed hand-over ends the host.
     */
    static void serve(VdmHostPolicy.Args options, String method, IBinder host, String status, String report) {
        // Taken once; the poll below compares against it, so the host ends if the pid disappears
        // (-1) or now belongs to another uid.
        int uid = appUid(options.appPid);
        String authority = options.packageName + ".shellhost";
        Bundle extras = new Bundle();
        extras.putBinder(VdmDesktop.EXTRA_HOST, host);
        extras.putString(VdmDesktop.EXTRA_STATUS, status);
        try {
            // The provider is called as the app's user (uid / 100000) and receives the host binder
            // and status in extras.
            Bundle reply = call(authority, uid / 100_000, method, extras);
            // A null reply and a missing or false accepted flag both count as rejection; the catch
            // below turns either into exit code 1.
            if (reply == null || !reply.getBoolean(VdmDesktop.EXTRA_ACCEPTED)) throw new IllegalStateException("хост отклонён");
            IBinder client = reply.getBinder(VdmDesktop.EXTRA_CLIENT);
            // When the app's client binder dies, the host exits with 0. linkToDeath throws if that
            // binder is already dead, which also ends in exit 1. Without a client binder, only the
            // pid poll ends the host.
            if (client != null) client.linkToDeath(() -> System.exit(0), 0);
            System.out.println("Хост принят: " + status);
            // The same extras go out a second time under the report method, and that reply is
            // ignored. A failure here still exits with 1.
            if (report != null) call(authority, uid / 100_000, report, extras);
        } catch (Exception e) {
            System.out.println("Приложение не приняло хост: " + message(e) + "; " + status);
            System.exit(1);
        }
        // Checks once a second whether the app process still has the uid captured above; the
        // runnable re-posts itself.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                if (appUid(options.appPid) != uid) System.exit(0);
                handler.postDelayed(this, 1_000L);
            }
        });
        // Blocks for the life of the process; the exits above end it.
        Looper.loop();
    }

    /** The owner uid of the app's process, or -1 once it is gone. */
    static int appUid(int pid) {
        // The owner of /proc/<pid> is the uid of that process. Any failure to stat it, such as a
        // process that has exited, gives -1.
        try { return Os.stat("/proc/" + pid).st_uid; } catch (Exception e) { return -1; }
    }

    /** ContentResolver.call as the shell's `content call` makes it, without a Context. */
    static Bundle call(String authority, int user, String name, Bundle extras) throws Exception {
        // ActivityManager.getService() returns the IActivityManager proxy used for both provider
        // calls below.
        Object am = Class.forName("android.app.ActivityManager").getMethod("getService").invoke(null);
        // The same token is given back when the reference is removed, so the finally block
        // releases exactly the reference taken here.
        IBinder token = new Binder();
        // invoke fills parameters in order of type. authority therefore takes the first String
        // parameter and the tag takes the second, so the order of these values matters.
        Object holder = invoke(am, "android.app.IActivityManager", "getContentProviderExternal", authority, user, token, "headswap-host");
        // A null holder means no provider with that authority is visible to this user.
        if (holder == null) throw new IllegalStateException("нет провайдера " + authority);
        try {
            Object provider = holder.getClass().getField("provider").get(holder);
            AttributionSource source = new AttributionSource.Builder(android.os.Process.myUid()).setPackageName(SHELL).build();
            // Called directly rather than through invoke: the five values are, in order, the
            // attribution, the authority, the method name, a null argument and the extras.
            return (Bundle) method("android.content.IContentProvider", "call", 5).invoke(provider, source, authority, name, null, extras);
        } finally {
            // Runs whether or not the call throws, so the external provider reference is always
            // given back.
            invoke(am, "android.app.IActivityManager", "removeContentProviderExternalAsUser", authority, token, user);
        }
    }

    static Object service(String name, String type) throws Exception {
        // Looks the service up by its registered name; a null binder means that name is not
        // registered.
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, name);
        if (binder == null) throw new IllegalStateException("нет службы " + name);
        return asInterface(type, binder);
    }

    static Object asInterface(String type, IBinder binder) throws Exception {
        return Class.forName(type + "$Stub").getMethod("asInterface", IBinder.class).invoke(null, binder);
    }

    /** The public method of [type] named [name] taking [count] parameters, or null. */
    static Method method(String type, String name, int count) throws ClassNotFoundException {
        // A count below zero accepts any arity. With overloads, the first one getMethods returns
        // wins, and Java does not fix that order.
        for (Method m : Class.forName(type).getMethods())
            if (m.getName().equals(name) && (count < 0 || m.getParameterCount() == count)) return m;
        return null;
    }

    /**
     * Calls [name] of [type] on [target], filling each parameter with the first unused value of its
     * type, so signatures that differ between releases still line up. Binder interfaces with no
     * value get a listener that ignores every call; other parameters get null.
     */
    static Object invoke(Object target, String type, String name, Object... known) throws Exception {
        // Looked up with any arity; the arguments are then matched to whatever signature is found.
        Method m = method(type, name, -1);
        if (m == null) throw new NoSuchMethodException(type + "." + name);
        // A mutable copy, so each known value is used for at most one parameter.
        List<Object> left = new ArrayList<>(Arrays.asList(known));
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // int and boolean are boxed, because the known values arrive boxed and isInstance
            // never matches a primitive class. For (String, int, IBinder, String) with values
            // (authority, 0, token, tag), the first String gets authority, the int gets 0, the
            // IBinder gets token and the second String gets tag.
            Class<?> boxed = types[i] == int.class ? Integer.class : types[i] == boolean.class ? Boolean.class : types[i];
            // Stops at the first fitting value; remove(k) takes it out, so later parameters of the
            // same type get the values after it. Null values never match, because isInstance(null)
            // is false.
            for (int k = 0; k < left.size() && args[i] == null; k++)
                if (boxed.isInstance(left.get(k))) args[i] = left.remove(k);
            // An interface parameter left unfilled gets its own Stub.asInterface around a Silent
            // binder, so each call through it reaches Silent.
            if (args[i] == null && IInterface.class.isAssignableFrom(types[i]))
                args[i] = asInterface(types[i].getName(), new Silent());
            // Unfilled primitives get false or 0, because Method.invoke cannot pass null for a
            // primitive.
            if (args[i] == null && types[i].isPrimitive()) args[i] = types[i] == boolean.class ? (Object) false : (Object) 0;
        }
        try { return m.invoke(target, args); }
        catch (InvocationTargetException e) { throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e; }
    }

    /** A binder that accepts and ignores every call, for listeners the host does not need. */
    static final class Silent extends Binder {
        /**
         * Reports every transaction as handled without reading data or writing a reply.
         */
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) { return true; }
    }

    static Object displayInfo(int displayId) throws Exception {
        // Asks the display manager each time; a null info means that display id is not visible.
        Object info = invoke(service("display", DISPLAYS), DISPLAYS, "getDisplayInfo", displayId);
        if (info == null) throw new IllegalStateException("дисплей " + displayId + " не виден");
        return info;
    }

    static String message(Throwable t) {
        // Unwraps one level of reflection wrapping, so the text names the underlying exception.
        if (t instanceof InvocationTargetException && t.getCause() != null) t = t.getCause();
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    private synchronized Object device() throws Exception {
        // The cached proxy is reused while its binder lives; a dead one leads to a fresh device on
        // the same association lookup.
        if (device != null && ((IInterface) device).asBinder().isBinderAlive()) return device;
        Object vdm = service("virtualdevice", VDM);
        VirtualDeviceParams params = new VirtualDeviceParams.Builder().setName("headswap").build();
        AttributionSource source = new AttributionSource.Builder(android.os.Process.myUid()).setPackageName(SHELL).build();
        // If the shell has no association, one is created with `cmd companiondevice associate` and
        // the list is read again.
        List<Integer> ids = associations();
        if (ids.isEmpty()) {
            run("cmd", "companiondevice", "associate", String.valueOf(user), SHELL, ASSOCIATION_MAC);
            ids = associations();
        }
        // Reached only if creating the association did not add one, so last below is never null
        // once the loop ends.
        if (ids.isEmpty()) throw new IllegalStateException("нет связи companiondevice для " + SHELL);
        Exception last = null;
        // Each association is tried in listed order. The first success is cached in device and
        // returned; if all fail, the last failure is thrown.
        for (int id : ids) {
            try { return device = invoke(vdm, VDM, "createVirtualDevice", new Binder(), source, id, params, SHELL); }
            catch (Exception e) { last = e; }
        }
        throw last;
    }

    /** Ids of the shell's companion associations: `cmd companiondevice list` prints "package mac id". */
    private List<Integer> associations() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // With MULTILINE, ^ and $ apply per line. The lazy middle lets the group take the whole
        // last number on the line, e.g. "com.android.shell aa:bb 12" gives 12.
        Matcher m = Pattern.compile("^" + Pattern.quote(SHELL) + "\\s.*?(\\d+)\\s*$", Pattern.MULTILINE)
                .matcher(run("cmd", "companiondevice", "list", String.valueOf(user)));
        while (m.find()) ids.add(Integer.parseInt(m.group(1)));
        return ids;
    }

    private static String run(String... command) throws Exception {
        // stderr is merged into the text, so error output from cmd ends up in what associations()
        // scans.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // stdin is closed at once, so the command cannot wait for input.
        process.getOutputStream().close();
        // Reads until the command closes its output; the exit status is not checked.
        try (InputStream in = process.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /**
     * Records the message for lastError() and status() and prints it to the shell.
     */
    private void fail(Exception e) { System.out.println("Ошибка: " + (lastError = message(e))); }

    @Override public synchronized String status() {
        StringBuilder text = new StringBuilder("sdk=" + Build.VERSION.SDK_INT + "; user=" + user + "; устройство=");
        // Shows the device id through invoke, or the message of whatever that call threw.
        try { text.append(device == null ? "нет" : invoke(device, DEVICE, "getDeviceId")); } catch (Exception e) { text.append(message(e)); }
        // Lists each display this host created, with its display group, which is -1 when it cannot
        // be read.
        for (int id : callbacks.keySet()) text.append("; дисплей ").append(id).append(" группа=").append(displayGroup(id));
        if (!lastError.isEmpty()) text.append("; ошибка=").append(lastError);
        return text.toString();
    }

    @Override public synchronized int createDisplay(Surface surface, String name, int width, int height, int density, int flags) {
        try {
            // May recreate the device if its binder has died since the last call.
            Object owner = device();
            VirtualDisplayConfig config = new VirtualDisplayConfig.Builder(name, width, height, density)
                    .setSurface(surface).setFlags(flags).build();
            // This callback is passed when the display is created and is kept as its key for
            // resize and release.
            Object callback = asInterface("android.hardware.display.IVirtualDisplayCallback", new Silent());
            // Some releases create the display through the device itself, others through the manager.
            Object id = method(DEVICE, "createVirtualDisplay", -1) != null
                    ? invoke(owner, DEVICE, "createVirtualDisplay", config, callback, SHELL)
                    : invoke(service("virtualdevice", VDM), VDM, "createVirtualDisplay", config, callback, owner, SHELL);
            // Only a positive id is stored. Otherwise no display exists, and the error text stays
            // in status() while the id still goes back to the caller.
            if ((Integer) id > 0) callbacks.put((Integer) id, callback);
            else lastError = "система не создала дисплей " + name;
            System.out.println("Дисплей " + name + " " + width + "x" + height + ": " + id);
            // The caller gets the system's id unchanged, or -1 if any step threw.
            return (Integer) id;
        } catch (Exception e) { fail(e); return -1; }
    }

    @Override public String lastError() { return lastError; }

    @Override public int displayGroup(int displayId) {
        // Reads the displayGroupId field of the display info reflectively; any failure gives -1.
        try { Object info = displayInfo(displayId); return info.getClass().getField("displayGroupId").getInt(info); }
        catch (Exception e) { return -1; }
    }

    @Override public synchronized void resizeDisplay(int displayId, int width, int height, int density) {
        Object callback = callbacks.get(displayId);
        // Only displays created and still held by this host can be resized; others throw to the
        // binder caller.
        if (callback == null) throw new IllegalStateException("дисплей " + displayId + " не создан хостом");
        try {
            invoke(service("display", DISPLAYS), DISPLAYS, "resizeVirtualDisplay", callback, width, height, density);
        } catch (Exception e) { fail(e); throw new IllegalStateException(lastError); }
    }

    @Override public synchronized void releaseDisplay(int displayId) {
        // Removed before the release call, so a failed release still forgets the display; an
        // unknown id does nothing.
        Object callback = callbacks.remove(displayId);
        if (callback == null) return;
        try {
            invoke(service("display", DISPLAYS), DISPLAYS, "releaseVirtualDisplay", callback);
        } catch (Exception e) { fail(e); }
    }
}
