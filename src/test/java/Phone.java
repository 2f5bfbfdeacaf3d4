import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator without a window and delivers commands and keys as the phone
 * would. The emulator loads the game's classes through its own class loader, so they are reached
 * by name; each start loads them anew, while the record stores stay in memory. Each test starts
 * the game with empty record stores and ends it.
 */
public abstract class Phone
{
    interface Check
    {
        boolean ok() throws Exception;
    }

    private static boolean emulatorUp = false;

    /** Starts the game with empty record stores and waits for the main menu. */
    @Before
    public void start() throws Exception
    {
        if (emulatorUp)
            MIDletBridge.getRecordStoreManager().deleteStores();
        launch();
    }

    /** Ends the game and starts it again, keeping the record stores. */
    void restart() throws Exception
    {
        stop();
        launch();
    }

    private static void launch() throws Exception
    {
        if (emulatorUp)
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        else
            Headless.main(new String[] {"BottleGame3"});

        emulatorUp = true;
        waitForScreen("mainMenu");
    }

    /**
     * Ends the game, if it still runs, and waits for its threads to end: the game's loop thread
     * ends it towards the emulator, which must not meet the next start.
     */
    @After
    public void stop() throws Exception
    {
        if (running())
            MIDletBridge.getMIDletAccess().destroyApp(true);

        waitFor(() -> !running() && !gameThreads());
    }

    private static boolean gameThreads()
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("MIDletThread"))
                return true;
        return false;
    }

    static boolean running()
    {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals("BottleGame3");
    }

    static Class<?> game(String className) throws Exception
    {
        return Class.forName(className, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** A field of an object, or a static field where the target is a class name. */
    private static Field declared(Object target, String name) throws Exception
    {
        Class<?> type = target instanceof String ? game((String) target) : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object field(Object target, String name) throws Exception
    {
        return declared(target, name).get(target instanceof String ? null : target);
    }

    static void setField(Object target, String name, Object value) throws Exception
    {
        declared(target, name).set(target instanceof String ? null : target, value);
    }

    /** A screen or command held by BottleCanvas. */
    static Object ui(String name) throws Exception
    {
        return field("BottleCanvas", name);
    }

    static List list(String name) throws Exception
    {
        return (List) ui(name);
    }

    static String[][] groups() throws Exception
    {
        return (String[][]) field("GameDataStore", "groups");
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        return display().getCurrent();
    }

    static void command(String command, Displayable on) throws Exception
    {
        display().commandAction((Command) ui(command), on);
    }

    /** Picks an item of a list and delivers the given command, as the select key does. */
    static void choose(String listName, int index, String command) throws Exception
    {
        List l = list(listName);
        l.setSelectedIndex(index, true);
        command(command, l);
    }

    static void key(int keyCode)
    {
        display().keyPressed(keyCode);
    }

    static java.util.List<String> items(List l)
    {
        java.util.List<String> all = new ArrayList<String>();
        for (int i = 0; i < l.size(); ++i)
            all.add(l.getString(i));
        return all;
    }

    static void waitForScreen(final String name) throws Exception
    {
        waitFor(() -> current() == ui(name));
    }

    static void waitFor(Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; showing " + current());
            Thread.sleep(20);
        }
    }
}
