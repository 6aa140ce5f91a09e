/*
 * Drives a set of numbered screens on a 128 by 128 display. A caller switches screens with
 * changeScreen, then passes each frame's elapsed time to update, key events to handleKey, and
 * drawing to paint and paintScreen; update returns -1 to stay, -2 to move on, or another screen
 * code. Timed screens count down to below zero, while screen 0x2B hands its ticks, keys and
 * painting to a GameCanvas whose slot, values and menu states the menu code also reads and writes.
 * Resources are staged: loadGroup runs the steps that getGroupSteps counts, loadImages and
 * unloadImages bracket single screens, and releaseResources drops the shared OptionMenu statics.
 * The background tune is tracked in the static lastCommand, so refreshTune starts or stops it only
 * when the chosen command changes.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing here assumes a fixed 128 by 128 pixel area centred on 64,64.
 */
public final class GameScreen {

    /**
     * Shared game model; screen 0x2B passes its update, paint and key handling to it, and the menu
     * code reads its slot, values and menuStates.
     */
    private GameCanvas state;

    /**
     * Loaded by loadImages for 0x24 and 0x2D but cleared by unloadImages only for 0x24; paint
     * draws it only when it is non-null.
     */
    private Image splashImage;

    /**
     * Milliseconds left on a timed screen. changeScreen sets 3000 and update subtracts each delta;
     * a skip key sets it to 0, so the next tick with a positive delta drives it negative.
     */
    private int timeout;

    /**
     * Text drawn centred on screen 0x2C; loadImages sets it, and it must be non-null there for
     * drawString.
     */
    private String message;

    /**
     * Milliseconds left on screen 0x10004 once leftSprite has finished; handleKey sets -1 so that
     * the next update ends the screen.
     */
    private int countdown;

    private Sprite leftSprite;

    private Sprite rightSprite;

    /**
     * Holds the menu of a list screen so that screens 11, 5, 25 and 27 can paint over it;
     * changeScreen clears it on most switches.
     */
    private OptionMenu currentMenu;

    private OptionMenu previousMenu;

    /**
     * Code last passed to changeScreen. Inside changeScreen it still holds the screen being left
     * until the final assignments, and several branches there depend on that.
     */
    private int currentScreen;

    /**
     * Selected index of the menu being left, captured in changeScreen; isCommandEnabled compares
     * it with the slot's menu state for command 50.
     */
    private int menuIndex;

    private boolean pendingBack;

    private static boolean backArmed;

    private boolean keyUsed;

    /**
     * Tune command last started by refreshTune, or -1 when none is playing. Every instance shares
     * it; the constructor and resetInput set it back to -1 so that the next refreshTune starts a
     * tune again.
     */
    public static int lastCommand = -1;

    /**
     * Changed only through setSound; refreshTune plays nothing while it is false, and applyState
     * copies it into the sound option.
     */
    private boolean soundOn;

    /** Recent key presses, compared against the cheat sequence. */
    private int[] keyHistory = new int[KONAMI.length];

    /**
     * Count of presses stored so far; keyIndex % 6 is where the next one goes, which makes
     * keyHistory circular.
     */
    private int keyIndex;

    /**
     * Compared oldest to newest with the last six values of key & 0xF pressed on screen 0.
     */
    private static final int[] KONAMI =
            {8, 6, 8, 3, 6, 0};

    private OptionMenu helpMenu;

    /**
     * Milliseconds the help overlay stays visible; handleKey sets 6000 and every update call
     * subtracts delta, whatever the screen.
     */
    private int helpTimer;

    /**
     * Passed as both fonts to param-6 menus in applyState; it is null when its creation threw, and
     * commands 58 and 59 set it to null.
     */
    private TextFont labelFont;

    /**
     * Set by the last loading step of group 0. While it is true, loadGroup(0, …) does nothing and
     * getGroupSteps(0) returns 0, until releaseResources clears it.
     */
    private boolean simpleMode;

    /**
     * Counts update ticks on screen 0x10004; changeScreen resets it only when entering 0x24, 0x2C
     * or 0x2D.
     */
    private static int tickCount;

    /** Creates the screen. */
    public GameScreen() {
        // If the font throws IOException, labelFont stays null and param-6 menus later receive
        // null fonts.
        state = new GameCanvas();
        try {
            labelFont = new TextFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                    0, -1);
        } catch (IOException e) {
        }
        state.init();

