/**
 * Saves the group database or loads the selected bottle.
 */
public final class BottleRunner implements Runnable
{        
    public BottleGame3 game;
    
    private int mode;
    
    public final void run()
    {
        // Mode 1 loads the chosen bottle and mode 0 saves the groups; in both cases commands are
        // re-enabled and mainMenu replaces the loading screen.
        switch (mode)
        {
            case 1: // load bottle
                BottleGame3.loadBottle(null);
                BottleCanvas.commandsEnabled = true;
                BottleCanvas.display.setCurrent(BottleCanvas.mainMenu);
                break;
                
            case 0: // save groups
                GameDataStore.saveGroups();                
                BottleCanvas.commandsEnabled = true;
                BottleCanvas.display.setCurrent(BottleCanvas.mainMenu);
                break;
        }
    }
    
    public BottleRunner(BottleCanvas c, BottleGame3 midlet, int mode)
    {
        game = midlet;
        // Keeps the mode chosen by BottleCanvas.commandAction for run to act on in the new thread.
        this.mode = mode;
    }
}
