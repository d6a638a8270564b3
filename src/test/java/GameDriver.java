import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet inside MicroEmulator's headless emulator (java.awt.headless=true is enough),
 * on a 240x320 device, with the MIDlet classes loaded by a new MIDletClassLoader, so each driver
 * sees fresh game statics. Use one driver per test and close() it in @After. Reach game classes only
 * through getStatic/field/gameClass: the copies on the test class path are other classes, with other statics.
 */
public class GameDriver implements AutoCloseable {
    /**
     * These are the negative key codes the emulator's device buttons carry; button() finds them
     * among the device's buttons.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** How long press() holds a key, and the pause after each release (the emulator sends a release 50 ms late). */
    public static int pressMs = 100, gapMs = 150;

    private final Device device;
    private final J2SEInputMethod inputMethod;
    private final MIDlet midlet;
    private final ClassLoader loader;
    /**
     * Threads running before this MIDlet starts are recorded, so close() stops only the ones it
     * left behind.
     */
    private final Set<Thread> threadsBefore = midletThreads();
    /**
     * Written on the emulator's paint thread and read on the test thread, hence volatile.
     */
    private volatile BufferedImage lastFrame;
    private volatile long frames;

    /** Starts target/classes' Midlet with an in-memory record store. */
    public GameDriver() throws Exception {
        this(new File("target/classes"), "Midlet", null);
    }