        lastCommand = -1;
    }

    /** Arms the back action and stops the tune when leaving the current screen. */
    public final void resetInput() { 
        // A pending back is set only outside state 0 and the two option states, and only when
        // leaving screen 43.
        if (state.stateCode != 0 &&
                state.stateCode != GameCanvas.STATE_OPTION_A &&
                state.stateCode != GameCanvas.STATE_OPTION_B) {
            if (currentScreen==43) {
                pendingBack = true;
                // backArmed is static and pendingBack is per instance; update needs both set
                // before it returns 13 once and clears them.
                backArmed = true;
            }
        } // end if
        // Screen 10 keeps its tune; leaving any other screen forgets the last tune so refreshTune
        // starts it again later.
        if (currentScreen != 10) {
            lastCommand = -1;
            Assets.stopAll();
        }
    }

    /**
     * Main update loop. Returns a code for the next screen.
     */
    public final int update(int param, int delta) {
        // Each case handles one screen. Cases that do not return fall through to the help-overlay
        // timer below, so the overlay runs down on every screen. Example: with timeout 3000 and 50
        // ms ticks, the 60th tick leaves 0, which is not below zero, and the 61st tick gives -50
        // and returns -2.
        switch(param) {
            // Screens 0x24, 0x2C and 0x2D count down from the 3000 ms set in changeScreen; -2 is
            // returned once the time goes below zero.
            case 0x24:
                timeout -= delta;
                if (timeout<0) return -2; 
                break;
            case 0x2C:
                timeout -= delta;
                if (timeout < 0) return -2; 
                break;
            case 0x2D:
                timeout -= delta;
                if (timeout<0) return -2; 
                break;
            // tickCount counts update ticks, not key presses; handleKey allows skipping only
            // after more than two ticks.
            case 0x10004:
                tickCount++;
                // Both sprites animate on every tick, but the countdown starts only once the left
                // one reports done, so the 3000 ms wait follows the animation.
                leftSprite.update(delta);
                rightSprite.update(delta);
                if (leftSprite.isDone()) {
                    countdown -= delta;
                }
                // Checked even before the animation ends, so a countdown of -1 from handleKey ends
                // the screen on the next tick.
                if (countdown < 0) return -2; 
                break;
            case 0x2B:
                int result;
                // A pending back takes priority over the canvas, and the canvas gets no tick in
                // that frame.
                if (pendingBack && backArmed) {
                    pendingBack = false;
                    backArmed = false;
                    return 13; 
                }
                // Canvas results map to screen codes: 1 to 13, 3 to 10, 4 to 11 and 2 to -2; any
                // other result keeps the screen.
                if ((result = state.tick(delta)) == 1) {
                    return 13; 
                }
                if (result == 3) {
                    return 10; 
                }
                if (result == 4) {
                    return 11; 
                }
                if (result == 2) {
                    return -2; 
                }
                break;
        }
        // helpMenu can be null while the timer runs, and then only the timer changes.
        if (helpTimer>0) {
            if (helpMenu!=null) {
                helpMenu.update(delta);
            }
            helpTimer -= delta;
        }
        return -1; 
    }

    /** Called to repaint the screen. */
    public final void paint(int param, Graphics g) {
        // Each case clears or covers the full area itself; unknown screens draw nothing.
        switch(param) {
            case 0x24:
                if (splashImage!=null) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0,0,128,128);
                    g.drawImage(splashImage,64,64,Graphics.HCENTER|Graphics.VCENTER);
                }
                return;
            case 0x2C:
                g.setColor(0xFFFFFF);
                g.fillRect(0,0,128,128);
                g.setColor(0x000000);
                // Centred by width and height: a string 40 pixels wide gets x = 64 - 20 = 44.
                g.drawString(message,
                        64-g.getFont().stringWidth(message)/2,
                        64-g.getFont().getHeight()/2,
                        Graphics.TOP|Graphics.LEFT);
                return;
            case 0x2B:
                state.paint(g);
                return;
            case 0x2D:
                return;
            case 0x1C:
                // The help menu paints no background of its own (OptionMenu.paint skips type 28).
                g.setColor(4108030);
                g.fillRect(0,0,128,128);
                return;
            case 0x10004:
                g.setColor(0x000000);
                g.fillRect(0,0,128,128);
                rightSprite.draw(g,64,64);
                leftSprite.draw(g,64,64);
                // The black bars are drawn after the sprites and crop them to rightSprite's
                // height. A 96-pixel sprite gives b = 16, which covers rows 0 to 15 and 112 to
                // 127.
                int b = (128-rightSprite.getHeight())/2;
                if (b>0) {
                    g.setColor(0x000000);
                    g.fillRect(0,0,128,b);
                    g.fillRect(0,128-b,128,b);
                }
                return;
            case 0:
                // Screen 0 draws only the help overlay here; paintScreen draws the menu itself.
                if (helpMenu!=null && helpTimer>0) {
                    helpMenu.paintAll(g);
                }
                return;
        }
    }

    /** Switches to a new screen and menu. */
    public final void changeScreen(int param, int mode, OptionMenu menu) {
        // Menus of mode 1 start scrolled to the top, with the cursor on the first visible row,
        // each time they are shown.
        if (menu!=null && menu.mode==1) {
            menu.scrollOffset = 0;
            menu.visibleCursor = 0;
        }
        switch(mode) {
            case 0x24:
                // All three timed screens get 3000 ms and restart the tick count.
                timeout = 3000;
                tickCount = 0;
                break;
            case 0x2C:
                timeout = 3000;
                tickCount = 0;
                break;
            case 0x2D:
                timeout = 3000;
                tickCount = 0;
                break;
            case 0:
                OptionMenu.textOnly = false;
                break;
            case 0x27:
                OptionMenu.textOnly = true;
                break;
            case 0x10004:
                // The sprites are rebuilt each time the screen is entered; releaseResources for
                // group 0 frees them.
                Assets.reset();
                Assets.set(14,0);
                leftSprite = new Sprite(Sprite.loadImage(-1),
                        false);
                leftSprite.setFrame(0,1,false);
                rightSprite = new Sprite(Sprite.loadImage(-1),
                        false);
                rightSprite.setFrame(0,1,false);
                countdown = 3000;
                break;
            case 0xC:
                state.clear();
                state.refresh();
                break;
            default:
        }
        refreshTune(mode);
        // currentMenu is still the menu being left, so menuIndex records its selection before the
        // switch.
        menuIndex=0;
        if (currentMenu!=null) {
            menuIndex=currentMenu.selectedIndex;
        }
        // Mode 0x1C needs a non-null menu, which is laid out again at its current size starting
        // from the first page.
        if (mode==0x1C) {
            OptionMenu.currentPage = 0;
            menu.layoutAt(menu.width, menu.height, false);
        }
        // The test uses currentScreen, which is the screen being left. Leaving screen 51 to 60 for
        // an item screen prepares item currentScreen - 51 on the new menu; for example, leaving 53
        // prepares item 2.
        if ((currentScreen == 51 || currentScreen == 52 || currentScreen == 53 ||
                currentScreen == 54 || currentScreen == 55 || currentScreen == 56 ||
                currentScreen == 57 || currentScreen == 58 || currentScreen == 59 ||
                currentScreen == 60) && isItemScreen(mode)) {
            switch(currentScreen) {
                case 51:
                    menu.prepareItem(0, true);
                    break;
                case 52:
                    menu.prepareItem(1, true);
                    break;
                case 53:
                    menu.prepareItem(2, true);
                    break;
                case 54:
                    menu.prepareItem(3, true);
                    break;
                case 55:
                    menu.prepareItem(4, true);
                    break;
                case 56:
                    menu.prepareItem(5, true);
                    break;
                case 57:
                    menu.prepareItem(6, true);
                    break;
                case 58:
                    menu.prepareItem(7, true);
                    break;
                case 59:
                    menu.prepareItem(8, true);
                    break;
                case 60:
                    menu.prepareItem(9, true);
                    break;
            }
            for (int i=0;i<OptionMenu.itemTexts.length;i++) {
                // Each slot holds ten values, so slot 2 reads values[20..29]. itemTexts must have
                // been created in loadGroup (mode 0, param 2), or the loop fails on null.
                OptionMenu.itemTexts[i] = state.values[state.slot * 10 + i] + "/6";
            }
        }
        if (isItemScreen(mode)) {
            for (int i=0;i<OptionMenu.itemTexts.length;i++) {
                OptionMenu.itemTexts[i] = state.values[state.slot * 10 + i] + "/6";
            }
        }
        if (mode==14 && param==49) {
            OptionMenu.pendingSelect = true;
        }
        if (mode==30) {
            state.pendingSelect = true;
        }
        // previousMenu is cleared unless the new screen keeps it. It is then replaced by the old
        // menu when the screen being left is a list screen, so going from screen 3 to 25 lets
        // screen 25 paint over screen 3's menu.
        if (mode != 50 && mode != 52 && mode != 53 && mode != 54 &&
                mode != 55 && mode != 56 && mode != 57 && mode != 58 &&
                mode != 59 && mode != 60 && mode != 25 && mode != 27) {
            previousMenu = null;
        }
        if (currentScreen == 3 || currentScreen == 0 ||
                currentScreen == 14 || currentScreen == 15 ||
                currentScreen == 24 || currentScreen == 23 ||
                currentScreen == 22 || currentScreen == 21 ||
                currentScreen == 20 || currentScreen == 19 ||
                currentScreen == 18 || currentScreen == 17 ||
                currentScreen == 16) {
            previousMenu = currentMenu;
        }
        currentMenu = menu;
        currentScreen = mode;
        // A canvas that is not yet ready is made ready here. State 0 also moves the new menu's
        // cursor to timer % 5 (timer 12 selects item 2), and states 2 and 3 also mark the result
        // ready; other codes stay as they are.
        if (state.stateCode != GameCanvas.STATE_READY) {
            switch (state.stateCode) {
                case 0:
                    currentMenu.selectItemAt(state.timer%5);
                    setState(GameCanvas.STATE_READY);
                    break;

                case 1:
                    setState(GameCanvas.STATE_READY);
                    break;

                case 2:
                    state.resultReady=true;
                    setState(GameCanvas.STATE_READY);
                    break;

                case 3:
                    state.resultReady=true;
                    setState(GameCanvas.STATE_READY);
                    break;

            } // end switch
        }
    }

    /**
     * True for screens 15 to 24. Their item texts are refilled on entry, and isAllowed refuses
     * their fields 5 to 9.
     */
    private static boolean isItemScreen(int screen) {
        switch(screen) {
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24: return true;
        }
        return false;
    }

    /** Called as a key is pressed or released. */
    public final void handleKey(int mode, int key, int param) {
        // skip is true for a press (param 0) of key type 53 or for a release (param 3) of a key
        // whose value is 0.
        int type = Assets.getKeyType(key);
        boolean skip =
                (param==0 && type==53) ||
                (param==3 && Assets.getKeyValue(key)==0);
        // keyUsed turns on at the first skip or release and never turns off; until then
        // refreshTune plays no tune.
        if (!keyUsed && (skip || param==3)) {
            keyUsed = true;
        }
        switch (mode) {
            case 0x24:
                if (skip) { timeout = 0; return; }
                break;
            case 0x2C:
                if (skip) { timeout = 0; return; }
                break;
            case 0x2D:
                if (skip) { timeout = 0; return; }
                break;
            case 0x10004:
                if (tickCount>2) {
                    if (param == 0) {
                        if (Assets.getKeyType(key)==53) {
                            countdown = -1; return;
                        }
                    } else if (param == 3) {
                        // Unlike the timed screens, a release here also needs a positive key code.
                        if (key > 0
                                && Assets.getKeyValue(key)==0) {
                            countdown = -1; return;
                        }
                    }
                }
                break;
            case 0x2B:
                state.handleKey(key,param);
                return;
            case 0:
                // The overlay receives keys while it shows, but the cheat check below still runs
                // on the same press.
                if (helpMenu!=null && helpTimer>0) {
                    helpMenu.handleKey(key, param);
                }
                // Only presses count, and only when Assets has a key at index 16.
                if (param==0 &&
                        Assets.getKeyAt(16)!=null) {
                    // The low four bits are stored at keyIndex % 6, then compared from the oldest
                    // slot, (keyIndex + 1) % 6, round to the newest. Example: the sixth matching
                    // press has keyIndex 5, so it stores at slot 5 and reads slots 0 to 5 in
                    // order.
                    int dir = key & 0xF;
                    keyHistory[keyIndex%KONAMI.length] = dir;
                    boolean mismatch=false;
                    for (int i=0;i<KONAMI.length && !mismatch;i++) {
                        if (keyHistory[(keyIndex+i+1)%KONAMI.length] !=
                                KONAMI[i]) {
                            mismatch = true;
                        }
                    }
                    // On a match the help overlay is shown for 6000 ms; helpMenu is used here
                    // without a null check, so the overlay must already have been built in
                    // loadGroup.
                    if (!mismatch) {
                        state.advance();
                        helpMenu.scrollOffset = 0;
                        helpTimer = 6000;
                    }
                    // Advanced after every press, matched or not; no shifted copy of the sequence
                    // matches itself, so after a match it takes six new presses to fire again.
                    keyIndex++;
                }
                return;
                
        }
    }

    /** Returns whether a command is enabled. */
    public final boolean isCommandEnabled(int command) {
        // Some queries have side effects. Whenever command 50 is reported enabled, the canvas is
        // also adjusted by 1 and counterSet is set.
        switch(command) {
            case 46: break;
            case 47: break;
            case 48:
            case 49: return true;
            case 50:
            // Example: a slot state of 2 with menuIndex 3 gives false; with menuIndex 2 or less
            // the canvas is adjusted and true is returned.
            if (state.menuStates[state.slot] < menuIndex) {
                return false;
            }
            state.adjust(1);
            state.counterSet = true;
            return true;
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
                // Commands 51 to 60 are enabled once the slot's menu state is 0 or more.
                if (state.menuStates[state.slot] > -1) {
                    return true;
                }
                return false;
            // Commands 46, 47 and 61 break out of the switch and so also return false.
            case 61: break;
            case 62: return true;
            default: return false;
        }
        return false;
    }

    /** Called when the screen is repainted. */
    public final void paintScreen(int mode, Graphics g, OptionMenu menu) {
        // These four screens draw over the earlier list menu that changeScreen kept in
        // previousMenu.
        if (currentScreen == 11 ||
                currentScreen == 5 ||
                currentScreen == 25 ||
                currentScreen == 27) {
            if (previousMenu!=null) {
                previousMenu.paintAll(g);
            }
        }
        if (isDialog(menu)) {
            // The clip is opened to the whole screen. Black lines on every even row and column
            // then leave only one background pixel in four visible behind a dialog.
            g.setColor(0);
            g.setClip(0,0,128,128);
            for (int i=0;i<128;i+=2) {
                g.fillRect(0, i, 128, 1);
            }
            for (int i=0;i<128;i+=2) {
                g.fillRect(i,0,1,128);
            }
        }
        // menu must be non-null here; on screen 0 the help overlay is painted on top of it.
        menu.paintAll(g);
        if (mode==0 && helpMenu!=null && helpTimer>0) {
            helpMenu.paintAll(g);
        }
    }

    private static boolean isDialog(OptionMenu menu) {
        // Menu styles 2, 4 and 5 count as dialogs, both for the shading and for the centred sizing
        // in layoutMenu.
        if (menu.style==4 ||
                menu.style==5 ||
                menu.style==2) {
                return true;
        }
        return false;
    }

    /** Called when a menu item is selected. */
    public final void runCommand(int command) {
        // Commands 0 to 9 and 20 to 29 act on the current menu's selected index, not on the
        // command number.
        switch(command) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                state.select(currentMenu.selectedIndex);
                state.step();
                return;
            case 12:
                state.setFlag(true);
                return;
            case 14:
            case 61: {
                // Command 14 reads option 0 and command 61 reads option 1, the same positions that
                // applyState fills for params 3 and 9.
                int index = command == 14 ? 0 : 1;
                int value = currentMenu.optionIndex[index];
                setSound(value != 0);
                // stopAll runs after the refreshTune inside setSound; when switching on, effect
                // 65538 is played afterwards.
                Assets.stopAll();
                if (value != 0) {
                    Assets.playEffect(65538);
                    return;
                }
                break;
            }
            case 15:
            case 62:
                return;
            case 16:
            case 63:
                return;
            case 17:
            case 45:
                state.applyFlag(true,null);
                state.delay = 6;
                return;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                state.update(currentMenu.selectedIndex);
                return;
            case 42:
                // Sets the flag on the static Scene.menu; when that menu is a dialog, layoutMenu
                // widens it by 8 pixels.
                Scene.menu.isCompact = true;
                return;
            case 48:
                return;
            case 51:
                return;
            case 52:
                return;
            case 57:
                // Clears the flag, restarts the canvas and zeroes progress, in that order.
                state.setFlag(false);
                state.restart();
                state.progress = 0;
                break;
            case 58:
                setSound(true);
                // With labelFont dropped, later param-6 menus receive null fonts from applyState.
                labelFont = null;
                return;
            case 59:
                setSound(false);
                labelFont = null;
                return;
            case 60:
                state.cancel();
                return;
        }
    }

    /** Called when a menu is displayed. */
    public final void applyState(int param, OptionMenu menu, int state) {
        // State 1 sets fonts and state 2 syncs the sound options; other states and params change
        // nothing.
        if (state==1) {
            switch(param) {
                case 6:
                    menu.setFonts(null,labelFont,labelFont);
                    break;
            }
        }
        if (state==2) {
            switch(param) {
                case 3:
                    menu.optionIndex[0] = soundOn?1:0;
                    break;
                case 9:
                    menu.optionIndex[1] = soundOn?1:0;
                    break;
            }
        }
    }

    /**
     * Sound mode and volume are both 3 when on and 0 when off; the tune for the current screen is
     * then started or stopped.
     */
    private void setSound(boolean state) {
        soundOn = state;
        if (state) {
            Assets.setSoundMode(3);
            Assets.setVolume(3);
        } else {
            Assets.setSoundMode(0);
            Assets.setVolume(0);
        }
        refreshTune(currentScreen);
    }

    /**
     * Starts or stops the background tune for a screen.
     */
    private void refreshTune(int mode) {
        // The screens in the list share tune 65539; any other screen, sound being off or no key
        // used yet gives -1.
        int command = -1;
        if (!soundOn || !keyUsed) {
            command = -1;
        } else {
            switch(mode) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 26:
                case 28:
                case 30:
                case 34:
                case 35:
                case 49:
                case 51:
                case 61:
                case 65536:
                case 65537:
                    command = 65539;
                    break;
            }
        }
        // Acts only on a change, so a tune keeps playing across screens that share it; for
        // example, moving from screen 14 to 15 leaves 65539 running.
        if (command != lastCommand) {
            if (command == -1) {
                Assets.stopAll();
            } else {
                Assets.play(command);
            }
            lastCommand = command;
        }
    }

    /** Loads one step of a map group's resources. */
    public final void loadGroup(int mode, int param) {
        // Mode 0 runs one step per param, 0 to 4, as counted by getGroupSteps; param 3 does
        // nothing and mode 3 has no steps.
        switch(mode) {
            case 0:
                if (!simpleMode) {
                if (param==0) {
                    // The overlay is 96 pixels wide at x 16, which centres it across 128, and its
                    // height leaves room for the bar. With a bar of 16, the height is 80 and y is
                    // 24.
                    int height = 96-Assets.getBarHeight();
                    helpMenu=new OptionMenu();
                    helpMenu.initItems(1, 1, 3);
                    helpMenu.setItem(0,1,Assets.getText(44),-1);
                    helpMenu.cursorPair[0] = 1;
                    helpMenu.setStyle(0,4);
                    helpMenu.setPosition(16,
                            (128-height)>>1,
                            96,height);
                    OptionMenu.pendingOption = -1;
                }
                if (param==1) {
                // All ten icon sprites are built from the same image id, one per item slot.
                OptionMenu.itemIcons = new Sprite[10];
                int[] imageId={-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
                for (int n=0;n<OptionMenu.itemIcons.length;n++) {
                    Image image =
                            Sprite.loadImage(imageId[n]);
                    OptionMenu.itemIcons[n] = new Sprite(image,true);
                }
                }
                if (param==2) {
                    Assets.getText(-2);
                    // itemTexts must exist before any item screen is entered, because changeScreen
                    // fills it by index.
                    OptionMenu.itemTexts = new String[10];
                }
                if (param==4) {
                    // Setting simpleMode here makes this the last step run for group 0 until
                    // releaseResources resets it.
                    simpleMode=true;
                    OptionMenu.iconLeft = new Sprite(
                               Sprite.loadImage(-1),false
                    );
                    OptionMenu.iconLeft.setFrame(0,-1,false);
                    OptionMenu.iconRight = new Sprite(
                               Sprite.loadImage(-1),false
                    );
                    OptionMenu.iconRight.setFrame(0,-1,false);
                }
                }
                break;
            case 3:
                break;
        }
    }

    /** Cleans up a menu. */
    public final void releaseResources(int mode, int param) {
        switch(mode) {
            case 0:
                // Any param other than 1 frees the overlay, the static menu texts and icons and
                // the countdown sprites, and clears simpleMode so that group 0 loads again.
                if (param!=1) {
                    helpMenu=null;
                    simpleMode=false;
                    OptionMenu.itemTexts = null;
                    if (OptionMenu.iconLeft!=null) {
                        OptionMenu.iconLeft.release();
                        OptionMenu.iconLeft=null;
                    }
                    if (OptionMenu.iconRight!=null) {
                        OptionMenu.iconRight.release();
                        OptionMenu.iconRight=null;
                    }
                    if (leftSprite!=null) {
                        leftSprite.release();
                        leftSprite=null;
                    }
                    if (rightSprite!=null) {
                        rightSprite.release();
                        rightSprite=null;
                    }
                    System.gc();
                }
                break;
        }
    }

    /** Returns how many steps a screen's own resources take to load. */
    public static int getScreenSteps(int screen) {
        // Each screen with resources of its own counts one step; screen 0 and unknown screens need
        // none.
        switch(screen) {
            case 0x10004:
                return 1; 
            case 0x2C:
            case 0x2D:
                return 1; 
            case 0x27:
                return 1;
            case 0x24:
                return 1; 
            case 0:
            default:
                return 0;
        }
    }

    /** Returns how many steps a map group takes to load. */
    public final int getGroupSteps(int phase) {
        switch(phase) {
            case 0:
                // Group 0 loads in five steps (loadGroup params 0 to 4), unless simple mode is on.
                return !simpleMode?5:0;
            case 2: return 1;
        }
        return 0;
    }

    /** Preloads resources for a screen. */
    public final void loadImages(int mode) {
        // Screens 0x24 and 0x2D share one splash image, and 0x2C and 0x10004 share text 41.
        switch(mode) {
            case 0x2C:
                message = Assets.getText(41);
                break;
            case 0x10004:
                message = Assets.getText(41);
                return;
            case 0x24: case 0x2D:
                splashImage = Sprite.loadImage(524289);
                break;
        }
    }

    /** Unloads resources for a screen. */
    public final void unloadImages(int mode) {
        // splashImage is cleared only for 0x24, and message only for 0x2C and 0x10004.
        switch(mode) {
            case 0x2C:
                message = null;
                break;
            case 0x10004:
                message = null;
                return;
            case 0x24:
                splashImage = null;
                return;
        }
    }

    /** Returns the current state code. */
    public final int getScreenState() {
        return state.stateCode;
    }

    private void setState(int state) {
        // The parameter shadows the field, so this.state refers to the canvas.
        this.state.stateCode = state;
    }

    /** Returns the currently selected slot. */
    public final int getCurrentIndex() {
        return state.slot;
    }

    /** Initializes the menu's items. */
    public static void setPosition(OptionMenu menu, int title,
            int sub, int tech) {
        menu.initItems(title, sub, tech);
    }

    /** Returns the text unchanged. */
    public static String toDisplayText(String text) {
        return text;
    }

    /** Sets the menu header text when no sprite is given. */
    public final void addLabel(OptionMenu menu, String labelText,
            Sprite labelSprite, int screen) {
        // A sprite suppresses the text, and the image passed on is always null here.
        String text = labelSprite==null?labelText:null;
        menu.setHeader(text,null,screen);
    }

    /** Sets the menu header as image, or as text when no image is given. */
    public static void addImageLabel(OptionMenu menu, String labelText,
            Image labelImage,
            int screen) {
        // Given an image, only the image is set; otherwise only the text.
        String text = labelImage==null?labelText:null;
        menu.setHeader(text,labelImage,screen);
    }

    /** Tests whether a screen is not one of the special screens, so it can be returned to. */
    public static boolean isReturnable(int screen) {
        switch(screen) {
            case 6:
            case 0x24:
            case 0x2D:
            case 0x2C:
            case 0x10004:
                return false;
        }
        return true;
    }

    /** Sets an option's exit code. */
    public final void setSlot(OptionMenu menu, int state, int phase) {
        // phase indexes cursorPair, so it must be a position that array holds; loadGroup sets
        // position 0 on the help overlay.
        menu.cursorPair[phase]=state;
    }

    /**
     * Sets a field's text if the field is allowed on the screen.
     */
    public final void addText(int mode, OptionMenu menu,
            int phase, int state, String title, int flags) {
        if (isAllowed(mode,phase)) {
            menu.setItem(phase,state,title,flags);
        }
    }
    /**
     * Same check and the same call as addText.
     */
    public final void addTextIfAllowed(int mode, OptionMenu menu,
            int phase, int state, String title, int flags) {
        if (isAllowed(mode,phase)) {
            menu.setItem(phase,state,title,flags);
        }
    }

    /**
     * Returns false for fields 5 to 9 of item screens and for a fixed list of mode and field
     * pairs. For example, mode 0 field 4 is refused, while mode 0 field 1 is accepted.
     */
    private boolean isAllowed(int mode, int phase) {
        boolean locked = false;
        if (isItemScreen(mode) && (
            (phase==5) || (phase==6) ||
            (phase==7) || (phase==8) ||
            (phase==9)
            )) {
            locked = true;
        } else {
            if ((mode==3 && phase==2) ||
                  (mode==9 && phase==3) ||
                  (mode==3 && phase==4) ||
                  (mode==0 && phase==6) ||
                  (mode==0 && phase==5) ||
                  (mode==0 && phase==4) ||
                  (mode==3 && phase==1) ||
                  (mode==9 && phase==2) ||
                  (mode==0 && phase==0) ||
                  (mode==0 && phase==2) ||
                  (mode==1 && phase==3)
               ) {
                locked = true;
            }
        }
        return !locked;
    }

  /**
     * Creates a list of options with checkmarks.
     */
    public final void addChoice(int mode, OptionMenu menu, int phase,
            String title, String[] options, int state) {
        // A refused field leaves whatever item the menu already held at that position.
        if (isAllowed(mode,phase)) {
            menu.setItemOptions(phase,title,options,state);
        }
    }

    /**
     * Creates a list of image options with checkmarks.
     */
    public final void addImageChoice(int mode, OptionMenu menu,
           int phase, String title, Image[] images,
           String[] options, int state) {
        if (isAllowed(mode,phase)) {
            menu.setItemOptions(phase,title,options,state);
        }
    }

    /** Checks whether a map group keeps its resources for the other group. */
    public static boolean sharesGroup(int group, int other) {
        // Only group 0 is kept for group 1.
        if (group==0 && other==1) {
            return true;
        }
        return false;
    }

    /** Sets a style value of the menu. */
    public static void setValue(int value, OptionMenu menu,
            int phase) {
            menu.setStyle(value,phase);
    }

    /** Centres dialog-style menus above the bar; other menus fill the screen. */
    public final void layoutMenu(OptionMenu menu) {
        int height;
        int width;
        int x;
        int y;
        if (isDialog(menu)) {
            // Dialogs are first measured at full width with unlimited height, then narrowed to
            // their widest content.
            int maxHeight = 128 - Assets.getBarHeight();
            menu.layoutAt(128, Integer.MAX_VALUE, true);
            int titleWidth = 0;
            if (menu.hasHeader) {
                titleWidth = Math.max(0, menu.headerTextWidth);
            }
            int itemWidth = 0;
            for (int i = 0; i < menu.itemCount; i++) {
                // Each item has four ints in itemBounds; the third of each, at indexes 2, 6, 10
                // and so on, is taken as its width.
                itemWidth = Math.max(itemWidth, menu.itemBounds[(i << 2) + 2]);
            }
            // The measured width shrinks by the space the widest item leaves unused. A width of
            // 120, itemMaxWidth of 100 and widest item of 70 give 90, unless the header is wider.
            int max = Math.max(titleWidth, menu.width - (menu.itemMaxWidth - itemWidth));
            if (menu.isCompact) {
                max += 8;
            }
            width = max;
            height = menu.computeHeight(width, maxHeight);
            // Shift binds after minus, so this is (128 - width) / 2: a width of 90 gives x 19. y
            // centres the menu the same way within the area above the bar.
            x = 128 - width >> 1;
            y = maxHeight - height >> 1;
        } else {
            width = 128;
            height = 128;
            x = 0;
            y = 0;
        }
        menu.setPosition(x, y, width, height);
    }

}
