/*
 * Runs a spin-the-bottle game on a MIDP canvas, together with the menus, forms and text boxes that
 * manage named groups of tasks held in GameDataStore.groups. commandAction handles the commands
 * from those screens, edits the shared group arrays and sets dirty when they change. keyPressed
 * and a repaint thread started by initUi drive the canvas through the integer state field: 6 draws
 * a tiled backdrop, 3 lays the playfield into the off-screen image, 4 animates the bottle and 5
 * shows a random task for the chosen player. Group names sit at even indexes of
 * GameDataStore.groups, and each group's tasks sit in the array just after, which the slot-finding
 * helpers map to and from menu positions. initUi must run once after construction, since it wires
 * the listeners and starts the repaint loop, and saving or bottle loading run on BottleRunner
 * threads while commandsEnabled is false.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BottleCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Static, so every screen handler shares the single MIDlet instance; the constructor assigns
     * it.
     */
    public static BottleGame3 midlet;
    
    /**
     * Shared with BottleRunner, which switches screens through it once its background work ends.
     */
    public static Display display;

    /**
     * Keeps run looping; when it is false the loop exits and the MIDlet is told it is destroyed.
     */
    public boolean running;

    /**
     * Time of the last repaint request from run, compared against frameDelay to pace frames.
     */
    public static long lastFrameTime = 0;

    public static long now = 0;

    /**
     * Milliseconds between frames when the bottle is idle: 33 ms gives roughly 30 repaints a
     * second.
     */
    public static int baseFrameDelay = 33;

    /**
     * Current gap between frames; the spin raises it frame by frame to slow the bottle, and it is
     * reset to baseFrameDelay when a spin stops or is restarted.
     */
    public static int frameDelay = baseFrameDelay;
    
    /**
     * Set by sizeChanged whenever the dimensions change.
     */
    public boolean layoutDirty = false;
    
    // bottle spin.

    public boolean spinning = false;

    /**
     * Set by the left soft key and consumed in paint state 4, which then shows gameModeMenu.
     */
    public boolean menuRequested = false;
    
    /**
     * Counts frames without wrapping; it is taken modulo BottleGame3.BOTTLEIMAGES both to pick the
     * image and to test against targetSlot.
     */
    private int bottleFrame = 0;
        
    /**
     * Spin length from 300 to 449, drawn afresh on each key press and on each spinning frame; the
     * slow-down thresholds in paint are fractions of it.
     */
    public static int targetSpin;
    
    /**
     * Bottle frame the spin must stop on, chosen by chooseTargetSlot from the sectorTable row of
     * the picked player.
     */
    private int targetSlot;
    
    /**
     * Whether drawHud runs on the playfield; it is hidden while the bottle spins and shown again
     * when it stops.
     */
    public boolean showHud;
    
    // engine stuff.
    
    public int width;

    public int height;

    public int centerX;

    public int centerY;

    /**
     * Half the width of the first bottle image, used to centre every frame on both axes.
     */
    public int bottleHalfWidth;

    /**
     * Zero-based player the bottle will point at; the task alert shows it plus one.
     */
    public int playerIndex;    
    
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * Height of the bold large font, used to place the HUD line and to centre the state 6 message.
     */
    public int lineHeight = font.getHeight();

    /**
     * Canvas state read by paint: 2 shows the main menu, 6 draws the backdrop, 3 lays out the
     * playfield, 4 runs the spin and 5 shows a task. keyPressed reacts only in state 4.
     */
    public static int state = 0;

    /**
     * Cleared while a BottleRunner thread saves or loads, so commandAction ignores input until the
     * runner sets it again.
     */
    public static boolean commandsEnabled = true;

    /**
     * Off-screen buffer for the backdrop and playfield, drawn through backGraphics in states 6 and
     * 3 and copied to the screen in states 1, 4 and 6.
     */
    public Image backImage;

    public Graphics backGraphics;

    /**
     * Commands are matched by identity in commandAction, so pairs that share a label string and
     * type, such as backCommand and cancelCommand, still lead to different handlers.
     */
    public static final Command selectCommand = new Command(GameDataStore.getString(0), Command.ITEM, 1),
        groupCommand = new Command(GameDataStore.getString(0), Command.OK, 1),
        backCommand = new Command(GameDataStore.getString(9), Command.BACK, 1),
        cancelCommand = new Command(GameDataStore.getString(9), Command.BACK, 1),
        addGroupCommand = new Command(GameDataStore.getString(18),
                                      Command.OK, 1),
        addTaskCommand = new Command(GameDataStore.getString(18),
                                     Command.OK, 1),
        editGroupCommand = new Command(GameDataStore.getString(19),
                                       Command.OK, 1),
        copyCommand = new Command(GameDataStore.getString(36),
                                  Command.OK, 1),
        pasteCopyCommand = new Command(GameDataStore.getString(38),
                                       Command.OK, 1),
        cutCommand = new Command(GameDataStore.getString(37),
                                 Command.OK, 1),
        pasteMoveCommand = new Command(GameDataStore.getString(39),
                                       Command.OK, 1),
        deleteGroupCommand = new Command(GameDataStore.getString(20),
                                         Command.OK, 1),
        removeTaskCommand = new Command(GameDataStore.getString(20),
                                        Command.OK, 1),
        clearTasksCommand = new Command(GameDataStore.getString(35),
                                        Command.OK, 1),
        editTaskCommand = new Command(GameDataStore.getString(21),
                                      Command.OK, 1),
        saveGroupNameCommand = new Command(GameDataStore.getString(28),
                                           Command.OK, 1),
        saveTaskCommand = new Command(GameDataStore.getString(29),
                                      Command.OK, 1),
        cancelEditCommand = new Command(GameDataStore.getString(9), Command.BACK, 1),
        saveNewGroupCommand = new Command(GameDataStore.getString(18),
                                          Command.OK, 1),
        saveNewTaskCommand = new Command(GameDataStore.getString(18),
                                         Command.OK, 1),
        selectAllCommand = new Command(GameDataStore.getString(41),
                                       Command.OK, 1),
        deselectAllCommand = new Command(GameDataStore.getString(42),
                                         Command.OK, 1);
    /**
     * taskMenu is MULTIPLE so several tasks can be marked for remove, copy or move; the other
     * lists are IMPLICIT and fire their select command on choice.
     */
    public static List mainMenu =
        new List(GameDataStore.getString(1),
                 Choice.IMPLICIT),
        gameModeMenu =
        new List(GameDataStore.getString(1),
                 Choice.IMPLICIT),
        bottleMenu =
        new List(GameDataStore.getString(12),
                 Choice.IMPLICIT),
        groupMenu =
        new List(null, Choice.IMPLICIT),
        taskMenu =
        new List(null, Choice.MULTIPLE),
        playerCountMenu =
        new List(GameDataStore.getString(22), Choice.IMPLICIT);
    public static Form aboutForm = new Form(GameDataStore.getString(6)),
        helpForm = new Form(GameDataStore.getString(10));
    /**
     * Group-name boxes take at most 10 characters and task boxes 200.
     */
    public static TextBox groupNameBox = new TextBox(GameDataStore.getString(26), null, 10, TextField.ANY),
        taskEditBox = new TextBox(GameDataStore.getString(27), null, 200, TextField.ANY),
        newGroupBox = new TextBox(GameDataStore.getString(30), null, 10, TextField.ANY),
        newTaskBox = new TextBox(GameDataStore.getString(31), null, 200, TextField.ANY);
    /**
     * One alert serves both the empty-group warning and the drawn task; initUi makes it wait until
     * dismissed.
     */
    public static Alert messageAlert = new Alert(null);

    /**
     * Shown while a BottleRunner thread works; initUi adds its text.
     */
    public static Form loadingForm = new Form(null);

    private static Random random = new Random();

    /**
     * Auxiliary for tracking the underlying action when Paste is in play
     */
    private static int pendingAction = 0;
    
    /**
     * Used to tell if the selected group in the task menu is empty
     */
    private boolean emptyGroup = true;

    /**
     * Bottle frames that point at each player, one row per player, grouped by player count.
     */
    private int[][] sectorTable = {
        {0, 1, 2, 3, 13, 14, 15},
        {5, 6, 7, 8, 9, 10, 11},
        {10, 11, 12, 13, 14},
        {0, 1, 2, 3},
        {5, 6, 7, 8},
        {13, 14, 15},
        {1, 2, 3},
        {5, 6, 7},
        {9, 10, 11},
        {13, 14},
        {0, 1, 2},
        {3, 4, 5},
        {6, 7, 8},
        {10, 11},
        {13, 14},
        {0, 1},
        {2, 3},
        {5, 6},
        {7, 8},
        {10, 11},
        {13},
        {15, 0},
        {1, 2},
        {4},
        {6, 7},
        {8, 9},
        {10, 11},
        {13},
        {15},
        {1},
        {3},
        {5},
        {7},
        {9},
        {11}
    };
    
    /**
     * Index of the task array of the currently selected group; the group's name
     * is stored at [groupIndex - 1][0].
     */
    public int groupIndex;

    /**
     * Menu index of the task being edited.
     */
    public int editIndex;

    /**
     * Did we change the group data arrays since we last saved them?
     */
    public boolean dirty = false;

    /**
     * Creates the canvas for the given MIDlet.
     */
    public BottleCanvas(BottleGame3 midlet)
    {
        this.midlet = midlet;

        this.display = Display.getDisplay(midlet);

        // Size is captured once here; sizeChanged and paint state 6 keep width, height and the
        // centre current afterwards.
        this.width = this.getWidth();
        
        this.height = this.getHeight();
        
        this.centerX = width / 2;
        
        this.centerY = height / 2;
        
        this.setFullScreenMode(true);

        this.setTitle(GameDataStore.getString(1));
    }

    public final void hideNotify()
    {

    }

    public final void showNotify()
    {

    }

    public final void sizeChanged(int w, int h)
    {
        // Recomputes the centre used for the playfield, bottle and message; a 240 by 320 screen
        // gives centerX 120 and centerY 160.
        width = w;

        height = h;

        centerX = width / 2;

        centerY = height / 2;

        layoutDirty = true;
    }

    /**
     * Rebuilds the list of available groups for the group menu.
     */
    private static void refreshGroupMenu()
    {
        int     index;

        // Cleared first so the menu always mirrors the current arrays.
        groupMenu.deleteAll();

        // Steps by two because names live at even indexes and each odd index holds the tasks of
        // the name before it. Null names are freed slots and are left out, so menu positions and
        // slots differ once a gap exists.
        for (index = 0; index < GameDataStore.groups.length; index += 2)
        {
            if (GameDataStore.groups[index][0] != null)
                groupMenu.append(GameDataStore.groups[index][0], null);
        }
    }

    /**
     * Converts a menu item index to an index for the group data arrays.
     */
    private static int findGroupSlot(int menuIndex)
    {
        int     validItems;
        int     slot;

        // Walks the even name slots, counting only non-null names until the count equals
        // menuIndex. With slot 0 empty and names at slots 2 and 4, menu index 1 returns 4, and
        // callers add one to reach the task array. An index past the last name returns -1.
        validItems = 0;

        for (slot = 0; slot < GameDataStore.groups.length; slot += 2)
        {
            if (GameDataStore.groups[slot][0] != null)
            {
                if (validItems == menuIndex)
                    return slot;

                ++validItems;
            }
        }

        return -1;
    }
    
    /**
     * Converts a menu item index to an index for the task data arrays.
     */
    private int findTaskSlot(int menuIndex)
    {
        int     validItems;
        int     slot;
        
        // Same counting over the open group's task array, skipping null gaps: with tasks at slots
        // 0 and 3, menu index 1 maps to slot 3. It returns -1 when there are fewer tasks than
        // menuIndex + 1.
        validItems = 0;

        for (slot = 0; slot < GameDataStore.groups[groupIndex].length; ++slot)
        {
            if (GameDataStore.groups[groupIndex][slot] != null)
            {
                if (validItems == menuIndex)
                    return slot;

                ++validItems;
            }
        }

        return -1;
    }
        
    /**
     * Sets up the task menu for display.
     */
    private void refreshTaskMenu()
    {
        int i;
        Alert processingAlert = new Alert("Processing...", "Please wait, processing database.",
                null, AlertType.INFO);
        // The current screen is saved so it can be put back once the wait alert has covered the
        // rebuild.
        Displayable lastScreen = BottleGame3.display.getCurrent();
        BottleGame3.display.setCurrent(processingAlert);
        
        try {
                Thread.sleep(1);          // allow UI to be set up
        } catch (InterruptedException e) {
                e.printStackTrace();
        }
        
        taskMenu.deleteAll();

        // emptyGroup is recomputed here and guards the edit, remove, copy and cut handlers,
        // because the placeholder row at index 0 maps to no task.
        emptyGroup = true;
        for (i = 0; i < GameDataStore.groups[groupIndex].length; ++i)
            if (GameDataStore.groups[groupIndex][i] != null)
            {
                emptyGroup = false;
                break;
            }

        if (emptyGroup)
            // empty group, so show message instead
            taskMenu.append(GameDataStore.getString(45), null);
        else
        {
            for (i = 0; i < GameDataStore.groups[groupIndex].length; ++i)
                if (GameDataStore.groups[groupIndex][i] != null)
                    taskMenu.append(GameDataStore.groups[groupIndex][i], null);

        }

        // deselect all items as default.

        boolean selected[] = new boolean[taskMenu.size()];

        for (i = 0; i < selected.length; ++i)
            selected[i] = false;

        // Every refresh clears the marks, so old selections never carry into the index-based
        // removes and pastes.
        taskMenu.setSelectedFlags(selected);
        // Restores the screen saved before the alert; callers may then switch to taskMenu
        // themselves.
        BottleGame3.display.setCurrent(lastScreen);
    }

    /**
     * Sorts a list of group members or tasks into alphabetical order.
     * Everyone likes tidiness.
     */
    public static void sortNames(String unsorted[])
    {
        int i, h, length;
        int firstCharValue, nextCharValue;
        String tempName;
        
        length = unsorted.length;
        
        /* Alphabet storing symbols in order. */
        String alphaStore = "0123456789AaaBbCc?Dd?Ee??FfGgHhIi?JjKkLlMmNn?Oo?PpQqRr?SsTtUu??VvWwXxYy?Zz";

        // Bubble sort over adjacent pairs that compares only the first character of each name by
        // its position in alphaStore. With {"b", "A"}, 'A' sits at 10 and 'b' at 14, so they swap
        // to {"A", "b"}. Strict less-than keeps names with the same first character in their old
        // order.
        for (i = 0; i < length; ++i){
            // Null slots are neither compared nor moved, so a null splits the array into runs that
            // are each sorted on their own.
            for (h = 1; h < length - i; h++){
                // check if value is null - then skip to next value
                if (unsorted[h] == null) 
                    continue;
                // check if next value is null - then skip
                if(unsorted[h-1] == null) 
                    continue;
                
                // A character missing from alphaStore keeps the value 0 and ranks with '0'.
                firstCharValue = 0;
                nextCharValue = 0;
                
                // An empty name would make charAt throw, so stored names need at least one
                // character.
                char firstChar, secondChar;
                // Get first character for string entry h and h-1
                firstChar = unsorted[h].charAt(0);
                secondChar = unsorted[h-1].charAt(0);

                // locate position of firstChar within alphabet (also works for symbols like ?)
                for (int j = 0; j < alphaStore.length(); j++){
                    // No break here: a character listed more than once takes its last position.
                    if(firstChar == alphaStore.charAt(j))
                        firstCharValue = j;
                    if(secondChar == alphaStore.charAt(j))
                        nextCharValue = j;
                }
                    
                // compare values from alphabet storage and swap if desired
                if(firstCharValue < nextCharValue){
                    tempName = unsorted[h];
                    unsorted[h] = unsorted[h-1];
                    unsorted[h-1] = tempName;
                }
            }
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        int i;        
        // Every command is ignored while a BottleRunner thread saves or loads.
        if (!commandsEnabled)
            return;

        if (c == selectCommand)
        {
            if (d == mainMenu)
            {
                // Positions 0 to 5 match the six items that initUi appends to mainMenu.
                switch (mainMenu.getSelectedIndex())
                {
                    case 0: // new game
                        display.setCurrent(playerCountMenu);
                        break;

                    case 1: // group menu
                        // Puts groupMenu into management mode: choosing a group opens its tasks,
                        // and the add, edit and delete commands appear.
                        groupMenu.setSelectCommand(selectCommand);
                        groupMenu.removeCommand(groupCommand);
                        
                        groupMenu.addCommand(backCommand);
                        groupMenu.addCommand(addGroupCommand);
                        groupMenu.addCommand(editGroupCommand);
                        groupMenu.addCommand(deleteGroupCommand);

                        refreshGroupMenu();

                        display.setCurrent(groupMenu);
                        break;

                    case 2: // bottle type
                        // Clears whatever was marked, then marks the saved bottle type so the list
                        // opens on the current choice.
                        bottleMenu.setSelectedIndex(bottleMenu.getSelectedIndex(), false);

                        bottleMenu.setSelectedIndex(BottleGame3.bottleType, true);

                        display.setCurrent(bottleMenu);
                        break;

                    case 3: // help
                        display.setCurrent(helpForm);
                        break;

                    case 4: // about
                        display.setCurrent(aboutForm);
                        break;

                    case 5: // quit
                        midlet.destroyApp(true);
                        break;
                }
            }
            else if (d == groupMenu)
            {
                // Plus one moves from the name array to the task array that follows it.
                groupIndex = findGroupSlot(groupMenu.getSelectedIndex()) + 1;

                refreshTaskMenu();
                display.setCurrent(taskMenu);
            }

            else if (d == playerCountMenu)
            {
                // Positions 0 to 6 hold the labels 2 to 8, so the count is the index plus two.
                BottleGame3.players = playerCountMenu.getSelectedIndex() + 2;

                // Puts groupMenu into play mode: choosing a group starts the game, and only cancel
                // is offered.
                groupMenu.setSelectCommand(groupCommand);
                groupMenu.removeCommand(selectCommand);
                
                groupMenu.removeCommand(addGroupCommand);
                groupMenu.removeCommand(backCommand);
                groupMenu.removeCommand(editGroupCommand);
                groupMenu.removeCommand(deleteGroupCommand);
                
                groupMenu.addCommand(cancelCommand);

                refreshGroupMenu();

                display.setCurrent(groupMenu);
            }
            else if (d == gameModeMenu)
            {
                switch (gameModeMenu.getSelectedIndex())
                {
                case 0: // new game
                    // Offers the group list again so the game can restart with another group; the
                    // spin is stopped and the frame gap reset.
                    groupMenu.addCommand(cancelCommand);
                    
                    frameDelay = baseFrameDelay;
                    spinning = false;
                    display.setCurrent(groupMenu);
                    break;

                case 1: // main menu
                	frameDelay = baseFrameDelay;
                	spinning = false;
                    // Leaving state 4 means a later cancel returns to the player count menu rather
                    // than to the canvas.
                    state = 2;
                    setFullScreenMode(false);
                    display.setCurrent(mainMenu);
                    break;

                default:
                    break;
                }
            }
            else   //bottle menu
            {
                // Only bottleMenu reaches this branch, as the one remaining list that uses
                // selectCommand as its select command.
                BottleGame3.bottleType = bottleMenu.getSelectedIndex();
                
                GameDataStore.saveSettings(midlet);
                
                // Commands stay off until the loader thread finishes and switches back to
                // mainMenu.
                commandsEnabled = false;

                display.setCurrent(loadingForm);

                // 1: load the selected bottle
                (new Thread(new BottleRunner(this, midlet, 1))).start();
            }
        }
        else if (c == cancelCommand)
        {
            groupMenu.removeCommand(cancelCommand);
            
            // State 4 means a game is running, so cancel resumes the canvas; otherwise it came
            // from group selection and returns to the player count.
            if (state == 4)
                display.setCurrent(this);
            else
                display.setCurrent(playerCountMenu);
        }
        else if (c == backCommand)
        {
            if (d == taskMenu)
            {
                // Leaving the task list restores groupMenu's management mode and drops any paste
                // command left by copy or cut.
                groupMenu.removeCommand(pasteCopyCommand);

                groupMenu.removeCommand(pasteMoveCommand);
                groupMenu.removeCommand(backCommand);
                
                groupMenu.setSelectCommand(selectCommand);
                
                groupMenu.addCommand(addGroupCommand);
                groupMenu.addCommand(backCommand);
                groupMenu.addCommand(editGroupCommand);                
                groupMenu.addCommand(deleteGroupCommand);

                refreshGroupMenu();

                display.setCurrent(groupMenu);
            }
            else
            {
                // A pending copy or move makes back return to the task list with the paste
                // abandoned; otherwise back leads toward the main menu.
                switch (pendingAction)
                {
                case 1: // copy/move return to task menu
                case 2:
                	pendingAction = 0;
                    display.setCurrent(taskMenu);
                    break;

                default: // main menu
                    // Saves on a worker thread only when something changed; the runner shows
                    // mainMenu when it ends.
                    if (dirty)
                    {
                        commandsEnabled = false;

                        display.setCurrent(loadingForm);

                        dirty = false;

                        // 0: save the groups
                        (new Thread(new BottleRunner(this, midlet, 0))).start();
                    }
                    else
                        display.setCurrent(mainMenu);
                    break;
                }
            }
        }
        else if (c == groupCommand)
        {
            // Stores the task-array index that paint state 5 draws from.
            BottleGame3.group = findGroupSlot(groupMenu.getSelectedIndex()) + 1;

            String groupData[] = GameDataStore.groups[BottleGame3.group];
            boolean allEmpty = true;
            
            for (int k = 0; k < groupData.length; k++){
            	if (groupData[k] == null)
            		continue;
            	else{
            		allEmpty = false;
            		break;
            	}
            }
            

            // Paint state 5 keeps drawing slots until it finds a non-null task, so a group with no
            // tasks is refused here with a warning.
            if (allEmpty){
                messageAlert.setString(GameDataStore.getString(40));
                
                display.setCurrent(messageAlert);
                
                return;
            }
            
            groupMenu.removeCommand(cancelCommand);


            // State 6 makes the next paint draw the backdrop and message, then step through state
            // 3 to the playable state 4.
            state = 6;
            
            display.setCurrent(this);
            this.setFullScreenMode(true);             
        }
        else if (c == addGroupCommand)
        {
            // Opens the name box only if some even slot is free; with every slot taken the command
            // does nothing.
            for (i = 0; i < GameDataStore.groups.length; i += 2)
            {
                if (GameDataStore.groups[i][0] == null)
                {
                    newGroupBox.setString("");

                    display.setCurrent(newGroupBox);
                    break;
                }
            }
        }
        else if (c == saveNewGroupCommand)
        {
            String temp;
            
            dirty = true;

            // Fills the first free name slot; a name of fewer than two characters is dropped,
            // though dirty is still set.
            for (i = 0; i < GameDataStore.groups.length; i += 2)
            {
                if (GameDataStore.groups[i][0] == null)
                {
                    temp = newGroupBox.getString();

                    if (temp.length() > 1)
                        GameDataStore.groups[i][0] = temp;
                    else
                        System.out.println("length error!");
                    
                    break;
                }
            }

            refreshGroupMenu();

            display.setCurrent(groupMenu);
        }
        else if (c == addTaskCommand)
        {
            // Opens the task box only when the open group still has a null slot.
            for (i = 0; i < GameDataStore.groups[groupIndex].length; ++i)
            {
                if (GameDataStore.groups[groupIndex][i] == null)
                {
                    newTaskBox.setString("");
    
                    display.setCurrent(newTaskBox);
                    
                    break;
                }
            }
        }
        else if (c == saveNewTaskCommand)
        {
            String temp;
    
            if (emptyGroup)
                GameDataStore.groups[groupIndex][0] = null;
    
            // Takes the first null slot of the open group; text shorter than two characters is not
            // stored.
            for (i = 0; i < GameDataStore.groups[groupIndex].length; ++i)
            {
                if (GameDataStore.groups[groupIndex][i] == null)
                {
                    temp = newTaskBox.getString();
    
                    if (temp.length() > 1)
                        GameDataStore.groups[groupIndex][i] = temp;
                    else
                        System.out.println("task length error!");
                    
                    dirty = true;
                    
                    break;
                }
            }
            // sort names.
            sortNames(GameDataStore.groups[groupIndex]);
            
            // The rebuild is needed because the new slot and the sort change which menu row maps
            // to which task.
            refreshTaskMenu();
            display.setCurrent(taskMenu);
        }
        else if (c == editGroupCommand)
        {
            // An empty menu has no selection to map back to a slot.
            if (groupMenu.size() == 0)
                return;
                    
            // findGroupSlot returns the even name slot itself, so no plus one is added here.
            groupNameBox.setString(GameDataStore.groups[findGroupSlot(groupMenu.getSelectedIndex())][0]);
    
            display.setCurrent(groupNameBox);
        }
        else if (c == saveGroupNameCommand)
        {                    
            // Uses the group menu selection, which the name box leaves unchanged; the text is
            // stored without a length check.
            GameDataStore.groups[findGroupSlot(groupMenu.getSelectedIndex())][0] = groupNameBox.getString();
    
            dirty = true;
            
            refreshGroupMenu();
            
            display.setCurrent(groupMenu);
        }
        else if (c == deleteGroupCommand)
        {
            int slot;
    
            if (groupMenu.size() == 0)
                return;

            // Clears the name and the task array after it, so addGroupCommand can reuse the pair.
            slot = findGroupSlot(groupMenu.getSelectedIndex());
            GameDataStore.groups[slot][0] = null;
            
            for (i = 0; i < GameDataStore.groups[slot].length; ++i)
                GameDataStore.groups[slot + 1][i] = null;
    
            dirty = true;
            
            refreshGroupMenu();
        }
        else if (c == removeTaskCommand)
        {
            // The placeholder row of an empty group maps to no task, so nothing is removed.
            if (emptyGroup)
                return;
    
            boolean selected[] = new boolean[taskMenu.size()];
            boolean foundSelected = false;
            
            taskMenu.getSelectedFlags(selected);
            
            for (i = 0; i < selected.length; ++i)
                if (selected[i] == true)
                {
                    foundSelected = true;
                    
                    break;
                }
    
                if (foundSelected) {
                // The flags are read again into a fresh array before any slot is cleared.
                if (groupMenu.size() > 0) {
                    selected = new boolean[taskMenu.size()];
                    taskMenu.getSelectedFlags(selected);
    
                    int keptTasks = 0;
    
                    // Each removal shifts later tasks down one index, so keptTasks counts only
                    // the unselected items kept so far. Take tasks A, B, C with items 0 and 2
                    // selected. A is removed at index 0. B is kept and the count becomes 1. Index
                    // 1 then finds C.
                    for (i = 0; i < selected.length; ++i)
                        if (selected[i] == true)
                            GameDataStore.groups[groupIndex][findTaskSlot(keptTasks)] = null;
                        else
                            ++keptTasks;
    
                    dirty = true;
    
                    refreshTaskMenu();
                }
            }
        }
        else if (c == editTaskCommand)
        {
            if (emptyGroup == true)
                return;
    
            boolean[] selected = new boolean[taskMenu.size()];
            
            taskMenu.getSelectedFlags(selected);
            
            for (i = 0; i < selected.length; ++i)
            {
                // Only the first marked row is edited; editIndex keeps its menu position for
                // saveTaskCommand.
                if (selected[i] == true)
                {
                    // only allow editing 1 task.
                    
                    editIndex = i;
                    
                    taskEditBox.setString(GameDataStore.groups[groupIndex][findTaskSlot(editIndex)]);
    
                    display.setCurrent(taskEditBox);
    
                    break;
                }
            }
        }
        else if (c == saveTaskCommand)
        {
            // findTaskSlot relies on the group not having changed since the edit box was opened.
            // An empty text leaves the task as it was, since sortNames needs a first character.
            if (taskEditBox.getString().length() > 0)
                GameDataStore.groups[groupIndex][findTaskSlot(editIndex)] = taskEditBox.getString();
    
            // The sort after saving moves the edited task to its place by first character.
            dirty = true;
            
            sortNames(GameDataStore.groups[groupIndex]);
            
            refreshTaskMenu();
            display.setCurrent(taskMenu);
        }
        else if (c == cancelEditCommand)
        {
            // Rebuilding also clears the marks left from choosing the task to edit.
            refreshTaskMenu();
            display.setCurrent(taskMenu);
        }
        else if (c == clearTasksCommand)
        {
            // Clears every task of the open group and leaves the group name in place.
            if (groupMenu.size() > 0)
            {
                for (i = 0; i < GameDataStore.groups[groupIndex].length; ++i)
                    GameDataStore.groups[groupIndex][i] = null;
    
                dirty = true;
    
                refreshTaskMenu();
            }
        }
        else if (c == copyCommand)
        {
            if (emptyGroup)
                return;
    
            boolean[] selected = new boolean[taskMenu.size()];
            boolean foundSelected = false;
            
            taskMenu.getSelectedFlags(selected);
            
            for (i = 0; i < selected.length; ++i)
                if (selected[i] == true)
                {
                    foundSelected = true;
                    
                    break;
                }
    
            if (foundSelected)
            {
                if (groupMenu.size() > 0)
                {
                    // add group menu and paste commands.
    
                    pendingAction = 1; // paste copy
    
                    // Turns groupMenu into a target picker: choosing a group fires
                    // pasteCopyCommand, and back stays so the pick can be abandoned.
                    groupMenu.removeCommand(selectCommand);
                    
                    groupMenu.removeCommand(addGroupCommand);
                    groupMenu.removeCommand(editGroupCommand);
                    groupMenu.removeCommand(deleteGroupCommand);
                    groupMenu.removeCommand(pasteMoveCommand);
                    
                    groupMenu.setSelectCommand(pasteCopyCommand);
    
                    refreshGroupMenu();
                    display.setCurrent(groupMenu);
                }
            }
        }
        else if (c == pasteCopyCommand)
        {
            String targetTasks[];
    
            // Plus one turns the chosen name slot into its task array; the source is still
            // groupIndex, and the marks still sit on taskMenu.
            targetTasks = GameDataStore.groups[findGroupSlot(groupMenu.getSelectedIndex()) + 1];
    
            boolean[] selected = new boolean[taskMenu.size()];
            
            taskMenu.getSelectedFlags(selected);
            
            for (i = 0; i < selected.length; ++i)
            {
                if (selected[i])
                {
                    // Each marked task goes into the first null slot of the target, and tasks that
                    // find no free slot are skipped. findTaskSlot(i) maps rows directly because
                    // nothing is removed from the source.
                    for (int k = 0; k < targetTasks.length; ++k)
                    {
                        if (targetTasks[k] == null)
                        {
                            targetTasks[k] = GameDataStore.groups[groupIndex][findTaskSlot(i)];
    
                            dirty = true;
    
                            break;
                        }
                    }
                }
            }
            
            // The target is sorted even when it is the open group itself.
            sortNames(targetTasks);
            
            refreshTaskMenu();
            // Clearing pendingAction sends a later back from a non-task screen down the
            // save-and-main-menu path again.
            pendingAction = 0;
            display.setCurrent(taskMenu);
        }
        else if (c == cutCommand)
        {
            if (emptyGroup)
                return;
    
            boolean[] selected = new boolean[taskMenu.size()];
            boolean foundSelected = false;
            
            taskMenu.getSelectedFlags(selected);
            for (i = 0; i < selected.length; ++i)
            {
                if (selected[i])
                {
                    foundSelected = true;            
                    break;
                }
            }
    
            if (foundSelected)
            {
                if (groupMenu.size() > 0)
                {
                    // add group menu and paste commands.
    
                    pendingAction = 2; // paste move
    
                    // Same target picker as copy, except that choosing a group fires
                    // pasteMoveCommand.
                    groupMenu.removeCommand(selectCommand);
                    
                    groupMenu.removeCommand(addGroupCommand);
                    groupMenu.removeCommand(editGroupCommand);
                    groupMenu.removeCommand(deleteGroupCommand);
                    groupMenu.removeCommand(pasteCopyCommand);
    
                    groupMenu.setSelectCommand(pasteMoveCommand);
    
                    refreshGroupMenu();
                    display.setCurrent(groupMenu);
                }
            }
        }
        else if (c == pasteMoveCommand)
        {
            String targetTasks[];
    
            targetTasks = GameDataStore.groups[findGroupSlot(groupMenu.getSelectedIndex()) + 1];
    
            boolean[] selected = new boolean[taskMenu.size()];
            boolean skip = false;
            // taskToMove counts the rows that stay in the source, as keptTasks does in removal,
            // because a moved task leaves its slot null. With tasks A, B and C and rows 0 and 2
            // marked, A moves at count 0, B stays and the count becomes 1, and C is then found at
            // count 1.
            int taskToMove = 0;
            
            taskMenu.getSelectedFlags(selected);
            
            for (i = 0; i < selected.length; ++i)
            {
                if (selected[i] == true)
                {
                    for (int k = 0; k < targetTasks.length; ++k)
                        if (targetTasks[k] == null)
                        {
                            // The slot is found once: moving into the same group can put the task
                            // before its old slot, and a second lookup would then clear another task.
                            int slot = findTaskSlot(taskToMove);

                            targetTasks[k] = GameDataStore.groups[groupIndex][slot];
    
                            GameDataStore.groups[groupIndex][slot] = null;
    
                            dirty = true;
                            
                            skip = true;
                            break;
                        }
    
                    // A marked task that found no free target slot stays in the source and is
                    // counted like an unmarked one.
                    if (skip)
                        skip = false;
                    else
                        ++taskToMove;
                }
                else
                    ++taskToMove;
            }
            
            sortNames(targetTasks);
            
            refreshTaskMenu();
            pendingAction = 0;
            display.setCurrent(taskMenu);
        }
        else if (c == selectAllCommand)
        {
            // Marks every row, including the placeholder row of an empty group, which the remove,
            // edit, copy and cut handlers guard against with emptyGroup.
            boolean[] selected = new boolean[taskMenu.size()];

            for (i = 0; i < selected.length; ++i)
                selected[i] = true;

            taskMenu.setSelectedFlags(selected);
        }
        else if (c == deselectAllCommand)
        {
            boolean[] selected = new boolean[taskMenu.size()];

            for (i = 0; i < selected.length; ++i)
                selected[i] = false;

            taskMenu.setSelectedFlags(selected);
        }
    }

    /**
     * Handles key presses on the playfield: starts or re-targets the spin, or opens the game menu.
     */
    public final void keyPressed(int keyCode)
    {
        // Keys act only on the playfield in state 4; the setup states and state 5 ignore them.
        if (state == 4)
        {
            if (spinning)
            {
                // Fire during a spin picks a new target and resets the frame gap, so the slow-down
                // starts again from full speed.
                if (getGameAction(keyCode) == Canvas.FIRE)
                {
                    chooseTargetSlot();

                    frameDelay = baseFrameDelay;

                    // Math.abs of a remainder between -149 and 149 gives 0 to 149, so targetSpin
                    // lies from 300 to 449.
                    targetSpin = 300 + Math.abs(random.nextInt() % 150);
                }
            }

            if (spinning == false)
            {                
                switch (keyCode)
                {
                // Raw key codes are compared directly, so these soft-key cases depend on the
                // device reporting -7 and -6.
                case -7: // right soft
                    showHud = false;
                    chooseTargetSlot();
                    spinning = true;
                    
                    targetSpin = 300 + Math.abs(random.nextInt() % 150);
                    break;

                case -6: // left soft
                    menuRequested = true;
                    break;
                }

                // Fire starts a spin in the same way as the right soft key.
                if (getGameAction(keyCode) == Canvas.FIRE)
                {
                    showHud = false;
                    chooseTargetSlot();
                    spinning = true;             
                    
                    targetSpin = 300 + Math.abs(random.nextInt() % 150);
                }
            }
        }
    }

    public final void initUi()
    {
        StringItem stringItem;

        // Alerts wait for dismissal, so the task and the warning stay up until the player closes
        // them.
        messageAlert.setType(AlertType.INFO);

        messageAlert.setTimeout(Alert.FOREVER);

        stringItem = new StringItem(null, GameDataStore.getString(43));
        stringItem.setLayout(Item.LAYOUT_CENTER);
        stringItem.setFont(font);

        loadingForm.append(" \n\n\n ");
        loadingForm.append(stringItem);

        newGroupBox.addCommand(saveNewGroupCommand);
        newGroupBox.setCommandListener(this);

        newTaskBox.addCommand(saveNewTaskCommand);
        newTaskBox.setCommandListener(this);
        
        groupNameBox.addCommand(saveGroupNameCommand);
        groupNameBox.setCommandListener(this);

        taskEditBox.addCommand(saveTaskCommand);
        taskEditBox.addCommand(cancelEditCommand);
        taskEditBox.setCommandListener(this);

        mainMenu.setSelectCommand(selectCommand);
        mainMenu.setCommandListener(this);

        // Six entries, strings 2 to 7 with icons 0 to 5, matching the six cases of the mainMenu
        // switch.
        for (int k = 2; k < 8; k++)
        mainMenu.append(GameDataStore.getString(k), BottleGame3.icons[k - 2]);

        gameModeMenu.setSelectCommand(selectCommand);
        gameModeMenu.addCommand(cancelCommand);
        gameModeMenu.append(GameDataStore.getString(25), null);
        gameModeMenu.append(GameDataStore.getString(24), null);
        gameModeMenu.setCommandListener(this);

        playerCountMenu.setSelectCommand(selectCommand);
        playerCountMenu.addCommand(backCommand);
        playerCountMenu.setCommandListener(this);

        // Labels 2 to 8 in order, so a row's index plus two is its player count.
        for (int j = 2; j < 9; ++j)
            playerCountMenu.append(j+"", null);

        groupMenu.setCommandListener(this);
        groupMenu.setTitle(GameDataStore.getString(16));

        taskMenu.setCommandListener(this);
        
        taskMenu.addCommand(addTaskCommand);
        taskMenu.addCommand(editTaskCommand);
        taskMenu.addCommand(copyCommand);
        taskMenu.addCommand(cutCommand);
        taskMenu.addCommand(selectAllCommand);
        taskMenu.addCommand(deselectAllCommand);
        taskMenu.addCommand(removeTaskCommand);
        taskMenu.addCommand(clearTasksCommand);
        taskMenu.addCommand(backCommand);
        
        taskMenu.setTitle(GameDataStore.getString(17));

        bottleMenu.setSelectCommand(selectCommand);
        bottleMenu.addCommand(backCommand);
        bottleMenu.setCommandListener(this);

        // One row per bottle, starting at string 13, so the row index is the bottle type that the
        // select handler stores.
        for (int i = 13; i < 13 + BottleGame3.bottles; ++i)
            bottleMenu.append(GameDataStore.getString(i), BottleGame3.iconfig[i - 13]);

        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        helpForm.append(GameDataStore.getString(11));

        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        
        ImageItem logo = new ImageItem(null, BottleGame3.psLogo, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);        
        aboutForm.append(logo);
        aboutForm.append(GameDataStore.getString(8));

        // State 2 makes the first paint show mainMenu.
        state = 2;

        // The repaint thread starts last, once every screen and listener is ready.
        running = true;

        (new Thread(this)).start();
    }

    /**
     * Returns a random value from 0 to length - 1.
     */
    private static int randomIndex(int length)
    {
        // Masks nextInt to an unsigned 32-bit value, multiplies it by length and keeps the top 32
        // bits, giving 0 to length - 1 without a modulo. For length 3 and nextInt -1, 0xffffffff *
        // 3 >> 32 is 2.
        return (int)((0xffffffffL & random.nextInt()) * length >> 32);
    }

    /**
     * Picks a random player and the bottle frame the spin stops on.
     */
    private void chooseTargetSlot()
    {
        playerIndex = randomIndex(BottleGame3.players);

        // base is the first sectorTable row for the current player count, the sum of the smaller
        // counts from 2 up: 2 players start at row 0, 3 at row 2, 4 at row 5 and 8 at row 27.
        int base = 0;

        for (int i = 2; i < 9; ++i)
        {
            if (i == BottleGame3.players)
                break;

            base += i;
        }

        // Each player row lists the frames that point at that player, and one is picked at random
        // so stops vary within the player's sector.
        int startSlot = randomIndex(sectorTable[base + playerIndex].length);
        targetSlot = sectorTable[base + playerIndex][startSlot];
    }

    /**
     * Draw controls text for canvas.
     */
    private void drawHud(Graphics g)
    {
        g.setFont(font);
        g.setColor(0x00ffffff);

        // String 23 is right-aligned against the bottom-right corner and string 34 sits 2 pixels
        // from the left edge, both one line up from the bottom.
        int x = font.stringWidth(GameDataStore.getString(23));
        g.drawString(GameDataStore.getString(23), width - x, height - lineHeight, Graphics.LEFT | Graphics.TOP);

        g.drawString(GameDataStore.getString(34), 2, height - lineHeight, Graphics.LEFT | Graphics.TOP);            
    }

    public final void paint(Graphics g)
    {
        switch (state)
        {
            case 5:                 
                BottleGame3.pause(2000);

                // Redraws random slots until a non-null task turns up; groupCommand refuses groups
                // with no tasks, so one exists.
                int slot = randomIndex(GameDataStore.groups[BottleGame3.group].length);

                while (GameDataStore.groups[BottleGame3.group][slot] == null)
                    slot = randomIndex(GameDataStore.groups[BottleGame3.group].length);

                messageAlert.setString(GameDataStore.getString(33) + (playerIndex + 1) + ": \n" + GameDataStore.groups[BottleGame3.group][slot]);
                
                display.setCurrent(messageAlert);

                // Returns to state 4 with spinning false, so the next key press starts another
                // spin.
                state = 4;                
                break;

            case 3:  //Initialise Playfield

                // The playfield image is reloaded only when the player count has changed since the
                // last load, and its name comes from the count, such as /p4.png for four players.
                if (BottleGame3.players != BottleGame3.lastPlayers)
                {
                    BottleGame3.playfield = BottleGame3.loadImage("/p" +Integer.toString(BottleGame3.players) + ".png");
                    BottleGame3.lastPlayers = BottleGame3.players;
                }
                
                // Centres the playfield over the tiled backdrop in the off-screen image. Nothing
                // reaches the screen in this state, so the state 6 message stays until the next
                // frame.
                backGraphics.drawImage(BottleGame3.playfield, centerX - BottleGame3.playfield.getWidth() / 2, centerY - (BottleGame3.playfield.getHeight() / 2), Graphics.LEFT | Graphics.TOP);
                
                bottleHalfWidth = BottleGame3.images[0].getWidth() / 2;

                showHud = true;
                state = 4;
                break;                
                
            case 4:
                g.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                if(showHud) drawHud(g);

                if (spinning)
                {                      
                     // procure a half sensible spin target value
                     targetSpin = 300 + Math.abs(random.nextInt() % 150); 				
					 
                     // spin fast at first, then slowly progress. we currently have quartiles
                     // in place.
					 
                     int frameStep = 1;
                     int spinRate = 0;

                     // Below targetSpin / 4 the bottle moves 3 frames per paint and the gap grows
                     // by 4 ms; up to targetSpin / 2 it moves 2 and the gap grows by 6; after that
                     // it moves 1 with larger growth, and past targetSpin - 100 the gap stops
                     // growing. From 33 ms with targetSpin 400, the first frame moves 3 and the
                     // gap becomes 37. The limits shift between frames because targetSpin is
                     // redrawn each time.
                     if (frameDelay < targetSpin / 4)
                     {
                          frameStep = 3;
                          spinRate = 4;
                     }
                     else if (frameDelay <= targetSpin / 2)
                     {
                          frameStep = 2;
                          spinRate = 6;
                     } 
                     else if (frameDelay <= targetSpin - 250)
                          spinRate = 8;
                     else if (frameDelay <= targetSpin - 100)
                          spinRate = 16;
                     frameDelay += spinRate;
				 
                     // Stopping is tested only once the gap passes 250 ms, which is above every
                     // targetSpin / 2, so the step is 1 there and no frame, targetSlot included,
                     // is skipped.
                     if (frameDelay > 250 && bottleFrame % BottleGame3.BOTTLEIMAGES == targetSlot)
                     {
                          spinning = false;
                          showHud = true;
                          frameDelay = baseFrameDelay;
                          // State 5 makes the next paint reveal a task for playerIndex.
                          state = 5;
                     }
                     else                    
                          bottleFrame += frameStep;
                }

                // The image is offset by bottleHalfWidth on both axes, so it is centred only when
                // the bottle images are square.
                g.drawImage(BottleGame3.images[bottleFrame % BottleGame3.BOTTLEIMAGES], centerX - bottleHalfWidth, centerY - bottleHalfWidth, Graphics.LEFT | Graphics.TOP);                      
                
                // The menu switch happens on the paint path, after the current frame has been
                // drawn.
                if (menuRequested)
                {
                    menuRequested = false;
                    display.setCurrent(gameModeMenu);
                }
                break;

            case 2:
                display.setCurrent(mainMenu);
                break;            
                
            case 1:
                g.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;
                
            case 6:  
            	//adapt to size changes
				if (width != getWidth() || height != getHeight()) 
				{
					// Picks up a size change that sizeChanged missed before the backdrop is tiled.
					sizeChanged(getWidth(), getHeight());
				}
                // Tiles the whole buffer and lets the last row and column run past the edge.
                int stepX = BottleGame3.tile.getWidth();
                int stepY = BottleGame3.tile.getHeight();
                
                for(int j = 0; j < height; j += stepY )
                {
                    for( int i = 0; i < width; i += stepX )
                    {
                        backGraphics.drawImage(BottleGame3.tile, i, j, Graphics.LEFT | Graphics.TOP);
                    }
                }          
                //draw the background
                g.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);       
   
                //display centered message
                int x = font.stringWidth(GameDataStore.getString(46));
                g.setFont(font);
                g.setColor(0x00ffffff);
                g.drawString(GameDataStore.getString(46), centerX-(x/2), centerY-(lineHeight/2), Graphics.LEFT | Graphics.TOP);
                // The next paint goes to state 3, which lays the playfield over this backdrop.
                state = 3;
            
                break;

            default: break;
        }
    }

    public final void run()
    {
        long start = System.currentTimeMillis();

        do
        {
            now = System.currentTimeMillis();

            // A repaint is requested only once frameDelay has passed since the last one, so
            // raising frameDelay during a spin slows the animation.
            if (now - lastFrameTime > frameDelay)
            {
                if (this.isShown() == true)
                    this.repaint();

                lastFrameTime = System.currentTimeMillis();
            }

            synchronized (this)
            {
                // Each pass waits up to 10 ms, so frame timing is checked at about that
                // granularity.
                try { this.wait(10); } catch (Exception e) {}
            }
        } while (running);

        midlet.notifyDestroyed();
    }
}
