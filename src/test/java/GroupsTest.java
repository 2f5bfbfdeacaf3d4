/*
 * Exercises the group and task editors through their lists and text boxes, and checks the results
 * against the game's groups array. In that array, row 2g holds a group's name at index 0 and row
 * 2g + 1 holds its tasks, with null slots skipped. Helpers open the menus, type into a box and
 * paste between groups; each waits for the next screen before returning, so calls can be chained.
 * Further tests cover saving on leaving, loading from the bundled resource when the record store
 * is empty, and the static sortNames method.
 */
import static java.lang.invoke.MethodType.methodType;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Groups and their tasks: editing them, saving them and reading them back. */
public class GroupsTest extends Phone
{
    /**
     * Opens the group list from main menu entry 1 and returns it once it is shown.
     */
    private static List openGroups() throws Exception
    {
        Phone.choose("mainMenu", 1, "selectCommand");
        Phone.waitForScreen("groupMenu");
        return Phone.list("groupMenu");
    }

    /**
     * Opens the task list of the group at the given list index; its tasks sit in data row 2 *
     * group + 1.
     */
    private static List openTasks(int group) throws Exception
    {
        openGroups();
        Phone.choose("groupMenu", group, "selectCommand");
        Phone.waitForScreen("taskMenu");
        return Phone.list("taskMenu");
    }

    /** Opens a text box with one command, types the text and saves it with another: gives what the box held. */
    private static String type(String open, String on, String box, String text, String save) throws Exception
    {
        Phone.command(open, Phone.list(on));
        Phone.waitForScreen(box);
        TextBox textBox = (TextBox) Phone.ui(box);
        // Read before setString so the caller sees what the box was filled with, such as the old
        // name when editing or an empty string when adding.
        String held = textBox.getString();
        textBox.setString(text);
        Phone.command(save, textBox);
        // Saving returns to the list the box was opened from.
        Phone.waitForScreen(on);
        return held;
    }

    /** Copies or cuts the selected tasks and pastes them into the group at the given index. */
    private static void paste(String take, int group, String paste) throws Exception
    {
        Phone.command(take, Phone.list("taskMenu"));
        Phone.waitForScreen("groupMenu");
        // The target group is picked with the paste command itself rather than the select command.
        Phone.choose("groupMenu", group, paste);
        Phone.waitForScreen("taskMenu");
    }

    private static void select(List list, String item)
    {
        // Selects by text; on the multiple-choice task list this adds to the selection rather than
        // replacing it.
        list.setSelectedIndex(Phone.items(list).indexOf(item), true);
    }

    private static java.util.List<String> tasks(int row) throws Exception
    {
        java.util.List<String> all = new ArrayList<String>();
        // Gathers the non-null entries of a data row in order.
        for (String task : Phone.groups()[row])
            if (task != null)
                all.add(task);
        return all;
    }

    @Test
    public void groupsAreAddedRenamedAndDeleted() throws Exception
    {
        List groups = openGroups();

        groups.setSelectedIndex(1, true);
        // Renaming the group at index 1 shows its old name, Party, in the box.
        assertEquals("Party", type("editGroupCommand", "groupMenu", "groupNameBox", "Crowd", "saveGroupNameCommand"));

        // A one-letter name is typed and saved, yet the list that follows still has only three
        // groups.
        assertEquals("", type("addGroupCommand", "groupMenu", "newGroupBox", "X", "saveNewGroupCommand"));
        assertEquals(Arrays.asList("Friends", "Crowd", "Family"), Phone.items(groups));
        assertEquals("", type("addGroupCommand", "groupMenu", "newGroupBox", "Office", "saveNewGroupCommand"));
        assertEquals(Arrays.asList("Friends", "Crowd", "Family", "Office"), Phone.items(groups));

        groups.setSelectedIndex(0, true);
        Phone.command("deleteGroupCommand", groups);
        assertEquals(Arrays.asList("Crowd", "Family", "Office"), Phone.items(groups));
        // After the first group is deleted, data row 1 is expected to hold no tasks.
        assertEquals(Arrays.asList(), tasks(1));

        while (groups.size() > 0)
            Phone.command("deleteGroupCommand", groups);
        // One more delete on the empty list must not fail and must leave it empty.
        Phone.command("deleteGroupCommand", groups);
        assertEquals(Arrays.asList(), Phone.items(groups));
    }

