package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

import standin.Launcher;

/**
 * Starts LocViewer in MicroEmulator's headless device, with the stand-ins, as the start command
 * does, and acts on its screens as a user does. One MIDlet per JVM (surefire forks per class).
 */
public final class Emulator {

    private static LocViewer midlet;
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public static synchronized LocViewer start() throws Exception {
        if (midlet != null) {
            return midlet;
        }
        System.setProperty("user.home", Files.createTempDirectory("locviewer").toString());
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (out) {
                    out.write(b);
                }
            }
        }, true));
        Headless.main(Launcher.setUp("target/LocViewer.jad").toArray(new String[0]));
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof LocViewer) || current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        midlet = (LocViewer) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    public static Displayable current() {
        LocViewer app = (LocViewer) MIDletBridge.getCurrentMIDlet();
        return app == null ? null : Display.getDisplay(app).getCurrent();
    }

    /** Waits up to 10 s until the current screen is an instance of type. */
    public static Displayable waitFor(Class type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!type.isInstance(current())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected " + type.getName() + ", showing " + current());
            }
            Thread.sleep(20);
        }
        return current();
    }

    /** Presses the command with this label on the current screen. */
    public static void command(String label) throws Exception {
        Displayable screen = current();
        Vector commands = (Vector) invoke(screen, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                dispatch(screen, command);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Dismisses the alert on screen, as its Done command does. */
    public static void dismiss() throws Exception {
        dispatch(current(), Alert.DISMISS_COMMAND);
    }

    /** Chooses the entry of the current list. */
    public static void select(int index) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        dispatch(list, List.SELECT_COMMAND);
    }

    /**
     * Opens the host's Menu list of the current screen and chooses the entry with this label: with
     * the Select soft key, or with the centre key, which the device handles on its event thread.
     */
    public static void menu(String label, boolean centreKey) throws Exception {
        Displayable screen = current();
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        while (current() == screen) {
            Thread.sleep(20);
        }
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
            }
        }
        if (centreKey) {
            // the device handles the key on its event thread, which is busy a while after it
            FutureTask press = new FutureTask(new Callable() {
                public Object call() throws Exception {
                    gameKey(Canvas.FIRE);
                    Thread.sleep(300);
                    return null;
                }
            });
            Display.getDisplay(midlet).callSerially(press);
            press.get(10, TimeUnit.SECONDS);
        } else {
            dispatch(list, List.SELECT_COMMAND);
        }
    }

    /** Presses the key of a game action (Canvas.UP, Canvas.FIRE, ...) on the current screen. */
    public static void gameKey(int action) throws Exception {
        Method method = Display.class.getDeclaredMethod("getKeyCode", new Class[]{int.class});
        method.setAccessible(true);
        key(((Integer) method.invoke(null, new Object[]{new Integer(action)})).intValue());
    }

    /** Moves the form's focus down to the item with the down key. */
    public static void focus(Form form, Item item) throws Exception {
        Field focus = Form.class.getDeclaredField("focusItemIndex");
        focus.setAccessible(true);
        for (int i = 0; i <= form.size() && (focus.getInt(form) < 0 || form.get(focus.getInt(form)) != item); i++) {
            gameKey(Canvas.DOWN);
        }
    }

    public static void key(int keyCode) throws Exception {
        Displayable screen = current();
        Method method = findMethod(screen.getClass(), "keyPressed", new Class[]{int.class});
        method.setAccessible(true);
        method.invoke(screen, new Object[]{new Integer(keyCode)});
    }

    /** The device folder: the file: root's folder and the Siemens inbox. */
    public static File folder() {
        return Launcher.folder();
    }

    /** What was printed to standard output since the start. */
    public static String stdout() {
        synchronized (out) {
            return out.toString();
        }
    }

    /**
     * Hands the command to the screen's listener. The MIDlet passes it to its worker thread, and
     * this returns once the worker is idle again.
     */
    private static void dispatch(Displayable screen, Command command) throws Exception {
        CommandListener listener = (CommandListener) invoke(screen, "getCommandListener");
        listener.commandAction(command, screen);
        if (listener == midlet) {
            Thread.sleep(30);
            while (!workerIdle()) {
                Thread.sleep(10);
            }
        }
    }

    /** The MIDlet's worker waits for the next command. */
    private static boolean workerIdle() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stack = thread.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("de.zentevia.midlet.AbstractMIDlet")
                        && stack[i].getMethodName().equals("run")
                        && (thread.getState() != Thread.State.WAITING || i == 0
                        || !stack[i - 1].getClassName().equals("java.lang.Object"))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Object invoke(Object target, String name) throws Exception {
        Method method = findMethod(target.getClass(), name, new Class[0]);
        method.setAccessible(true);
        return method.invoke(target, new Object[0]);
    }

    private static Method findMethod(Class type, String name, Class[] parameters) throws NoSuchMethodException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameters);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }
}
