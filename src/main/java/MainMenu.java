/*
 * Runs the title screen and main menu: a white logo screen gives way to a background with a
 * prompt, then to a stack of MenuPanel objects in items, whose last element receives keys and is
 * animated. update advances the title timer, slides or pops the top panel, and starts or stops the
 * theme music. paint draws the layers back to front, and onKey turns game actions into cursor
 * moves, page turns and the save-slot chooser. Starting, continuing or loading a game switches
 * GameView.screen to the splash screen, paints it once, drops this screen's images and text, then
 * calls GameView.loadLevel.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends Renderable {
    /**
     * Index 0 is the main list built in the constructor; Help and About push one full-screen text
     * panel on top of it.
     */
    public Vector items;

    public Image logo;
    public Image background;

    public int titleTimer;
    /**
     * scrollPos is compared against scrollLimit<<3, so it counts in eighths of scrollLimit's
     * units; scrollLimit holds the panel's restY when sliding in, or screenHeight+2 when popping.
     */
    public int scrollPos;
    public int scrollLimit;

    /**
     * One flag per load slot 0 to 2, true when SaveSlots reports the slot empty; it is refreshed
     * each time Load is chosen.
     */
    public boolean[] slotEmpty;

    public int selectedItem;
    /**
     * menuOpen is set by the first FIRE after the title is gone; popPending marks the top panel
     * for removal on the next update; scrolling is true while that panel slides in.
     */
    public boolean menuOpen, popPending, scrolling, titleVisible, loadMenuOpen, creditsOpen, helpOpen;
    public int pageIndex;
    /**
     * Highlighted row of the load chooser, kept within 0 to 2 by onKey and passed straight to
     * SaveSlots as the slot number.
     */
    public int saveSlot;

    /**
     * Labels in the order onKey tests selectedItem: 0 New game, 1 Continue, 2 Load, 3 Help, 4
     * Music, 5 About, 6 Exit.
     */
    public String[] menuItems = {
			"New game",
            "Continue",
            "Load",
			"Help",
			"Music",
			"About",
			"Exit",
    };
    
    /**
     * Page 0 is never shown because opening starts at pageIndex 1; the remaining pages are stepped
     * through with FIRE, and the FIRE after the last one closes the panel.
     */
    public String[][] creditsPages = {
        {"place_Holder", "DO NOT DISPLAY"},
		
		{"Essence",
		"Example Studio,",
		"All rights reserved.",
		"Essence is a",
		"trademark registered",
		"by Example",
		"Studio.",
		"CONTACT:",
		"games@examplestudio.example",
		"Phone:",
		"+00 00 5550 0100",
		"(PRESS 5 TO CONTINUE)",
		},
			
		{"TEAM",
		"DIRECTOR:",
		"Alan Moss Reed",
		" ",
		"GAME DESIGN:",
		"Ben Cole Hart",
		"Carl D. Fenn",
		" ",
		"PROGRAMMER:",
		"Ben Cole Hart",
		" ",
		"(PRESS 5 TO CONTINUE)",
		},	
			
		{"ARTISTS:",
		"Dan S. Lowe",
		"Carl D. Fenn",
		" ",
		"QUALITY ASSURANCE",
		"Evan Moss Reed",
		"Fay Grant",
		"Gus Vale",
		" ",
		" ",
		" ",
		"(PRESS 5 TO CONTINUE)",
		},		
    };

	/**
	 * Laid out like creditsPages: page 0 is skipped and pages 1 to 7 are shown in turn.
	 */
	public String[][] helpPages = {
        {"place_holder", "DO NOT DISPLAY"},
		
		{"(2, 4, 6, 8)",
		"    MOVES THE POINTER",
		"    IN-BATTLE.",
		"    ",
		"    ",
		" ",
		"(5 or ENTER)",
		"    SELECTS OPTION,",
		"    PERFORMS ACTION.",
		"    ",
		" ",
		"(PRESS 5 TO CONTINUE)",
		},
		
		{"(*) OPENS THE IN-GAME",
		"    MENU, CANCELS",
		"    CERTAIN ACTIONS",
		"    AND RETURNS TO",
		"    THE PREVIOUS",
		"    MENU.",
		" ",
		"ABOUT THE GAME:",
		"Essence is a tactical",
		"RPG, you can move",
		"your characters in",
		"(PRESS 5 TO CONTINUE)",
		},	
		
		{"the battlefield and",
		"fight against your",
		"enemies. When an",
		"enemy is killed your",
		"heroes gain",
		"experience points.",
		"When you have enough",
		"points, your heroes",
		"will level up,",
		"gaining new magic",
		"skills and points",
		"(PRESS 5 TO CONTINUE)",
		},		
		
		{"that can be spent",
		"to improve their",
		"stats.",
		" ",
		"HOW TO PLAY:",
		"Use the direction",
		"pad to move the",
		"pointer and press 5",
		"or Enter to select",
		"your character and",
		"access the action",
		"(PRESS 5 TO CONTINUE)",
		},
		
		{"menu. From there you",
		"can move your heroes,",
		"attack enemies that",
		"are in-range, use",
		"skills and look at",
		"your stats.",
		"After moving and/or",
		"attacking, press * to",
		"access the game menu",
		"and choose the End",
		"Turn option.",
		"(PRESS 5 TO CONTINUE)",
		},

		{"Pressing * will also",
		"close menus and",
		"cancel certain",
		"actions. On the",
		"Stats or Skills",
		"menu, press Left",
		"to select the (?)",
		"option, then press",
		"5 or Enter to see",
		"that stat or",
		"skill does.",
		"(PRESS 5 TO CONTINUE)",
		},
		
		{"When a character",
		"levels up, check his",
		"Stats menu and",
		"use the points you",
		"gained to increase",
		"them.",
		" ",
		"For cheats, access",
		"www.examplestudio.example",
		" ",
		" ",
		"(PRESS 5 TO CONTINUE)",
		},
    };

    /**
     * Total milliseconds passed to update, used only to hold the title timer back during the first
     * second.
     */
    public long elapsedTime;

    public MainMenu() {
        elapsedTime = 0;

        menuOpen = false;
        scrolling = false;
        popPending = false;
        selectedItem = 0;
        saveSlot = 0;
        pageIndex = 0;
        creditsOpen = false;
        helpOpen = false;
        titleVisible = true;
        loadMenuOpen = false;
        slotEmpty = new boolean[3];
        titleTimer = 0;

        // A failed image load is ignored and leaves the field null; paint checks background for
        // null before drawing it.
        try {
            logo = Image.createImage("/palmsoft.png");
            background = Image.createImage("/opening.png");
        } catch (IOException e) {
        }

        items = new Vector();

        // x = screenWidth/2 - 31 with a width of 63 centres the main list; for example, on a
        // screen 128 wide it spans x 33 to 95.
        items.addElement(
         new MenuPanel(GameView.screenWidth/2 - 31,
                  GameView.screenHeight/2,
                  63,
                  72,
                  selectedItem,
                  GameView.screenHeight/2 - 20,
                  menuItems,
                  0));

        menuItems = null;

        // Slot 4 is the slot the Music option writes after toggling GameData.musicEnabled, so
        // loading it here restores that choice before the check below.
        if (SaveSlots.isSlotEmpty(4) == false) {
            SaveSlots.loadSlot(4);
        }
        // If music is on, any earlier player is unloaded; update then starts the menu theme
        // whenever MusicPlayer.player is null.
        if (GameData.musicEnabled == true) {
            MusicPlayer.unload();
        }

        // Becoming the current screen with loading cleared is what lets paint draw the background
        // and onKey accept keys.
        GameView.screen = this;
        GameView.loading = false;
    }

    /**
     * Takes the milliseconds since the last frame; the title timer and the slide both advance by
     * dt, so a 50 ms frame moves a sliding panel 50 units.
     */
    public final void update(long dt) {
        elapsedTime += dt;

        // titleTimer builds up elapsed milliseconds; the >>3 is fixed-point in eighths. The
        // title switches off once the count passes screenHeight*8 after the first second.
        if (titleTimer >> 3 <= GameView.screenHeight && elapsedTime >= 1000) {
            // For example, with screenHeight 128 the logo stays for the first 1000 ms and then
            // about 1032 ms more, until titleTimer>>3 first exceeds 128.
            titleTimer += (int)dt;
        } else if (titleTimer >> 3 > GameView.screenHeight) {
            titleVisible = false;
            logo = null;
        }

        // The panel rises by dt each frame until it reaches or passes the target, and the next
        // block then sets it to exactly restY<<3 so any overshoot is never drawn; for example,
        // going from 1024 to a restY of 44 (352) takes 672 ms.
        if (scrolling && scrollPos > scrollLimit << 3) {
            scrollPos -= (int)dt;
            ((MenuPanel)items.lastElement()).y = scrollPos;
        }
        if (scrolling && scrollPos <= scrollLimit << 3) {
            ((MenuPanel)items.lastElement()).y = scrollLimit << 3;
            scrolling = false;
        }

        // A pop happens in one frame: the panel is moved to screenHeight+2, its items are
        // released, and it is removed, so the panel beneath becomes the top at once.
        if (popPending) {
            scrollPos = scrollLimit;
            ((MenuPanel)items.lastElement()).y = scrollPos;
            popPending = false;
            ((MenuPanel)items.lastElement()).items = null;
            items.removeElement(items.lastElement());
        }

        // The theme starts only while eMIDlet.instance is set, so nothing is started after exit
        // clears it.
        if (GameData.musicEnabled == true && eMIDlet.instance != null && MusicPlayer.player == null) {
            MusicPlayer.play("/theme2.mid");
        }
        // Turning music off blocks this update call for one second before the player is stopped
        // and unloaded.
        if (GameData.musicEnabled == false && MusicPlayer.player != null) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            MusicPlayer.stop();
            MusicPlayer.unload();
        }
    }

    /**
     * out=true slides the top panel up from below the screen to its restY; out=false marks it to
     * be popped on the next update.
     */
    private void animateMenu(boolean animate, boolean out) {
        // Every call in this class passes animate as true; sliding in starts at screenHeight<<3,
        // below the screen in the same eighths units, and stops at restY<<3.
        if (animate) {
            if (out) {
                scrollPos = GameView.screenHeight << 3;
                scrollLimit = ((MenuPanel)items.lastElement()).restY;
                scrolling = true;
            } else {
                // For a pop, scrollLimit becomes screenHeight+2, and the next update places the
                // panel there before removing it.
                scrollPos = ((MenuPanel)items.lastElement()).y;
                scrollLimit = GameView.screenHeight + 2;
                popPending = true;
            }
        }
    }

    /**
     * Draws a black fill, the background, either the panel stack or the continue prompt, the white
     * title screen, and finally the load chooser, so each later layer covers the earlier ones.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.setColor(0,0,0);
        g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);

        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

        // The background is skipped while loading or once another screen is current, which also
        // covers the time after the images are released.
        if (GameView.loading == false && background != null && GameView.screen == this) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (menuOpen == true && GameView.loading == false) {
            // Panels are drawn from index 0 upward so the top of the stack is painted last.
            for (int i = 0; i < items.size(); i++) {
                ((MenuPanel)items.elementAt(i)).render(0, null, g);
            }
        } else if (!titleVisible) {
            // Each line is drawn in black one pixel left, up, right and down before the white
            // copy, which gives the prompt a one-pixel outline; the lines sit 25 and 10 pixels
            // above screenHeight - screenHeight/5.
            g.setColor(0,0,0);
            g.drawString("Press 5 to", (GameView.screenWidth / 2) - 1, GameView.screenHeight - GameView.screenHeight / 5 - 25, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Press 5 to", GameView.screenWidth / 2, GameView.screenHeight - GameView.screenHeight / 5 - 1 - 25, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Press 5 to", (GameView.screenWidth / 2) + 1, GameView.screenHeight - GameView.screenHeight / 5 - 25, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Press 5 to", GameView.screenWidth / 2, GameView.screenHeight - GameView.screenHeight / 5 + 1 - 25, Graphics.TOP | Graphics.HCENTER);
            g.drawString("continue", (GameView.screenWidth / 2) - 1, GameView.screenHeight - GameView.screenHeight / 5 - 10, Graphics.TOP | Graphics.HCENTER);
            g.drawString("continue", GameView.screenWidth / 2, GameView.screenHeight - GameView.screenHeight / 5 - 1 - 10, Graphics.TOP | Graphics.HCENTER);
            g.drawString("continue", (GameView.screenWidth / 2) + 1, GameView.screenHeight - GameView.screenHeight / 5 - 10, Graphics.TOP | Graphics.HCENTER);
            g.drawString("continue", GameView.screenWidth / 2, GameView.screenHeight - GameView.screenHeight / 5 + 1 - 10, Graphics.TOP | Graphics.HCENTER);

            g.setColor(255, 255, 255);
            g.drawString("Press 5 to",GameView.screenWidth/2,GameView.screenHeight - GameView.screenHeight/5 - 25,Graphics.TOP | Graphics.HCENTER);
            g.drawString("continue",GameView.screenWidth/2,GameView.screenHeight - GameView.screenHeight/5 - 10,Graphics.TOP | Graphics.HCENTER);
        }

        // The white fill covers everything drawn so far, so neither the menu nor the prompt shows
        // while the title is up; the logo is placed 45 pixels left of and 13 above the centre.
        if (titleVisible) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            if (!GameView.loading) {
                g.drawImage(logo, GameView.screenWidth/2 - 45, GameView.screenHeight/2 - 13, Graphics.TOP|Graphics.LEFT);
            }
        }

        if (loadMenuOpen == true) {
            // The chooser is a 73 by 45 grey box at (20,20); each setClip and drawImage pair then
            // copies one piece of GameData.borderImage, shifting the image so the wanted part
            // falls inside the clip: sides at x 18 and 89, top and bottom edges at y 16 and 63,
            // and 8 by 8 corners.
            g.setClip(20, 20, 73, 45);
            g.setColor(85, 85, 85);
            g.fillRect(20, 20, 73, 45);
            
            g.setClip(18, 24, 6, 16);
            g.drawImage(GameData.borderImage, 18, 16, Graphics.TOP | Graphics.LEFT);

            g.setClip(18, 40, 6, 16);
            g.drawImage(GameData.borderImage, 18, 32, Graphics.TOP | Graphics.LEFT);

            g.setClip(18, 45, 6, 16);
            g.drawImage(GameData.borderImage, 18, 37, Graphics.TOP | Graphics.LEFT);

            g.setClip(89, 24, 6, 16);
            g.drawImage(GameData.borderImage, 89, 16, Graphics.TOP | Graphics.LEFT);

            g.setClip(89, 40, 6, 16);
            g.drawImage(GameData.borderImage, 89, 32, Graphics.TOP | Graphics.LEFT);

            g.setClip(89, 45, 6, 16);
            g.drawImage(GameData.borderImage, 89, 37, Graphics.TOP | Graphics.LEFT);

            for (int i = 0; i < 4; i++) {
                g.setClip(28 + i*16 - 2, 16, 16, 6);
                g.drawImage(GameData.borderImage, 20 + i*16 - 2, 16, Graphics.TOP | Graphics.LEFT);
            }

            for (int i = 0; i < 4; i++) {
                g.setClip(28 + i*16 - 2, 63, 16, 6);
                g.drawImage(GameData.borderImage, 20 + i*16 - 2, 63, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(18, 16, 8, 8);
            g.drawImage(GameData.borderImage, 18, 16, Graphics.TOP | Graphics.LEFT);

            g.setClip(18, 61, 8, 8);
            g.drawImage(GameData.borderImage, 18, 37, Graphics.TOP | Graphics.LEFT);

            g.setClip(87, 16, 8, 8);
            g.drawImage(GameData.borderImage, 63, 16, Graphics.TOP | Graphics.LEFT);

            g.setClip(87, 61, 8, 8);
            g.drawImage(GameData.borderImage, 63, 37, Graphics.TOP | Graphics.LEFT);

            // The clip is reset to the box so the label and rows are not cut by the last corner
            // clip.
            g.setClip(20, 20, 73, 45);
            GameData.smallFont.draw("Load",30,23,-1,g);
            g.setColor(128,0,0);
            // The highlight follows the rows, which sit 10 pixels apart: slot 0 at y 33, slot 1 at
            // 43 and slot 2 at 53.
            g.fillRect(28, 33 + saveSlot*10, 53, 9);
            // The three branches differ only in which row gets -1061294 instead of -1, namely the
            // row of saveSlot; "( )" marks an empty slot and "(X)" a used one.
            if (saveSlot == 0) {
                GameData.smallFont.draw(new StringBuffer().append("AUTO  ").append(slotEmpty[0] ? "( )" : "(X)").toString(),
                                    30, 33, -1061294, g);
                GameData.smallFont.draw(new StringBuffer().append("SAVE A").append(slotEmpty[1] ? "( )" : "(X)").toString(),
                                    30, 43, -1, g);
                GameData.smallFont.draw(new StringBuffer().append("SAVE B").append(slotEmpty[2] ? "( )" : "(X)").toString(),
                                    30, 53, -1, g);
            } else if (saveSlot == 1) {
                GameData.smallFont.draw(new StringBuffer().append("AUTO  ").append(slotEmpty[0] ? "( )" : "(X)").toString(),
                                    30, 33, -1, g);
                GameData.smallFont.draw(new StringBuffer().append("SAVE A").append(slotEmpty[1] ? "( )" : "(X)").toString(),
                                    30, 43, -1061294, g);
                GameData.smallFont.draw(new StringBuffer().append("SAVE B").append(slotEmpty[2] ? "( )" : "(X)").toString(),
                                    30, 53, -1, g);
            } else {
                GameData.smallFont.draw(new StringBuffer().append("AUTO  ").append(slotEmpty[0] ? "( )" : "(X)").toString(),
                                    30, 33, -1, g);
                GameData.smallFont.draw(new StringBuffer().append("SAVE A").append(slotEmpty[1] ? "( )" : "(X)").toString(),
                                    30, 43, -1, g);
                GameData.smallFont.draw(new StringBuffer().append("SAVE B").append(slotEmpty[2] ? "( )" : "(X)").toString(),
                                    30, 53, -1061294, g);
            }
        }

        System.gc();
    }

    /**
     * Maps the raw key code to a game action. An open load chooser takes every key; otherwise FIRE
     * acts on the top panel, GAME_A to GAME_C back out, and UP and DOWN move the main list's
     * cursor.
     */
    public final void onKey(int keyCode) {
        // Keys are dropped while a panel slides or waits to be popped, while loading, and once
        // another screen takes over, so no action runs on a stack that is mid-move or on fields
        // that were released.
        if (scrolling || popPending || GameView.loading || GameView.screen != this) {
            return;
        }
        int key = GameView.instance.getGameAction(keyCode);

        if (loadMenuOpen == true) {
            // GAME_A..C close the menus.
            if (key == Canvas.UP && saveSlot >= 1) {
				saveSlot--;
            }

            if (key == Canvas.DOWN && saveSlot <= 1) {
				saveSlot++;
            }

            // FIRE on an empty slot does nothing and the chooser stays open.
            if (key == Canvas.FIRE && !SaveSlots.isSlotEmpty(saveSlot)) {
                // Hero states are first reset from heroBaseStats entry by entry, using the length
                // of row 0 for every row.
                for (int i = 0; i < GameData.heroStates.length; i++) {
                    for (int j = 0; j < GameData.heroStates[0].length; j++) {
                        GameData.heroStates[i][j] = GameData.heroBaseStats[i][j];
                    }
                }
                GameView.screen = eMIDlet.splash;
                GameView.loading = true;

                // The splash is painted at once through GameView's graphics so that it shows
                // before the loading calls that follow within this same call.
                GameView.screen.paint(GameView.instance.graphics);

                // The images, page text and panels are dropped so they can be collected before the
                // level loads.
                background = null;
                logo = null;
                creditsPages = null;
                helpPages = null;
                ((MenuPanel)items.elementAt(0)).items = null;
                items.removeAllElements();
                items = null;

                SaveSlots.loadSlot(saveSlot);

                System.gc();
                // The level passed is GameView.level as it stands after loadSlot(saveSlot), with
                // false as the second argument; New game passes true.
                GameView.loadLevel(GameView.level, false);
                return;
            }

            if (key == Canvas.GAME_A || key == Canvas.GAME_B || key == Canvas.GAME_C) {
                loadMenuOpen = false;
            }
            // Every key ends here while the chooser is open, so the main menu does not move behind
            // it.
            return;
        }

        if (key == Canvas.FIRE && !titleVisible) {
            // The first FIRE after the title only slides the main list in; the item under the
            // cursor is acted on from the next FIRE onward.
            if (!menuOpen || popPending) {
                animateMenu(true, true);
                menuOpen = true;
                return;
            }

            if (menuOpen) {
                // The top panel's layout selects the action: 0 is the main list and 1 is a text
                // page pushed by Help or About.
                switch (((MenuPanel)items.lastElement()).layout) {

				case 0:
					// About (5) and Help (3) each push a full-screen page panel that starts at
					// page 1, because page 0 is a placeholder.
					if (selectedItem == 5) {
                        pageIndex = 1;
                        items.addElement(
                         new MenuPanel(0,
                                  0,
                                  GameView.screenWidth - 1,
                                  GameView.screenHeight - 2,
                                  500,
                                  0,
                                  creditsPages[pageIndex],
                                  1));
                        creditsOpen = true;
                        return;
					} else if (selectedItem == 3) {
                        pageIndex = 1;
                        items.addElement(
                         new MenuPanel(0,
                                  0,
                                  GameView.screenWidth - 1,
                                  GameView.screenHeight - 2,
                                  500,
                                  0,
                                  helpPages[pageIndex],
                                  1));
                        helpOpen = true;
                        return;
					}

                    // New game resets the heroes, shows the splash, releases this screen and loads
                    // level 0 with true as the second argument.
                    if (selectedItem == 0 && !titleVisible) {                        
                        for (int i = 0; i < GameData.heroStates.length; i++) {
                            for (int j = 0; j < GameData.heroStates[0].length; j++) {
                                GameData.heroStates[i][j] = GameData.heroBaseStats[i][j];
                            }
                        }
                        GameView.screen = eMIDlet.splash;
                        GameView.loading = true;

                        GameView.screen.paint(GameView.instance.graphics);

                        background = null;
                        logo = null;
                        creditsPages = null;
						helpPages = null;
                        menuItems = null;
                        ((MenuPanel)items.elementAt(0)).items = null;
                        items.removeAllElements();
                        items = null;

                        System.gc();
                        GameView.level = 0;
                        GameView.loadLevel(0, true);
                        return;
                    }
					
                    // Continue reads save slot 3; when that slot is empty nothing happens and the
                    // menu stays as it is.
                    if (selectedItem == 1 && !titleVisible) {
                        if (SaveSlots.isSlotEmpty(3) == false) {
                            GameView.screen = eMIDlet.splash;
                            GameView.loading = true;

                            GameView.screen.paint(GameView.instance.graphics);

                            background = null;
                            logo = null;
                            creditsPages = null;
							helpPages = null;
                            ((MenuPanel)items.elementAt(0)).items = null;
                            items.removeAllElements();
                            items = null;

                            SaveSlots.loadSlot(3);
                            GameView.loadLevel(GameView.level, false);
                            return;
                        }
                    }

                    if (selectedItem == 2 && !titleVisible) {
                        // slotEmpty takes the isSlotEmpty result directly; the draw code shows "(
                        // )" when it is true.
                        slotEmpty[0] = SaveSlots.isSlotEmpty(0);
                        slotEmpty[1] = SaveSlots.isSlotEmpty(1);
                        slotEmpty[2] = SaveSlots.isSlotEmpty(2);

                        loadMenuOpen = true;
                    }
                    
                    // Music flips GameData.musicEnabled and writes slot 4, the slot the
                    // constructor loads; update starts or stops the player on the next frame.
                    if (selectedItem == 4 && !titleVisible) {
                        if (GameData.musicEnabled == false) {
                            GameData.musicEnabled = true;
                            SaveSlots.saveSlot(4, false);
                        } else {
                            GameData.musicEnabled = false;
                            SaveSlots.saveSlot(4, false);
                        }
                        return;
                    }
                    
                    // Exit ends the MIDlet through eMIDlet.exit, which also clears
                    // eMIDlet.instance.
                    if (selectedItem == 6 && !titleVisible) {
						eMIDlet.exit();
                    }
                    break;

                case 1:
                    // Each FIRE on a text page shows the next page. After the last page (index 3
                    // for credits, 7 for help) the panel is popped and the cursor goes back to the
                    // item that opened it.
                    if (creditsOpen) {
                        if (pageIndex + 1 < creditsPages.length) {
                            pageIndex++;
                            ((MenuPanel)items.lastElement()).running = true;
                            while (((MenuPanel)items.lastElement()).running) {
							}
                            ((MenuPanel)items.lastElement()).items = creditsPages[pageIndex];
                        } else {
                            animateMenu(true, false);
                            // pageIndex goes back to 1 so the next opening starts on the first
                            // real page.
                            pageIndex = 1;
                            selectedItem = 5;
                            creditsOpen = false;
                        }
                    } else if (helpOpen) {
                        if (pageIndex + 1 < helpPages.length) {
                            pageIndex++;
                            ((MenuPanel)items.lastElement()).running = true;
                            while (((MenuPanel)items.lastElement()).running) {
								}
                            ((MenuPanel)items.lastElement()).items = helpPages[pageIndex];
                        } else {
                            animateMenu(true, false);
							pageIndex = 1;
                            helpOpen = false;
							selectedItem = 3;
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        }

        // GAME_A to GAME_C pop the top panel only when a text page sits above the main list, so
        // the main list is never removed this way; the cursor is put back on Help or About.
        if (key == Canvas.GAME_A || key == Canvas.GAME_B || key == Canvas.GAME_C) {
            if (items.size() > 1) {
                animateMenu(true, false);
            }
            if (helpOpen) {
				pageIndex = 1;
				helpOpen = false;
				selectedItem = 3;
			}
			else if (creditsOpen) {
				pageIndex = 1;
				helpOpen = false;
                selectedItem = 5;
			}
			helpOpen = false;
            creditsOpen = false;
            return;
        }

        // The top panel's own selected index is the starting point; UP and DOWN then move it by
        // one within 0 to 6, the range of the seven labels.
        if (!popPending) {
            selectedItem = ((MenuPanel)items.lastElement()).selected;
        }
        if (key == Canvas.UP && selectedItem > 0) {
            selectedItem--;
        }
        if (key == Canvas.DOWN && selectedItem < 6) {
            selectedItem++;
        }

        // The new index is written back only to the main list, so UP and DOWN on a text page leave
        // that page unchanged.
        if (((MenuPanel)items.lastElement()).layout == 0) {
            ((MenuPanel)items.lastElement()).selected = selectedItem;
        }
    }
}