    @Test
    public void tasksAreAddedEditedSelectedRemovedCopiedMovedAndCleared() throws Exception
    {
        List tasks = openTasks(0);

        // Group 0's tasks are data row 1, and the list must show the same tasks in the same order.
        assertEquals("", type("addTaskCommand", "taskMenu", "newTaskBox", "Juggle", "saveNewTaskCommand"));
        assertTrue(tasks(1).contains("Juggle"));
        assertEquals(tasks(1), Phone.items(tasks));

        select(tasks, "Juggle");
        assertEquals("Juggle", type("editTaskCommand", "taskMenu", "taskEditBox", "Juggle three balls", "saveTaskCommand"));
        assertTrue(Phone.items(tasks).contains("Juggle three balls"));
        assertFalse(Phone.items(tasks).contains("Juggle"));
        select(tasks, "Juggle three balls");
        // Saving an empty text keeps the old task, as the next line checks.
        type("editTaskCommand", "taskMenu", "taskEditBox", "", "saveTaskCommand");
        assertTrue(tasks(1).contains("Juggle three balls"));

        boolean[] flags = new boolean[tasks.size()];
        Phone.command("selectAllCommand", tasks);
        // getSelectedFlags returns the number of selected items, so it equals the size after
        // select all and 0 after deselect all.
        assertEquals(tasks.size(), tasks.getSelectedFlags(flags));
        Phone.command("deselectAllCommand", tasks);
        assertEquals(0, tasks.getSelectedFlags(flags));

        select(tasks, "Tell a joke");
        Phone.command("removeTaskCommand", tasks);
        assertFalse(tasks(1).contains("Tell a joke"));

        select(tasks, "Sing a song");
        // Copying to group index 1 adds the task to row 3 and keeps it in row 1.
        paste("copyCommand", 1, "pasteCopyCommand");
        assertTrue(tasks(3).contains("Sing a song"));
        assertTrue(tasks(1).contains("Sing a song"));

        select(tasks, "Do five push-ups");
        // Cutting to group index 2 moves the task to row 5 and removes it from row 1.
        paste("cutCommand", 2, "pasteMoveCommand");
        assertTrue(tasks(5).contains("Do five push-ups"));
        assertFalse(tasks(1).contains("Do five push-ups"));

        Phone.command("clearTasksCommand", tasks);
        assertEquals(Arrays.asList(), tasks(1));
        // After clearing, the data row is empty while the list still shows one item.
        assertEquals(1, tasks.size());
    }

    @Test
    public void removingAndMovingSeveralSelectedTasksTouchesExactlyThose() throws Exception
    {
        List tasks = openTasks(0);
        java.util.List<String> friends = tasks(1);

        // Picks items 0, 2 and 4 at once, which assumes the list starts in data order; items 1 and
        // 3 must remain, in that order.
        tasks.setSelectedIndex(0, true);
        tasks.setSelectedIndex(2, true);
        tasks.setSelectedIndex(4, true);
        Phone.command("removeTaskCommand", tasks);
        assertEquals(Arrays.asList(friends.get(1), friends.get(3)), tasks(1));

        tasks.setSelectedIndex(1, true);
        // Moving a task into its own group must keep both tasks; only the order may change, hence
        // the comparison as sets.
        paste("cutCommand", 0, "pasteMoveCommand");
        assertEquals(new HashSet<String>(Arrays.asList(friends.get(1), friends.get(3))), new HashSet<String>(tasks(1)));

        java.util.List<String> family = tasks(5);
        tasks.setSelectedIndex(0, true);
        tasks.setSelectedIndex(1, true);
        // Moving both remaining tasks empties row 1 and adds them to row 5. The size check catches
        // duplicates that the set comparison would hide.
        paste("cutCommand", 2, "pasteMoveCommand");
        assertEquals(Arrays.asList(), tasks(1));
        HashSet<String> moved = new HashSet<String>(family);
        moved.add(friends.get(1));
        moved.add(friends.get(3));
        assertEquals(moved, new HashSet<String>(tasks(5)));
        assertEquals(moved.size(), tasks(5).size());
    }

