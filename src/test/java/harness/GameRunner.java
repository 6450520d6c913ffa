package harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Runs the packaged game inside MicroEmulator's headless emulator, in this JVM, as
 * {@code java org.microemu.app.Headless target/sims2.jad} would: MicroEmulator loads the MIDlet
 * from the JAR named by the JAD, with its own class loader. RecordStores are kept in memory, in
 * one store manager per runner: {@link #start} begins with none, {@link #restart} keeps them.
 * MicroEmulator is one per JVM: run one game at a time, and close it before starting another.
 */
public final class GameRunner implements AutoCloseable {
    public static final String JAD = "target/sims2.jad", CHEAT_JAD = "target/sims2-cheat.jad",
            JAR = "target/sims2.jar";
    /**
     * These are key codes as the device reports them: negative for the joystick and soft keys, and
     * the character codes of * and # for STAR and POUND.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    private final String file;
    /**
     * There is one store manager per runner. restart reuses it, so saves survive.
     */
    private final Records records;
    private MIDlet midlet;

    private GameRunner(String file, Records records) {
        this.file = file;
        this.records = records;
    }

    /** Starts the game from a JAD (or a bare JAR) with no saved records; waits for its MIDlet. */
    public static GameRunner start(String jadOrJar) {
        return new GameRunner(jadOrJar, new Records()).launch();
    }

    public static GameRunner start() {
        return start(JAD);
    }

    /** Stops the game and starts it again from the same file, keeping its RecordStores. */
    public GameRunner restart() {
        close();
        return launch();
    }

    private GameRunner launch() {
        try {
            Headless headless = new Headless();
            // Headless keeps its Common in a private field. It is reached by reflection so the
            // params and store manager can be set before the MIDlet starts.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common emulator = (Common) f.get(headless);
            String path = new File(file).getAbsolutePath();
            emulator.initParams(new ArrayList<>(Arrays.asList("--logCallLocation", "false", path)),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            // This must come before initMIDlet so the game opens its stores in this manager.
            emulator.setRecordStoreManager(records);
            // initMIDlet runs on a daemon thread, which does not keep the JVM alive. The start is
            // awaited by polling.
            Thread t = new Thread(() -> emulator.initMIDlet(true), "MIDlet start");
            t.setDaemon(true);
            t.start();
            // The MIDlet is matched by class name, because its class comes from MicroEmulator's
            // class loader.
            waitFor(() -> isGame(MIDletBridge.getCurrentMIDlet()), 20000);
            midlet = MIDletBridge.getCurrentMIDlet();
            return this;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isGame(MIDlet m) {
        return m != null && m.getClass().getName().equals("root.SimsApp");
    }

    /** The MIDlet instance MicroEmulator created. */
    public MIDlet midlet() {
        return midlet;
    }

    /** True while the game's MIDlet is the running one (false once it has called notifyDestroyed). */
    public boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Presses and releases a key on the phone's keypad, through MicroEmulator's input method. */
    public void press(int keyCode) {
        press(keyCode, 100);
    }

    public void press(int keyCode, int holdMs) {
        // The device comes from a JVM-wide factory, which is why only one game runs at a time.
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = button(keyCode);
        input.buttonPressed(button, '\0');
        sleep(holdMs);
        input.buttonReleased(button, '\0');
        // Each press takes at least holdMs + 100 ms.
        sleep(100);
    }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException("no key " + keyCode + " on the device");
    }

    /** Waits until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the clock, so one that already holds passes even with a
        // timeout of 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            sleep(20);
        }
    }

    /** A class of the game, as loaded by MicroEmulator for the running MIDlet. */
    public Class<?> gameClass(String name) {
        try {
            // Only this loader sees the game's classes.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * Reads a field path: a class name, then a static field and further fields,
     * e.g. {@code get("root.SimsApp.current.state")} or {@code get("unnamed.Layout.gameOptions")}.
     */
    public Object get(String path) {
        String[] parts = path.split("\\.");
        // The longest prefix is tried first. For root.SimsApp.current.state, the loader tries
        // root.SimsApp.current, then root.SimsApp, which loads; current and state are then read as
        // fields.
        for (int i = parts.length - 1; i > 0; i--) {
            Class<?> c;
            try {
                c = Class.forName(String.join(".", Arrays.copyOf(parts, i)), true, midlet.getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            }
            Object value = null;
            for (int j = i; j < parts.length; j++) {
                // The first field is static and read with null. A null midway throws
                // NullPointerException at value.getClass().
                Field f = field(j == i ? c : value.getClass(), parts[j]);
                try {
                    value = f.get(value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            return value;
        }
        throw new IllegalArgumentException("no game class in " + path);
    }

    public int getInt(String path) {
        return ((Number) get(path)).intValue();
    }

    /** root.SimsApp.current.state: the game's screen. */
    public int state() {
        return getInt("root.SimsApp.current.state");
    }

    /** True when a dialog is up and takes keys (MessageDialog skips keys in its first frame). */
    public boolean ready() {
        return (Boolean) get("unnamed.MessageDialog.busy") && !(Boolean) get("unnamed.MessageDialog.current.firstFrame");
    }

    /** The text of widget i (a MessageDialog of SimsApp.current.widgets), or null when it is not shown. */
    public String widget(int i) {
        Object w = ((Object[]) get("root.SimsApp.current.widgets"))[i];
        try {
            return w == null ? null : (String) field(w.getClass(), "text").get(w);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of MessageDialog.current (a message; for a list see its {@code lines}). */
    public String dialogText() {
        return (String) get("unnamed.MessageDialog.current.text");
    }

    /** String i of the game's string table, as HudScreen.instance.getString(i) gives it. */
    public String string(int i) {
        return (String) call(get("unnamed.HudScreen.instance"), "getString", i);
    }

    /** Calls a method of a game object, or a static one of a game Class, even a private one. */
    public Object call(Object target, String method, Object... args) {
        // Only methods declared on this class are searched, not inherited ones. Among overloads,
        // the first with the same parameter count is used.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // through a MethodHandle: Method.invoke, called often, makes an accessor class
                // that MicroEmulator's class loader cannot link
                try {
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    return (target instanceof Class ? h : h.bindTo(target)).invokeWithArguments(args);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + method + " in " + c);
    }

    /** Fills the phone's storage, or empties it: while full, RecordStore.addRecord throws RecordStoreFullException. */
    public void storageFull(boolean full) {
        records.full = full;
    }

    private static final class Records extends MemoryRecordStoreManager {
        boolean full;

        @Override
        public int getSizeAvailable(RecordStoreImpl store) {
            // Reporting no space available makes addRecord fail.
            return full ? 0 : super.getSizeAvailable(store);
        }
    }

    /** The first record of a RecordStore of the game, or null when there is no such store. */
    public byte[] record(String store) {
        try {
            RecordStore rs = records.openRecordStore(store, false);
            // The first record of the store is returned, or null when the store is empty.
            byte[] record = rs.getNumRecords() == 0 ? null : rs.enumerateRecords(null, null, false).nextRecord();
            rs.closeRecordStore();
            return record;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces a RecordStore of the game with one holding this record; null deletes it. */
    public void putRecord(String store, byte[] record) {
        try {
            try {
                // The store is deleted first, so it holds only the new record.
                records.deleteRecordStore(store);
            } catch (RecordStoreNotFoundException e) {
                // there was none
            }
            if (record != null) {
                RecordStore rs = records.openRecordStore(store, true);
                rs.addRecord(record, 0, record.length);
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        // The search walks up the superclasses, so inherited and private fields are found.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + c);
    }

    /** What the game's Display shows now (a Canvas, or an Alert, ...). */
    public Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    /** A copy of the phone's screen, 176 x 220. */
    public BufferedImage screenshot() {
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage copy = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        Object shown = current();
        synchronized (shown == null ? this : shown) { // the game paints holding its canvas: never copy half a frame
            if (img != null) {
                copy.getGraphics().drawImage(img.getImage(), 0, 0, null);
            }
        }
        return copy;
    }

    public void saveScreenshot(String png) {
        try {
            File f = new File(png);
            f.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(screenshot(), "png", f);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys the MIDlet and ends its threads, as MicroEmulator does when a MIDlet exits. */
    @Override
    public void close() {
        // Closing twice, or after a failed launch, does nothing.
        if (midlet == null) {
            return;
        }
        // no context: the MIDlet has ended itself (notifyDestroyed)
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        MIDletAccess access = context == null ? null : context.getMIDletAccess();
        try {
            // destroyApp is called only while this MIDlet is still the current one.
            if (access != null && running()) {
                access.destroyApp(true);
            }
        } catch (Exception e) {
            // the MIDlet refused; it is ended below all the same
        }
        if (context != null) {
            MIDletBridge.destroyMIDletContext(context);
        }
        midlet = null;
        // MicroEmulator only waits for the MIDlet's threads, and misses one started from the event
        // thread before startApp; a phone ends them all. Every MIDletThread is a game thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread) {
                stop(t);
            }
        }
    }

    @SuppressWarnings({"deprecation", "removal"})
    private static void stop(Thread t) {
        // The thread is interrupted first and given 300 ms. Only then is it stopped, with 1000 ms
        // more to end.
        t.interrupt();
        try {
            t.join(300);
            if (t.isAlive()) {
                t.stop();
                t.join(1000);
            }
        } catch (InterruptedException | UnsupportedOperationException e) {
            // stop() is gone after Java 19: the thread was interrupted, that is all we can do
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
