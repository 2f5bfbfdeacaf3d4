/*
 * Drives whole games through the emulated phone: newGame walks the main, player-count and group
 * menus, and waitForPlay polls until a canvas is shown and its state field reads 4. After that,
 * keys and commands move the game between the playfield, alerts and the game menu. The tests read
 * and set the game's fields by name through Phone. The spin test calls the canvas's keyPressed and
 * paint directly, so the spin runs to its end inside the test thread.
 */
import static java.lang.invoke.MethodType.methodType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A game: players, a group, the playfield, the spin and the game menu. */
public class GameTest extends Phone
{
    /**
     * Key codes passed to Phone.key: the left one opens the game mode menu, and the right one
     * leads to the alert naming a player and a task.
     */
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** New game, the given player count and the group at the given index of the group list. */
    private static void newGame(int players, int group) throws Exception
    {
        Phone.choose("mainMenu", 0, "selectCommand");
        Phone.waitForScreen("playerCountMenu");
        // The player-count list starts at two players, so three players is index 1.
        Phone.choose("playerCountMenu", players - 2, "selectCommand");
        Phone.waitForScreen("groupMenu");
        Phone.choose("groupMenu", group, "groupCommand");
    }

    private static void waitForPlay() throws Exception
    {
        Phone.waitFor(() -> Phone.current() instanceof Canvas && (Integer) Phone.field("BottleCanvas", "state") == 4);
    }

    @Test
    public void aSpinNamesAPlayerAndATaskOfTheGroupAndAnEmptyGroupIsRefused() throws Exception
    {
        String[][] groups = Phone.groups();
        // Row 3 holds the tasks of the group at index 1, so nulling it leaves that group empty.
        // Choosing it must then bring up an alert with string 40 of the game's table instead of
        // play.
        Arrays.fill(groups[3], null);

        newGame(3, 1);
        Phone.waitForScreen("messageAlert");
        assertEquals(((String[]) Phone.field("GameDataStore", "strings"))[40],
                     ((Alert) Phone.ui("messageAlert")).getString());

        Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        Phone.waitForScreen("groupMenu");
        Phone.choose("groupMenu", 0, "groupCommand");
        waitForPlay();

        Phone.key(RIGHT_SOFT);
        Phone.waitForScreen("messageAlert");

        // The alert text is the player part, then ": \n", then the task. The player's number is
        // the last character of the first part, which holds for the one-digit counts used here.
        String[] result = ((Alert) Phone.ui("messageAlert")).getString().split(": \n");
        int player = Integer.parseInt(result[0].substring(result[0].length() - 1));
        assertTrue(player >= 1 && player <= 3);
        assertTrue(Arrays.asList(groups[1]).contains(result[1]));
    }

    @Test
    public void theGameMenuCancelsStartsAnotherGroupAndReturnsToTheMainMenu() throws Exception
    {
        newGame(2, 0);
        waitForPlay();

        Phone.key(LEFT_SOFT);
        Phone.waitForScreen("gameModeMenu");
        Phone.command("cancelCommand", Phone.current());
        waitForPlay();

        Phone.key(LEFT_SOFT);
        Phone.waitForScreen("gameModeMenu");
        Phone.choose("gameModeMenu", 0, "selectCommand");
        Phone.waitForScreen("groupMenu");
        Phone.choose("groupMenu", 2, "groupCommand");
        waitForPlay();
        // Group index 2 is stored as 5, the task row 2 * 2 + 1 of the group data.
        assertEquals(5, Phone.field("BottleGame3", "group"));

        Phone.key(LEFT_SOFT);
        Phone.waitForScreen("gameModeMenu");
        Phone.choose("gameModeMenu", 1, "selectCommand");
        Phone.waitForScreen("mainMenu");
    }

    @Test
    public void theSpinStopsOnAFrameOfTheChosenPlayerForEveryPlayerCount() throws Throwable
    {
        Object canvas = Phone.field("BottleGame3", "gameScreen");
        int[][] sectors = (int[][]) Phone.field(canvas, "sectorTable");
        Graphics g = Image.createImage(10, 10).getGraphics();
        Lookup lookup = MethodHandles.publicLookup();
        MethodHandle keyPressed = lookup.findVirtual(canvas.getClass(), "keyPressed", methodType(void.class, int.class));
        MethodHandle paint = lookup.findVirtual(canvas.getClass(), "paint", methodType(void.class, Graphics.class));
        int firstRow = 0;

        // sectorTable holds one row per player for each count in turn, so firstRow grows by the
        // count each pass: 0 for two players, 2 for three, 5 for four, up to 27 for eight.
        for (int players = 2; players <= 8; firstRow += players++)
        {
            Phone.setField("BottleGame3", "players", players);
            // Forcing state 4 and pressing FIRE starts a spin without walking the menus. The loop
            // below calls paint until the state leaves 4, so the spin ends without relying on the
            // emulator's repaints.
            Phone.setField("BottleCanvas", "state", 4);
            keyPressed.invoke(canvas, ((Canvas) canvas).getKeyCode(Canvas.FIRE));

            while ((Integer) Phone.field("BottleCanvas", "state") == 4)
                paint.invoke(canvas, g);

            int player = (Integer) Phone.field(canvas, "playerIndex");
            // The frame is taken modulo 16 before it is looked up in the chosen player's row.
            int frame = (Integer) Phone.field(canvas, "bottleFrame") % 16;
            assertTrue(player < players);
            assertTrue(players + " players, player " + player + ", frame " + frame,
                       contains(sectors[firstRow + player], frame));
        }
    }

    private static boolean contains(int[] row, int value)
    {
        for (int v : row)
            if (v == value)
                return true;
        return false;
    }
}
