/*
 * Runs the game as a full-screen canvas whose own thread updates and paints the current Renderable
 * about every 15 ms, or paints the splash while the static loading flag is set. It also measures
 * each frame's elapsed time and counts frames per second. Static methods build and tear down
 * battle levels, copy hero and enemy state into GameData, and step through each level's integer
 * event script. Shared static state (screen, loading, level, instance) ties these together.
 * runCommand records where the script stopped in GameData.counters.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {
	public Thread thread;
	/**
	 * While true, the run loop shows only the splash and key presses are ignored; the constructor,
	 * loadLevel, resetLevel and the script's ending commands set it.
	 */
	public static boolean loading = false;
	
	/**
	 * The Renderable that the loop updates and paints and that receives key presses; it is swapped
	 * for the splash whenever loading is true.
	 */
	public static Renderable screen = null;
	/**
	 * Taken once at construction; the loop draws into this off-screen buffer and flushGraphics
	 * copies it to the display.
	 */
	public Graphics graphics = getGraphics();
	
	private boolean running = false; 
	
	/**
	 * Captured in the constructor after full-screen mode is requested; TileMap reads them to size
	 * its view.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * Frames seen so far in the current wall-clock second, not a finished count: it drops to 1
	 * each time the second changes.
	 */
	public static int fps;
	
	/**
	 * Whole seconds (milliseconds divided by 1000), compared each frame to detect a new second.
	 */
	public static long lastSecond = 0;
	public static long currentSecond = 0;
	
	public static MainMenu menuScreen;
    
    /**
     * The last GameView constructed; static methods reach the drawing buffer and resetFrameTime
     * through it.
     */
    public static GameView instance = null;
	
	// Current level
	public static int level = 0;
	
	public static Vector savedEffects;
	
	// When set, the next frame's elapsed time is reported as zero
	public boolean resetFrameTime = false;
		
	// Level files
	public static String[] mapFiles = {
		"/maps/ess1.map", "/maps/ess2.map", "/maps/ess3.map", "/maps/ess4.map",
		"/maps/ess5.map", "/maps/ess6.map", "/maps/ess7.map", "/maps/ess8.map",
		"/maps/ess9.map", "/maps/ess10.map", "/maps/ess11.map",
		"/maps/ess12.map", "/maps/ess13.map", "/maps/ess14.map"
	};

	/**
	 * Requests full screen, records the canvas size, and starts in the loading state with a fresh
	 * main menu as the screen.
	 */
	public GameView() {
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		// try to set full-screen
		setFullScreenMode(true);

		instance = this;
		loading = true;

		// Read after the full-screen request so the sizes reflect the enlarged area.
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Not paused
		GameData.paused = false;
		menuScreen = new MainMenu();
		screen = menuScreen;
		savedEffects = new Vector();
	}

	// ------------------------------------------------------ aux methods

	// start the game loop thread
	public final void start() {
		// Each call builds a new thread running run.
		thread = new Thread(this);
		thread.start();
	}

	// main loop
	public final void run() {
		running = true;

		long now = System.currentTimeMillis(), frameTime = 0;
		// Current second
		lastSecond = now / 1000;
		
		// Main loop
		while (running) {
			// Loading forces the splash to become the screen, replacing whatever screen was set
			// before.
			if (loading) {
				screen = eMIDlet.splash;
			}
			if (screen != null && !loading) {
				try {
					// The screen gets the elapsed milliseconds of the previous frame, then paints
					// into the shared buffer. A NullPointerException skips the rest of that frame
					// instead of ending the loop thread.
					screen.update(frameTime);
					screen.paint(graphics);
					// Reset on every normal frame so the next loading display starts its progress
					// from zero.
					eMIDlet.splash.progress = 0;
					flushGraphics();
				} catch (NullPointerException e) {}
			} else {
				try {
					eMIDlet.splash.paint(graphics);
					flushGraphics();
				} catch (NullPointerException e) {}
			}
			try {
				// The fixed sleep makes each frame last at least 15 ms, so the rate stays under
				// about 66 frames per second.
				Thread.sleep(15);
			} catch (InterruptedException e) {
			}
			// Elapsed time since the previous frame
			if (resetFrameTime != true)
				frameTime = System.currentTimeMillis() - now;
			else {
				// One frame reports zero elapsed time, then the flag clears itself. Otherwise the
				// time covers update, paint and sleep, for example now 1000 and a read of 1032
				// gives 32.
				frameTime = 0;
				resetFrameTime = false;
			}
			// Get current time
			now = System.currentTimeMillis();
			
			// Current second
			currentSecond = now / 1000;
			// Recalculate FPS
			if (currentSecond != lastSecond) {
				fps = 1;
				lastSecond = currentSecond;
			} else {
				fps++;
			}
			
		}
		// midlet exit
		System.exit(0);
	}

	/**
	 * Shows the splash, pauses the game and builds a BattleScreen for mapFiles[mapId], so mapId
	 * must be 0 to 13. A new game first zeroes every counter. The constructed screen is not stored
	 * here.
	 */
	public static void loadLevel(int mapId, boolean newGame) {
		// Load screen
		loading = true;
		// Paused
		GameData.paused = true;
		// Clear counters
		if (newGame)
			for (int i = 0; i < GameData.counters.length; i++) {
				GameData.counters[i] = 0;
			}
		// New game
		if (newGame) {
			// The third argument is false for a new game and true when counters were kept.
			new BattleScreen(mapFiles[mapId], mapId, false);
		} else {
			new BattleScreen(mapFiles[mapId], mapId, true);
		}
		
	}

	/**
	 * Paints the splash, drops the battle screen's references to images, menus, units and text,
	 * then clears BattleScreen.instance. Every array walked here must be non-null, as must each
	 * unit and each unit's messages and actionNames, or a NullPointerException is thrown.
	 * Afterwards a retry reloads a level and anything else builds a new main menu.
	 */
	public static void resetLevel(boolean retry, boolean victory) {
		// Display loading screen
		screen = eMIDlet.splash;
		// Draws into the off-screen buffer only; it reaches the display on the loop's next flush.
		screen.paint(instance.graphics);
		// Loading
		loading = true;
		
		BattleScreen.map.clear();
		
		BattleScreen.instance.barImage = null;
		BattleScreen.instance.barFillImage = null;
		BattleScreen.instance.arrowImage = null;
		BattleScreen.instance.iconImage = null;
		BattleScreen.instance.backgroundImage = null;
		
		BattleScreen.instance.effectsImage = null;
		for (int i = 0; i < BattleScreen.instance.imagePaths.length; i++)
			BattleScreen.instance.imagePaths[i] = null;
		BattleScreen.instance.imagePaths = null;
		for (int i = 0; i < BattleScreen.instance.mainMenuItems.length; i++)
			BattleScreen.instance.mainMenuItems[i] = null;
		BattleScreen.instance.mainMenuItems = null;
		BattleScreen.instance.unitMenuItems = null;
		
		BattleScreen.instance.comboInput = null;
		BattleScreen.instance.arrowImage = null;
		BattleScreen.instance.iconImage = null;
		
		BattleScreen.instance.tileLayers = null;

		if (BattleScreen.instance.continueImage != null)
			BattleScreen.instance.continueImage = null;

		for (int i = 0; i < BattleScreen.instance.charImages.length; i++)
			BattleScreen.instance.charImages[i] = null;

		for (int i = 0; i < BattleScreen.instance.enemyImages.length; i++)
			BattleScreen.instance.enemyImages[i] = null;

		for (int i = 0; i < BattleScreen.instance.faceImages.length; i++)
			BattleScreen.instance.faceImages[i] = null;

		for (int i = 0; i < BattleScreen.instance.borderImages.length; i++)
			BattleScreen.instance.borderImages[i] = null;

		for (int i = 0; i < BattleScreen.instance.dialogImages.length; i++)
			BattleScreen.instance.dialogImages[i] = null;

		// Each player unit's inner arrays are cleared before the unit slot itself is nulled.
		for (int i = 0; i < BattleScreen.instance.playerUnits.length; i++) {
			for (int m = 0; m < BattleScreen.instance.playerUnits[i].messages.length; m++) {
				BattleScreen.instance.playerUnits[i].messages[m] = null;
			}
			BattleScreen.instance.playerUnits[i].messages = null;
			BattleScreen.instance.playerUnits[i].currentStats = null;
			BattleScreen.instance.playerUnits[i].effects = null;
			BattleScreen.instance.playerUnits[i].attackStats = null;
			BattleScreen.instance.playerUnits[i].defendStats = null;
			BattleScreen.instance.playerUnits[i].rangedStats = null;
			BattleScreen.instance.playerUnits[i].skills = null;
			for (int s = 0; s < BattleScreen.instance.playerUnits[i].actionNames.length; s++) {
				BattleScreen.instance.playerUnits[i].actionNames[s] = null;
			}
			BattleScreen.instance.playerUnits[i].actionNames = null;
			BattleScreen.instance.playerUnits[i].retreatRanges = null;
			BattleScreen.instance.playerUnits[i].targetScores = null;
			BattleScreen.instance.playerUnits[i] = null;
		}

		BattleScreen.instance.playerUnits = null;

		for (int i = 0; i < BattleScreen.instance.enemyUnits.length; i++) {
			for (int j = 0; j < BattleScreen.instance.enemyUnits[i].messages.length; j++) {
				BattleScreen.instance.enemyUnits[i].messages[j] = null;
			}
			BattleScreen.instance.enemyUnits[i].messages = null;
			BattleScreen.instance.enemyUnits[i].effects = null;
			BattleScreen.instance.enemyUnits[i].attackStats = null;
			BattleScreen.instance.enemyUnits[i].defendStats = null;
			BattleScreen.instance.enemyUnits[i].rangedStats = null;
			BattleScreen.instance.enemyUnits[i].skills = null;
			for (int s = 0; s < BattleScreen.instance.enemyUnits[i].actionNames.length; s++) {
				BattleScreen.instance.enemyUnits[i].actionNames[s] = null;
			}
			BattleScreen.instance.enemyUnits[i].actionNames = null;
			BattleScreen.instance.enemyUnits[i].retreatRanges = null;
			BattleScreen.instance.enemyUnits[i].targetScores = null;
			BattleScreen.instance.enemyUnits[i] = null;
		}

		for (int i = 0; i < BattleScreen.instance.mainMenu.items.length; i++)
			BattleScreen.instance.mainMenu.items[i] = null;

		BattleScreen.instance.mainMenu.items = null;

		BattleScreen.instance.mainMenu = null;

		for (int i = 0; i < BattleScreen.instance.unitMenu.items.length; i++)
			BattleScreen.instance.unitMenu.items[i] = null;

		BattleScreen.instance.unitMenu.items = null;

		BattleScreen.instance.unitMenu = null;

		BattleScreen.instance.detailPanel.items = null;

		BattleScreen.instance.detailPanel = null;

		BattleScreen.instance.imagePaths = null;

		// levelUpLines is static, so it is cleared for the class, not only for this instance.
		for (int i = 0; i < BattleScreen.levelUpLines.length; i++) {
			for (int j = 0; j < BattleScreen.levelUpLines[i].length; j++) {
				BattleScreen.levelUpLines[i][j] = null;
			}
		}
		BattleScreen.levelUpLines = null;

		BattleScreen.instance.mainMenuItems = null;
		BattleScreen.instance.unitMenuItems = null;
		BattleScreen.instance.enemyUnits = null;

		// Cleared last, since every earlier step reads through this reference.
		BattleScreen.instance = null;

		// Same level
		if (retry) {
			// Example: with level 3, retry and victory load level 4 as a new game with counters
			// zeroed. Retry without victory reloads level 3 and keeps the counters.
			if (victory)
				level++;
			// Loading
			loadLevel(level, victory);
		}
		// Main menu
		else {
			// reset menu
			menuScreen = new MainMenu();
			screen = menuScreen;
		}
	}

	/**
	 * Writes each hero's state into heroStates row i, so heroStates needs a row per player unit.
	 * Slot 5 holds 2 when blocked, 1 when the turn is done, else 0, and is always 0 when
	 * resetStatus is false.
	 */
	public static void saveHeroStates(boolean resetStatus) {
		// Each row needs at least 20 slots; slots 12, 13 and 16 to 18 are not written here.
		for (int i = 0; i < BattleScreen.instance.playerUnits.length; i++) {
			
			Unit hero = BattleScreen.instance.playerUnits[i];

			GameData.heroStates[i][0] = hero.tileX;
			GameData.heroStates[i][1] = hero.tileY;
			GameData.heroStates[i][2] = hero.experience;
			GameData.heroStates[i][3] = hero.level;
			GameData.heroStates[i][4] = hero.attack;
			GameData.heroStates[i][6] = hero.intelligence;
			GameData.heroStates[i][7] = hero.baseVitality;
			GameData.heroStates[i][8] = hero.baseEndurance;
			GameData.heroStates[i][9] = hero.baseRegen;
			GameData.heroStates[i][10] = hero.savedPoints;
			GameData.heroStates[i][11] = hero.selectedAction;
			// Stores damage taken rather than current HP, so maxHp 30 with hp 22 stores 8; slot 15
			// does the same for energy.
			GameData.heroStates[i][14] = hero.maxHp - hero.hp;
			GameData.heroStates[i][15] = hero.maxEnergy - hero.energy;
			GameData.heroStates[i][19] = hero.facing;
			// Actions
			if (resetStatus) {
				if (hero.blocked)
					GameData.heroStates[i][5] = 2;
				else if (hero.turnDone)
					GameData.heroStates[i][5] = 1;
				else
					GameData.heroStates[i][5] = 0;
			} else
				GameData.heroStates[i][5] = 0;
		}
	}
	
	/**
	 * Writes each enemy's state into enemyStates row i. Slots 9 and 10 are always written as 0 and
	 * 5.
	 */
	public static void saveEnemyStates() {
		// Rows need at least 15 slots.
		for (int i = 0; i < BattleScreen.instance.enemyUnits.length; i++) {
			
			Unit enemy = BattleScreen.instance.enemyUnits[i];
			
			GameData.enemyStates[i][0] = enemy.unitType;
			GameData.enemyStates[i][1] = enemy.aiMode;
			GameData.enemyStates[i][2] = enemy.phase;
			GameData.enemyStates[i][3] = enemy.tileX;
			GameData.enemyStates[i][4] = enemy.tileY;
			GameData.enemyStates[i][5] = enemy.facing;
			GameData.enemyStates[i][6] = enemy.baseVitality;
			GameData.enemyStates[i][7] = enemy.attack;
			GameData.enemyStates[i][8] = enemy.experience;
			GameData.enemyStates[i][9] = 0;
			GameData.enemyStates[i][10] = 5;
			// Missing HP, as for heroes: maxHp minus hp.
			GameData.enemyStates[i][11] = enemy.maxHp - enemy.hp;
			GameData.enemyStates[i][12] = enemy.maxEnergy - enemy.energy;
			// Taunting
			if (enemy.taunting) {
				// Slot 14 is written only for a taunting enemy, so a non-taunting one keeps
				// whatever slot 14 held before.
				GameData.enemyStates[i][13] = 1;
				GameData.enemyStates[i][14] = enemy.tauntTimer;
			} else
				GameData.enemyStates[i][13] = 0;
		}
	}

	/**
	 * Forwards the key to the current screen, which must be non-null once loading is false.
	 */
	public final void keyPressed(int keyCode) {
		if (loading)
			return;
		// Send the key event to the current screen
		screen.onKey(keyCode);
	}

	/**
	 * Only checks the loading flag; releases cause no action.
	 */
	public final void keyReleased(int keyCode) {
		if (loading)
			return;

	}
	
	// Load the dialog file
	private static String loadDialog(int level, int preIndex, int postIndex) {
		String dialog = "";
		try {
			InputStream in = eMIDlet.instance.getClass()
					.getResourceAsStream("/diags/" + level + ".txt");
			byte[] buffer = new byte[1];
			boolean finished = false;
			// Gets the current dialog index
			String bIndex = "";
			bIndex += preIndex;// Pre index
			bIndex += postIndex;// Post index
			// Go through the file
			String tempIndex = "";
			while (!finished) {
				in.read(buffer);
				// Check for index indicator
				if ((char) (buffer[0] & 0xFF) == '#') {
					// Read first index
					in.read(buffer);
					// Bytes are masked to 0 to 255 and cast straight to char, so each byte is one
					// character.
					char rawInt = (char) (buffer[0] & 0xFF);
					tempIndex = "";
					tempIndex += rawInt;
					// Read second index
					in.read(buffer);
					rawInt = (char) (buffer[0] & 0xFF);
					tempIndex += rawInt;
					// Compare with current counter values
					if (tempIndex.equals(bIndex)) {
						finished = true;
						// Read facegraphic index
						in.read(buffer);
						rawInt = (char) (buffer[0] & 0xFF);
						tempIndex = "";
						tempIndex += rawInt;
						BattleScreen.instance.dialogFace = Integer
								.parseInt(tempIndex);
					}
				}
			}
			finished = true;
			while (finished) {
				// Load current dialog line
				in.read(buffer);
				// Stop at next index
				char rawInt = (char) (buffer[0] & 0xFF);
				if (rawInt != '#') {
					dialog += rawInt;
				} else {
					// Quit when Dialog files over
					finished = false;
					in.close();
					return dialog;
				}
			}
		} catch (IOException e) {
		}
		// On an IOException the text gathered so far is returned.
		return dialog;
	}

	// Wrap long lines
	private static Vector wrapText(String longString) {
		Vector words = new Vector();
		String currentWord = "";
		for (int i = 0; i <= longString.length(); i++) {
			if ((i == longString.length())
					|| ((i < longString.length()) && (longString.charAt(i) == ' '))) {
				words.addElement(currentWord);
				currentWord = "";
			} else {
				currentWord += longString.charAt(i);
			}
		}
		Vector lines = new Vector();
		String currentLine = "";
		int lineIndex = 0;
		for (int i = 0; i < words.size(); i++) {
			// The +1 for a separating space is counted even for the first word on a line.
			if (((lineIndex < 9)
					&& (currentLine.length() + 1 + ((String) words.elementAt(i))
							.length() <= 14)) || 
							((lineIndex > 9)
							&& (currentLine.length() + 1 + ((String) words.elementAt(i))
							.length() <= 20))
							) {
				if (currentLine != "")
					currentLine += ' ';
				currentLine += (String) words.elementAt(i);
				// The last word flushes the line still being built.
				if ((i + 1) == words.size())
					lines.addElement(currentLine);
			} else {
				lines.addElement(currentLine);
				currentLine = "";
				lineIndex++;
				// Steps back so the word that did not fit is tried again on the fresh line.
				i = i - 1;
				// After the third short line (indexes 0 to 2) the index jumps to 10, and past 12
				// it returns to 0.
				if ((lineIndex > 2) && (lineIndex < 9)) {
					lineIndex = 10;
					continue;
				}
				if (lineIndex > 12) {
					lineIndex = 0;
					continue;
				}
			}
		}
		return lines;
	}

	// Run commands
	public static void runCommand(int level, int execute, int index) {
		// Get the correct array for this command
		int[] commands = GameData.eventScripts[level];
		// Current position
		int current = 0;
		// Check execute value
		if (execute == 1)
			current = index;
		else if ((execute == 2) || (execute == 0)) {
			// Resume from the given index
			if (execute == 2) {
				current = index;
				BattleScreen.instance.scripted = false;
			}
			// Conditional continue
			if ((commands[current] == 201))
			{
				// Operand 0 continues if paused, 1 if the enemy named by the next cell is dead, 2
				// on victory (also giving the player the phase) and 3 always. When the condition
				// fails, current stays on the 201 cell, and no branch below handles 201, so the
				// call has no effect.
				if (((commands[current + 1] == 0) && (GameData.paused))
						|| ((commands[current + 1] == 1) && (BattleScreen.instance.enemyUnits[commands[current + 2]].dead))
						|| ((commands[current + 1] == 2) && (BattleScreen.instance.victory))
						|| ((commands[current + 1] == 3)))
				{
					if ((commands[current + 1] == 2) && (BattleScreen.instance.victory))
						BattleScreen.instance.playerPhase = true;
					// Continue the game
					GameData.paused = false;
					// Moves two cells forward, and one more if the cell reached holds 1.
					current = current + 2;
					if (commands[current] == 1) {
						current++;
					}
				}
			}
		} else if (execute == 3)
			return;
		// Check ending command
		if (commands[current] == 303) {
			// Ending: heroes are saved with turn status 0, and resetLevel returns to the main
			// menu.
			saveHeroStates(false);
			// Loading
			loading = true;
			// Reset level
			resetLevel(false, true);
			return;
		}
		// Next level
		if (commands[current] == 302) {
			saveHeroStates(false);
			// Loading
			loading = true;
			// Next level: resetLevel advances level and loads it as a new game.
			resetLevel(true, true);
			return;
		}
		// Turn change
		if (commands[current] == 301) {
			// Counter mode 2 marks a turn change instead of an ordinary step.
			GameData.counters[0] = 2;
			GameData.counters[1] = current;
			GameData.counters[2] = current + 1;
			// Not scripted
			BattleScreen.instance.scripted = false;
			// Enemy phase
			BattleScreen.instance.playerPhase = false;
			
			BattleScreen.instance.timer = 0;
			BattleScreen.instance.turnChanging = true;
			return;
		}
		// Check commands
		if (commands[current] == 101) // Player Moves
		{
			// Move
			BattleScreen.instance.playerUnits[commands[current + 1]].moveTo(commands[current + 2],
					commands[current + 3]);
			// Scripted
			BattleScreen.instance.scripted = true;
			// Store index
			GameData.counters[0] = 1;
			// Operands are unit index, target x and target y, so the next command starts four
			// cells on.
			GameData.counters[1] = current;
			GameData.counters[2] = current + 4;
			return;

		} else if (commands[current] == 102) // Enemy Moves
		{
			// Move
			BattleScreen.instance.enemyUnits[commands[current + 1]].moveTo(commands[current + 2],
					commands[current + 3]);
			// Scripted
			BattleScreen.instance.scripted = true;
			// Store index
			GameData.counters[0] = 1;
			GameData.counters[1] = current;
			GameData.counters[2] = current + 4;
			return;
		} else if (commands[current] == 103) // Player Attacks
		{
			// Scripted
			BattleScreen.instance.scripted = true;
			// Start combat
			BattleScreen.instance.scriptWait = true;
			// Attacker index, defender index and a third value passed to startCombat; scriptWait
			// is set before combat starts.
			BattleScreen.instance.startCombat(
					BattleScreen.instance.playerUnits[commands[current + 1]],
					BattleScreen.instance.enemyUnits[commands[current + 2]],
					commands[current + 3]);
			// Store index
			GameData.counters[0] = 1;
			GameData.counters[1] = current;
			GameData.counters[2] = current + 4;
			return;
		} else if (commands[current] == 104) // Enemy Attacks
		{
			// Scripted
			BattleScreen.instance.scripted = true;
			BattleScreen.instance.scriptWait = true;
			// Start combat
			BattleScreen.instance.startCombat(
					BattleScreen.instance.enemyUnits[commands[current + 1]],
					BattleScreen.instance.playerUnits[commands[current + 2]],
					commands[current + 3]);
			// Store index
			GameData.counters[0] = 1;
			GameData.counters[1] = current;
			GameData.counters[2] = current + 4;
			return;
		} else if (commands[current] == 105) // Dialog Main
		{
			// Scripted
			BattleScreen.instance.scripted = true;
			// Load line
			BattleScreen.instance.dialogText = wrapText(loadDialog(level,
					commands[current + 1], commands[current + 2]));
			// The window is open
			BattleScreen.instance.dialogOpen = true;
			// Store index
			GameData.counters[0] = 1;
			GameData.counters[1] = current;
			// Two dialog indexes follow the opcode, so the next command is three cells on.
			GameData.counters[2] = current + 3;
			return;
		} else if ((commands[current] == 106) // Set facing P
				|| (commands[current] == 107)) // Set facing E
		{
			// Scripted
			BattleScreen.instance.scripted = true;
			(commands[current] == 106 ? BattleScreen.instance.playerUnits
					: BattleScreen.instance.enemyUnits)[commands[current + 1]].facing = commands[current + 2];
			// Store index
			GameData.counters[0] = 1;
			GameData.counters[1] = current;
			GameData.counters[2] = current + 3;
			return;
		} else if (commands[current] == 108) // Show panel
		{
			// Scripted
			BattleScreen.instance.scripted = true;
			// Panel index is first operand times 10 plus the second, for example 1 and 3 give 13,
			// which also indexes imagePaths.
			BattleScreen.instance.showDialog = false;
			// Get which image
			int panelIndex = (commands[current + 1] * 10)
					+ commands[current + 2];
			// Clear other panels
			for (int i = 0; i < BattleScreen.instance.dialogImages.length; i++) {
				if (BattleScreen.instance.dialogImages[i] != null)
					BattleScreen.instance.dialogImages[i] = null;
			}
			if (BattleScreen.instance.dialogImages[panelIndex] == null) {
				try {
					// Character images are dropped and collection requested before the panel image
					// is created.
					BattleScreen.instance.charImages[0] = null;
					if (BattleScreen.instance.level > 0
							&& BattleScreen.instance.charImages[1] != null)
						BattleScreen.instance.charImages[1] = null;
					if (BattleScreen.instance.level == 13)
						BattleScreen.instance.charImages[2] = null;
					if (BattleScreen.instance.level == 13)
						BattleScreen.instance.charImages[3] = null;
					System.gc();
					BattleScreen.instance.dialogImages[panelIndex] = Image
							.createImage(BattleScreen.instance.imagePaths[panelIndex]);
					System.gc();
					if (BattleScreen.instance.level == 13)
						BattleScreen.instance.continueImage = Image
								.createImage("/imagens/fim2.png");
					System.gc();
					BattleScreen.instance.unitsHidden = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Remembered so command 109 knows which panel to free.
			BattleScreen.instance.dialogIndex = panelIndex;
			// Store index
			GameData.counters[0] = 1;
			GameData.counters[1] = current;
			GameData.counters[2] = current + 3;
			return;
		} else if (commands[current] == 109) // Hide panel
		{
			// Clear the panel
			BattleScreen.instance.dialogImages[BattleScreen.instance.dialogIndex] = null;
			System.gc();
			if (BattleScreen.instance.level == 13) {
				BattleScreen.instance.continueImage = null;
				System.gc();
			}
			// Reload graphics
			try {
				System.gc();
				try {
					// Blocks the calling thread for half a second between collection requests
					// before the character images are reloaded.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.gc();
				BattleScreen.instance.charImages[0] = Image
						.createImage("/chars/paladin.png");
				if (BattleScreen.instance.level > 0
						&& BattleScreen.instance.charImages[1] == null)
					BattleScreen.instance.charImages[1] = Image
							.createImage("/chars/mage.png");
				if (BattleScreen.instance.level == 13) {
					BattleScreen.instance.charImages[2] = Image
							.createImage("/chars/knight.png");
					BattleScreen.instance.charImages[3] = Image
							.createImage("/chars/priest.png");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Not panel
			BattleScreen.instance.showDialog = false;
			// Store index
			GameData.counters[0] = 1;
			GameData.counters[1] = current;
			GameData.counters[2] = current + 1;
			return;
		} else if (commands[current] == 111) {
			// Bring back all enemies
			for (int i = 0; i < BattleScreen.instance.enemyUnits.length; i++) {
				// Revives and shows every enemy; takes no operands.
				BattleScreen.instance.enemyUnits[i].dead = false;
				BattleScreen.instance.enemyUnits[i].visible = true;
			}
			// Store index
			GameData.counters[0] = 1;
			GameData.counters[1] = current;
			GameData.counters[2] = current + 1;
			return;
		}
		// Characters enter
		else if (commands[current] == 110)
		{ // Frame delay
			// The first frame after the entrance reports zero elapsed time.
			instance.resetFrameTime = true;
			// Scripted
			BattleScreen.instance.scripted = true;
			for (int i = 0; i < BattleScreen.instance.playerUnits.length; i++) {
				// On level 5, player unit 3 is left in place.
				if (i == 3 && GameView.level == 5) {
					continue;
				}
				// Move to entrance
				BattleScreen.instance.playerUnits[i].tileX = -2;
				// Each unit i is placed off-map at (-2, i) and walks to (1, i + 1), for example
				// unit 0 from (-2, 0) to (1, 1).
				BattleScreen.instance.playerUnits[i].tileY = i;
				BattleScreen.instance.playerUnits[i].moveTo(1, i + 1);
			}
			// Store index
			GameData.counters[0] = 1;
			GameData.counters[1] = current;
			GameData.counters[2] = current + 1;
			return;
		}
	}
}