    /** Starts midletClass from the classes folder; rmsDir null means an in-memory record store, else files under rmsDir. */
    public GameDriver(File classes, String midletClass, File rmsDir) throws Exception {
        // The emulator's own headless launcher, whose context has a NoUiDisplayComponent, a J2SEInputMethod, ...
        Common emulator = (Common) get(Headless.class, new Headless(), "emulator");
        EmulatorContext context = (EmulatorContext) get(Common.class, emulator, "emulatorContext");
        // Config's home is set before initParams, so a file record store lands under rmsDir.
        if (rmsDir != null) { // FileRecordStoreManager writes to Config.getConfigPath()/suite-<name>/
            rmsDir.mkdirs();
            set(Config.class, null, "meHome", rmsDir);
        }
        List<String> args = new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320",
                "--rms", rmsDir == null ? "memory" : "file", "--appclasspath", classes.getAbsolutePath(), midletClass));
        emulator.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        device = DeviceFactory.getDevice();
        inputMethod = (J2SEInputMethod) device.getInputMethod();
        // The listener is added before the MIDlet starts, so its first frames are caught too.
        context.getDisplayComponent().addDisplayRepaintListener(this::framePainted);
        emulator.initMIDlet(true); // creates the MIDletClassLoader, the MIDlet, and calls startApp
        midlet = MIDletBridge.getCurrentMIDlet();
        // Any other class here means the launcher did not start the requested MIDlet.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (see the emulator's log)");
        loader = midlet.getClass().getClassLoader();
        if (!waitFor(() -> displayAccess() != null && displayAccess().getCurrent() != null, 5000)) // setCurrent is async
            throw new IllegalStateException("MIDlet " + midletClass + " set no Displayable");
    }

    // ---- keys: through the device's button and input method, as the emulator window does for a click on a
    // phone key (char 0 makes the input method send the button's own key code; the release comes 50 ms late)

    public void keyDown(int keyCode) {
        // Codes that match no device button go straight to the Display.
        J2SEButton b = button(keyCode);
        if (b != null) inputMethod.buttonPressed(b, '\0');
        else displayAccess().keyPressed(keyCode);
    }

    public void keyUp(int keyCode) {
        J2SEButton b = button(keyCode);
        if (b != null) inputMethod.buttonReleased(b, '\0');
        else displayAccess().keyReleased(keyCode);
    }

    /** Presses and releases each key in turn (pressMs down, gapMs after). */
    public void press(int... keyCodes) { for (int k : keyCodes) hold(k, pressMs); }

    /**
     * The pause after release outlasts the emulator's 50 ms late release, so the next press is not
     * merged with it.
     */
    public void hold(int keyCode, long ms) {
        keyDown(keyCode);
        sleep(ms);
        keyUp(keyCode);
        sleep(gapMs);
    }

    private J2SEButton button(int keyCode) {
        for (Object b : device.getButtons())
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        return null;
    }

    private DisplayAccess displayAccess() { return access().getDisplayAccess(); }
    private MIDletAccess access() { return MIDletBridge.getMIDletAccess(midlet); }

    // ---- game state, read through the MIDlet's class loader

    public Class<?> gameClass(String name) {
        // Initializing the class runs the game's static initializers in the MIDlet's loader.
        try { return Class.forName(name, true, loader); } catch (ClassNotFoundException e) { throw new IllegalArgumentException(e); }
    }

    public Object getStatic(String cls, String name) { return get(gameClass(cls), null, name); }
    /**
     * Any Number is accepted, so byte, short and int fields all read as int.
     */
    public int field(String cls, String name) { return ((Number) getStatic(cls, name)).intValue(); }
    public void setStatic(String cls, String name, Object value) { set(gameClass(cls), null, name, value); }
    /** A field of a game object (declared in its own class), e.g. a Unit's xPos. */
    public static Object get(Object target, String name) { return get(target.getClass(), target, name); }
    public static void set(Object target, String name, Object value) { set(target.getClass(), target, name, value); }
    /** Calls the static method of a game class that takes args.length parameters. */
    public Object call(String cls, String name, Object... args) {
        // The first method matching name and count is called. With overloads of the same count,
        // getDeclaredMethods' order decides which one.
        for (Method m : gameClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try { return m.invoke(null, args); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            }
        }
        throw new IllegalArgumentException("no method " + cls + "." + name);
    }

    // ---- what is drawn

    private void framePainted(MutableImage image) { // runs on the emulator's paint thread, after each complete paint
        BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
        int w = src.getWidth(), h = src.getHeight();
        // A copy is kept because the painted image is drawn over by the next paint.
        BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        copy.setRGB(0, 0, w, h, src.getRGB(0, 0, w, h, null, 0, w), 0, w);
        lastFrame = copy;
        frames++;
    }

    /** Number of complete frames painted so far. */
    public long frames() { return frames; }

    /** The next complete frame painted from now (or the last one if none comes within 2 s), 240x320. */
    public BufferedImage screen() {
        // The count is taken before waiting, so only a frame painted after this call counts.
        long n = frames;
        waitFor(() -> frames > n, 2000);
        if (lastFrame == null) throw new IllegalStateException("nothing painted yet");
        return lastFrame;
    }

    // ---- life cycle

    /** Pauses the MIDlet as the emulator does when its window is minimized (MIDlet.pauseApp). */
    public void pause() { access().pauseApp(); }
    /** Resumes it as the emulator does when its window is restored (MIDlet.startApp). */
    public void resume() throws Exception { access().startApp(); }

    /** Calls the current Displayable's hideNotify / showNotify on the event thread, as Display does on a screen change. */
    public void hideNotify() { notifyCurrent("hideNotify"); }
    public void showNotify() { notifyCurrent("showNotify"); }
    private void notifyCurrent(String method) {
        Display display = displayAccess().getDisplay();
        Displayable current = display.getCurrent();
        // Runs on the event thread as Display would. The sleep gives it time to run before the
        // next key.
        display.callSerially(() -> {
            try {
                Method m = Displayable.class.getDeclaredMethod(method, Display.class);
                m.setAccessible(true);
                m.invoke(current, display);
            } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        });
        sleep(gapMs);
    }

    /** True once the MIDlet has called notifyDestroyed (or was destroyed by close()). */
    public boolean destroyed() { return (Boolean) get(MIDlet.class, midlet, "destroyed"); }

    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the clock, so one that already holds returns true even
        // with a timeout of 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            sleep(20);
        }
        return true;
    }

    public static void sleep(long ms) {
        // The interrupt flag is restored so the caller can still see it.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Destroys the MIDlet as the emulator does (destroyApp(true)) and stops the threads it left running. */
    @Override
    @SuppressWarnings({"deprecation", "removal"})
    public void close() {
        try {
            // A MIDlet that has already called notifyDestroyed is not destroyed again.
            if (!destroyed()) access().destroyApp(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Set<Thread> left = midletThreads();
        left.removeAll(threadsBefore);
        for (Thread t : left) t.interrupt();
        // Each thread gets an interrupt and 1 s to end before it is stopped.
        for (Thread t : left) {
            try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            if (t.isAlive()) try { t.stop(); } catch (UnsupportedOperationException e) { /* Java 20+: left running */ }
        }
        inputMethod.dispose(); // ends its InputMethodThread; its key-release timer is not daemon
        ((Timer) get(J2SEInputMethod.class, inputMethod, "keyReleasedDelayTimer")).cancel();
    }

    private static Set<Thread> midletThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MIDletThread).collect(Collectors.toSet());
    }

    // ---- reflection

    private static Field declared(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Class<?> c, Object target, String name) {
        try { return declared(c, name).get(target); } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(e); }
    }
    private static void set(Class<?> c, Object target, String name, Object value) {
        try { declared(c, name).set(target, value); } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(e); }
    }
}