    @Test
    public void leavingWithChangesSavesTheGroupsAndTheNextStartReadsThemBack() throws Exception
    {
        openGroups();
        // Leaving without a change must create no record store; listRecordStores gives null when
        // none exists.
        Phone.command("backCommand", Phone.list("groupMenu"));
        Phone.waitForScreen("mainMenu");
        assertNull(RecordStore.listRecordStores());

        openGroups();
        type("addGroupCommand", "groupMenu", "newGroupBox", "Office", "saveNewGroupCommand");
        Phone.command("backCommand", Phone.list("groupMenu"));
        Phone.waitForScreen("mainMenu");

        // Record stores survive the restart, so the added group must be read back.
        restart();
        assertEquals(Arrays.asList("Friends", "Party", "Family", "Office"), Phone.items(openGroups()));
    }

    @Test
    public void withNoStoredRecordsTheGroupsComeFromTheResource() throws Exception
    {
        DataInputStream in = new DataInputStream(GroupsTest.class.getResourceAsStream("/bottle.dat"));
        // Skips the first 47 strings of the resource. Next come a byte with the group count and,
        // for each group, its name, a byte with its task count and that many task strings.
        for (int i = 0; i < 47; ++i)
            in.readUTF();
        String[][] expected = new String[in.readByte()][];
        for (int g = 0; g < expected.length; ++g)
        {
            String name = in.readUTF();
            // One slot more than the task count, since slot 0 holds the name.
            expected[g] = new String[in.readByte() + 1];
            expected[g][0] = name;
            for (int t = 1; t < expected[g].length; ++t)
                expected[g][t] = in.readUTF();
        }

        assertGroups(expected);

        // An existing but empty store named bg3grps must still lead to the resource's groups after
        // a restart.
        RecordStore.openRecordStore("bg3grps", true).closeRecordStore();
        restart();
        assertGroups(expected);
    }

    private static void assertGroups(String[][] expected) throws Exception
    {
        for (int g = 0; g < expected.length; ++g)
        {
            // Names are compared in order, tasks as sets.
            assertEquals(expected[g][0], Phone.groups()[2 * g][0]);
            assertEquals(new HashSet<String>(Arrays.asList(expected[g]).subList(1, expected[g].length)),
                         new HashSet<String>(tasks(2 * g + 1)));
        }
        // The row just past the last group's name row must start with null.
        assertNull(Phone.groups()[2 * expected.length][0]);
    }

    @Test
    public void sortNamesOrdersByTheFirstCharacterAndLeavesNullsInPlace() throws Throwable
    {
        // sortNames is found through the public lookup, so it must be a public static method of
        // BottleCanvas.
        MethodHandle sortNames = MethodHandles.publicLookup().findStatic(
            Phone.game("BottleCanvas"), "sortNames", methodType(void.class, String[].class));

        String[] names = {"cat", "Bob", "apple"};
        sortNames.invoke(names);
        // apple comes before Bob although the code of 'B' is smaller than that of 'a', so the
        // ordering does not follow plain character codes.
        assertArrayEquals(new String[] {"apple", "Bob", "cat"}, names);

        names = new String[] {"c", "a", null, "b"};
        sortNames.invoke(names);
        // The null stops the sort: only the entries before it are ordered, and b, after it, stays
        // last.
        assertArrayEquals(new String[] {"a", "c", null, "b"}, names);
    }
}
