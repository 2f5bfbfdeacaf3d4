/*
 * Checks the main menu and the screens reached from it that do not touch groups. Entries are
 * chosen by index: 2 for the bottle, 3 for help, 4 for about and 5 for quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The main menu and the screens it opens that hold no groups: help, about, bottle and quit. */
public class MenuTest extends Phone
{
    @Test
    public void startEndsInAMainMenuOfSixEntriesWithIcons() throws Exception
    {
        List menu = Phone.list("mainMenu");

        // Six entries, each of which must carry an image.
        assertEquals(6, menu.size());
        for (int i = 0; i < menu.size(); ++i)
            assertNotNull(menu.getImage(i));
    }

    @Test
    public void helpAndAboutOpenTheirForms() throws Exception
    {
        Phone.choose("mainMenu", 3, "selectCommand");
        Phone.waitForScreen("helpForm");
        // The help form holds one item and the about form two.
        assertEquals(1, ((Form) Phone.ui("helpForm")).size());

        Phone.command("backCommand", Phone.current());
        Phone.waitForScreen("mainMenu");

        Phone.choose("mainMenu", 4, "selectCommand");
        Phone.waitForScreen("aboutForm");
        assertEquals(2, ((Form) Phone.ui("aboutForm")).size());
    }

    @Test
    public void theChosenBottleIsKeptAfterTheNextStart() throws Exception
    {
        Phone.choose("mainMenu", 2, "selectCommand");
        Phone.waitForScreen("bottleMenu");
        assertEquals(2, Phone.list("bottleMenu").size());

        Phone.choose("bottleMenu", 1, "selectCommand");
        Phone.waitForScreen("mainMenu");
        // Record stores outlive the restart, so the choice made at index 1 is read back into
        // bottleType and shown as the selected entry.
        restart();

        assertEquals(1, Phone.field("BottleGame3", "bottleType"));
        Phone.choose("mainMenu", 2, "selectCommand");
        Phone.waitForScreen("bottleMenu");
        assertEquals(1, Phone.list("bottleMenu").getSelectedIndex());
    }

    @Test
    public void quitReturnsToTheLauncher() throws Exception
    {
        Phone.choose("mainMenu", 5, "selectCommand");

        // Quitting ends the game, after which the current MIDlet is no longer BottleGame3.
        Phone.waitFor(() -> !Phone.running());
        assertFalse(Phone.running());
    }
}
