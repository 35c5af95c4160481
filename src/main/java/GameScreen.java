/*
 * Runs both the menu screens and the scrolling level of the game. A byte state picks which menu,
 * text page or level (state 13) is active, and keyPressed, update and render all switch on it.
 * Choosing a level goes through setState(9), and its queued start makes update call loadMap, which
 * fills four 46 × 29 tile layers and fixed pools of 11 humans, predators, aliens and pickups from
 * marker tiles. Each game tick then runs the AI (resetActor, updateAi), the movement state machine
 * (updateActor) and the shot manager for every live unit, counts the remaining enemies and, 3000
 * ms after startTimer, moves on to a result page. render draws the map around playerX and playerY,
 * which it copies from the player, then the units, HUD and shots.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen {

	/**
	 * Canvas that owns this screen; it supplies the settings, campaign and level and the screen
	 * switching calls requestSwitch, setScreen and findScreen.
	 */
	public MainCanvas owner;
	/**
	 * Key under which the constructor registers this screen with owner.
	 */
	public int id;

	/**
	 * Shared generator for the AI's choice between attacking and dodging in updateAi.
	 */
	private static Random random = new Random();

	/**
	 * Scratch rectangle: findTarget fills it with a unit's bounds in screen coordinates and
	 * countEnemies with the player's bounds, so its contents hold only within one call.
	 */
	protected Rect camera;

	/**
	 * Second scratch rectangle: the screen area in findTarget, a captured human's bounds in
	 * countEnemies.
	 */
	protected Rect viewport;

	/**
	 * Counts the ticks of staged loading in state 13: enter sets it to 0, update raises it to 10,
	 * and play and level drawing start only once it is 10.
	 */
	protected int loadStep;

	/**
	 * Result waiting to be shown: 0 for none, and update turns 1 into state 12 and 2 into state 8.
	 * startTimer sets it only while it is 0, so the first result queued wins.
	 */
	public int pendingAction;

	/**
	 * Player time when the result was queued; update acts on the result once now is at least
	 * deadline + 3000.
	 */
	public long deadline;

	/**
	 * Enemies still left, recounted every game tick by countEnemies and drawn by drawHud.
	 */
	public int enemyCount;

	/**
	 * Set by the constructor to the last GameScreen built; render draws through it.
	 */
	public static GameScreen instance;

	/**
	 * Human animations, built in load steps 1 and 2 of update. In each Left/Right pair the Right
	 * sprite has the same image index and layer flag 8192.
	 */
	public AnimatedSprite humanIdleLeft;

	public AnimatedSprite humanIdleRight;

	public AnimatedSprite humanWalkLeft;

	public AnimatedSprite humanWalkRight;

	public AnimatedSprite humanJumpLeft;

	public AnimatedSprite humanJumpRight;

	public AnimatedSprite humanCrouchLeft;

	public AnimatedSprite humanCrouchRight;

	public AnimatedSprite humanClimb;

	public AnimatedSprite humanDieLeft;

	public AnimatedSprite humanDieRight;

	public AnimatedSprite humanCapturedLeft;

	public AnimatedSprite humanCapturedRight;

	/**
	 * Alien animations from load steps 3 and 4; alienClimbUp and alienClimbDown use layer flags
	 * 270 and 16654 in place of 8192.
	 */
	public AnimatedSprite alienIdleLeft;

	public AnimatedSprite alienIdleRight;

	public AnimatedSprite alienWalkLeft;

	public AnimatedSprite alienWalkRight;

	public AnimatedSprite alienFallLeft;

	public AnimatedSprite alienFallRight;

	public AnimatedSprite alienCrawlLeft;

	public AnimatedSprite alienCrawlRight;

	public AnimatedSprite alienClimbUp;

	public AnimatedSprite alienClimbDown;

	public AnimatedSprite alienAttackLeft;

	public AnimatedSprite alienAttackRight;

	public AnimatedSprite alienDieLeft;

	public AnimatedSprite alienDieRight;

	/**
	 * Predator animations from load steps 5 and 6.
	 */
	public AnimatedSprite predatorAttackLeft;

	public AnimatedSprite predatorAttackRight;

	public AnimatedSprite predatorFallLeft;

	public AnimatedSprite predatorFallRight;

	public AnimatedSprite predatorJumpLeft;

	public AnimatedSprite predatorJumpRight;

	public AnimatedSprite predatorIdleLeft;

	public AnimatedSprite predatorIdleRight;

	public AnimatedSprite predatorWalkLeft;

	public AnimatedSprite predatorWalkRight;

	public AnimatedSprite predatorDieLeft;

	public AnimatedSprite predatorDieRight;

	public AnimatedSprite predatorClimb;

	/**
	 * Pickup images taken from images in load step 7; drawMap uses this one for all three health
	 * kinds 30, 31 and 32.
	 */
	public Image healthPickup;

	/**
	 * Drawn for pickup kind 40.
	 */
	public Image gunPickup;

	/**
	 * Drawn for pickup kind 41.
	 */
	public Image riflePickup;

	/**
	 * Drawn for pickup kinds 42 and 43.
	 */
	public Image predatorWeaponPickup;

	/**
	 * HUD icons set in load step 8; drawHud shows the one that matches the player's kind.
	 */
	public Image humanIcon;

	public Image alienIcon;

	public Image predatorIcon;

	/**
	 * Map layer of 46 × 29 = 1334 bytes indexed x + y * 46. loadMap reads marker bytes into it and
	 * then keeps only the values 1, 2 and 3; tileAt uses it for kind-0 units.
	 */
	public byte[] tileData;

	/**
	 * Copy of tileData with 2 folded into 1, so it holds 0, 1 or 3; tileAt uses it for kind-1
	 * units.
	 */
	public byte[] tileTypes;

	/**
	 * Copy of tileTypes with 0 turned into 3, so it holds only 1 or 3; tileAt uses it for every
	 * other kind, so for them each open cell reads as tile 3.
	 */
	public byte[] tileCollision;

	/**
	 * Second 1334-byte block of a map record; each byte picks a 16 × 16 cell of the sheet in
	 * images[33], and 255 (masked with 0xff, since the byte reads as -1) draws nothing.
	 */
	public byte[] backgroundTiles;

	/**
	 * Human slots filled by loadMap, at most 11; humans[0] to humans[humanTotal - 1] are the ones
	 * updated and drawn.
	 */
	public int humanTotal;

	/**
	 * Moves to the next slot each game tick and wraps to 0 at humanTotal.
	 */
	public int humanCursor;

	/**
	 * Pool of 11 human units made by initActors and refilled by loadMap through reset.
	 */
	public Unit[] humans;

	/**
	 * Predator slots filled by loadMap, at most 11.
	 */
	public int predatorTotal;

	public int predatorCursor;

	/**
	 * Pool of 11 predator units, used like humans.
	 */
	public Unit[] predators;

	/**
	 * Alien slots filled by loadMap, at most 11.
	 */
	public int alienTotal;

	public int alienCursor;

	/**
	 * Pool of 11 alien units, used like humans.
	 */
	public Unit[] aliens;

	/**
	 * Pickup slots filled by loadMap, at most 11; drawMap and checkPickup scan only these.
	 */
	public int pickupTotal;

	/**
	 * Pool of 11 pickup cells made by initActors.
	 */
	public MapCell[] pickups;

	/**
	 * Unit that the keys drive; loadMap points it at one of the three player units below, at the
	 * first player marker it meets.
	 */
	public Unit player;

	/**
	 * Player units made by initActors; loadMap resets the chosen one and sets its weapon and
	 * health again from the marker.
	 */
	public Unit alienPlayer;

	public Unit predatorPlayer;

	public Unit humanPlayer;

	/**
	 * World pixel position that the view follows; render copies it from the player each frame, and
	 * the drawing and findTarget offsets read it.
	 */
	public int playerX;

	public int playerY;

	/**
	 * Last key the player pressed, or -1; keyPressed skips its reset of the input flags while the
	 * same key repeats.
	 */
	public int heldKey;

	/**
	 * Shot manager made by initActors; update advances it each game tick and render paints it
	 * after the HUD.
	 */
	public ShotManager effects;

	/**
	 * Images named by the string table in /dat, in file order; slot 23 is left null.
	 */
	public static Image[] images;

	/**
	 * The two short tables at the start of /dat, read in this order by loadResources.
	 */
	public static short[][] frameEdges;

	public static short[][] frameOffsets;

	/**
	 * Bold medium font: used for menu and text lines and for the width checks in splitText and
	 * stringWidth.
	 */
	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Bold small font, drawText fontType 2, used for the HUD count and the soft key labels.
	 */
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Menu rows for the current state; it holds 10, menuCount counts the filled ones, and
	 * resetMenuSelection empties it by setting that count to 0.
	 */
	private String[] menuItems;

	private int menuCount;

	/**
	 * Selected row; onKey wraps it within menuCount.
	 */
	private int menuSelected;

	/**
	 * Selected row remembered for each state 0 to 12, written when a menu is left and restored by
	 * setState.
	 */
	private int[] savedSelections;

	/**
	 * Soft key texts drawn in the bottom corners; render treats a label that is the same object as
	 * the empty literal as absent, so labels are cleared with that literal.
	 */
	private String rightLabel;

	private String leftLabel;

	/**
	 * Current screen state, read through getState.
	 */
	private byte state;

	/**
	 * True after enter has built the cursor and the menu, until exit.
	 */
	private boolean menuActive;

	/**
	 * Starts at 45; the credits page replaces it with the small font's height to space its lines.
	 */
	private int lineHeight;

	private Image arrowImage;

	private Image titleImage;

	private Image lockImage;

	/**
	 * Index of the first wrapped line shown; up to 7 lines are drawn from here.
	 */
	private int scrollOffset;

	/**
	 * Number of wrapped lines counted by the last render of a text page; it limits scrolling down.
	 */
	private int visibleCount;

	/**
	 * Passed to drawText as the anchor mode of text lines; this class only sets it to 0, so text
	 * lines are left-anchored.
	 */
	private int textOffset;

	/**
	 * Text of the current text page before wrapping.
	 */
	private String currentText;

	/**
	 * Lines from the last splitText call, shared by all instances; render pages through them and
	 * releaseMap clears them.
	 */
	static String[] wrappedLines;

	/**
	 * Animated selection marker drawn on both sides of the selected row; made by enter and ticked
	 * in update.
	 */
	private AnimatedSprite cursor;

	/**
	 * Once true, activate ignores choices and render shows the credits page in place of the menu.
	 */
	private boolean creditsShown = false;

	/**
	 * Set by a confirm key on the level text page (state 9); update then loads the map and starts
	 * play, and setState(9) clears it.
	 */
	private boolean startQueued;

	/**
	 * Time startCredits was called; render clears the owner's running flag 3000 ms later.
	 */
	private long creditsStart;

	/**
	 * Last level row chosen in each campaign, restored when state 5 is entered.
	 */
	private int humanSelection;

	private int predatorSelection;

	private int alienSelection;

	/**
	 * State to return to from the text pages 6, 7 and 10.
	 */
	private byte returnState;

	/**
	 * Loads the shared data in a fixed order: two short tables, then the image name table from
	 * /dat, then the images themselves, and then starts the music if sound is on. The reads must
	 * keep this order, because /dat is read as one sequential stream with no offsets.
	 */
	public final void loadResources() {
		InputStream resourceAsStream = GameScreen.class.getResourceAsStream("/dat");
		DataInputStream stream = new DataInputStream(resourceAsStream);
		String[] imageNames = null;
		try {
			frameEdges = readShortTable(stream);
			frameOffsets = readShortTable(stream);
			imageNames = readStringTable(stream);
			stream.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadImages(imageNames);
		try {
			// The music starts only when the saved sound setting is on and a player exists; any
			// failure is printed and play goes on without it.
			if (AVPMidlet.gameCanvas.settings.soundOn) {
				if (AVPMidlet.musicPlayer != null)
					AVPMidlet.musicPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Drops every reference held for the current map, wrapped text included, and zeroes the
	 * counters, so loadMap starts from empty pools. player becomes null, which loadMap needs in
	 * order to pick up the first player marker.
	 */
	final void releaseMap() {
		if (wrappedLines != null) {
			for (int i = 0; i < wrappedLines.length; i++)
				wrappedLines[i] = null;
			wrappedLines = null;
		}
		// Each loop tests its array for null, so this also works before the first initActors.
		for (short s = 0; s < 11; s++) {
			if (humans != null)
				humans[s] = null;
		}
		for (short s = 0; s < 11; s++) {
			if (predators != null)
				predators[s] = null;
		}
		for (short s = 0; s < 11; s++) {
			if (aliens != null)
				aliens[s] = null;
		}
		for (short s = 0; s < 11; s++) {
			if (pickups != null)
				pickups[s] = null;
		}
		aliens = null;
		predators = null;
		humans = null;
		pickups = null;
		effects = null;
		humanPlayer = null;
		alienPlayer = null;
		predatorPlayer = null;
		player = null;
		playerX = 0;
		playerY = 0;
		humanTotal = 0;
		alienTotal = 0;
		predatorTotal = 0;
		pickupTotal = 0;
		System.gc();
		Thread.yield();
	}

	/**
	 * Releases the player's input for one key during play (state 13); other states ignore
	 * releases.
	 */
	public final void keyReleased(int key) {
		if (getState() != 13)
			return;
		if (player != null) {
			if (key == 3)
				player.leftHeld = false;
			if (key == 2)
				player.rightHeld = false;
			if (key == 0)
				player.upHeld = false;
			if (key == 1)
				player.downHeld = false;
			if (key == 6)
				player.fireHeld = false;
			// Whatever key is released, facingLeft and moving are cleared and heldKey becomes -1,
			// so pressing that key again goes through keyPressed's full reset of the flags.
			player.facingLeft = false;
			player.moving = false;
			heldKey = -1;
		}
	}

	/**
	 * Builds fresh units: three player units with starting weapon and health (human 0 and 155,
	 * alien 6 and 140, predator 5 and 175) and pools of 11 humans, predators, aliens and pickups,
	 * all marked unused until loadMap fills them.
	 */
	public final void initActors() {
		humanPlayer = new Unit(this, 0);
		humanPlayer.weapon = 0;
		humanPlayer.health = 155;
		humanPlayer.maxHealth = humanPlayer.health;
		humanPlayer.aiControlled = false;
		alienPlayer = new Unit(this, 2);
		alienPlayer.weapon = 6;
		alienPlayer.health = 140;
		alienPlayer.maxHealth = alienPlayer.health;
		alienPlayer.aiControlled = false;
		predatorPlayer = new Unit(this, 1);
		predatorPlayer.weapon = 5;
		predatorPlayer.health = 175;
		predatorPlayer.maxHealth = predatorPlayer.health;
		predatorPlayer.aiControlled = false;
		effects = new ShotManager(this);
		pickups = new MapCell[11];
		humans = new Unit[11];
		predators = new Unit[11];
		aliens = new Unit[11];
		for (int i = 0; i < 11; i++) {
			// i % 46 and i / 46 give cells (0,0) to (10,0), but placed is cleared at once, so
			// drawMap and checkPickup skip the cell until set() places it.
			pickups[i] = new MapCell(this, i % 46, i / 46, 0);
			pickups[i].placed = false;
			humans[i] = new Unit(this, 0);
			humans[i].weapon = 0;
			humans[i].health = 45;
			humans[i].maxHealth = humans[i].health;
			humans[i].initialized = false;
			predators[i] = new Unit(this, 1);
			predators[i].weapon = 5;
			predators[i].health = 45;
			predators[i].maxHealth = predators[i].health;
			predators[i].initialized = false;
			aliens[i] = new Unit(this, 2);
			aliens[i].weapon = 6;
			aliens[i].health = 40;
			// This uses alienTotal rather than i as the index. With a total of 0 every slot
			// copies slot 0's health of 40.
			aliens[i].maxHealth = aliens[alienTotal].health;
			aliens[i].initialized = false;
		}
	}

	/**
	 * Reads one map from the file that matches campaign and scans its tiles to place the player,
	 * the actors and the pickups. It always returns true, even when the read fails.
	 */
	final boolean loadMap(int campaign, int level) {
		// Order matters: releaseMap nulls player and the pools, and initActors builds them again
		// before the scan below writes into them.
		releaseMap();
		initActors();
		String path;
		// Campaign 1012 reads the human file and 1013 the predator file; any other value, 1014
		// included, reads the alien file.
		switch (campaign) {
		case 1012:
			path = "/humanMaps.dat";
			break;

		case 1013:
			path = "/predatorMaps.dat";
			break;

		default:
			path = "/alienMaps.dat";
			break;
		}
		try {
			DataInputStream stream = new DataInputStream(GameScreen.class.getResourceAsStream(path));
			// Each level record is two 46 × 29 byte layers, 2668 bytes, so level 3 starts at byte
			// 5336; levels count from 1.
			stream.skip((level - 1) * 46 * 29 * 2);
			// readFully reads on until every byte is in, so a short read leaves no stale bytes from
			// the previous map in the buffer.
			stream.readFully(tileData, 0, 1334);
			// The second layer is the background that drawMap paints; the first holds collision
			// tiles mixed with marker bytes.
			stream.readFully(backgroundTiles, 0, 1334);
			stream.close();
		} catch (Exception e) {
			System.out.println("Error while loading map " + path);
			e.printStackTrace();
		}
		// Every slot is marked unused and the counters restart at 0, so the scan fills each pool
		// from index 0.
		for (int t = 0; t < 11; t++) {
			humans[t].initialized = false;
			predators[t].initialized = false;
			aliens[t].initialized = false;
			pickups[t].placed = false;
		}
		humanTotal = 0;
		predatorTotal = 0;
		alienTotal = 0;
		pickupTotal = 0;
		// Scan in row-major order: cell t is column t % 46 and row t / 46.
		for (int t = 0; t < 1334; t++) {
			byte tile = tileData[t];
			// Only the first player marker counts, since player stays set after it. Example: t =
			// 50 is column 4, row 1, so the player stands at centerX 16 * 5 - 8 = 72, the middle
			// of the cell, and centerY 16 * 2 = 32, the bottom edge of that row.
			if (player == null) {
				if (tile == 10) {
					player = humanPlayer;
					player.reset();
					player.weapon = 0;
					player.health = 155;
					player.maxHealth = player.health;
					player.aiControlled = false;
					player.centerX = 16 * (t % 46 + 1) - 8;
					player.centerY = 16 * (t / 46 + 1);
				}
				if (tile == 11) {
					player = predatorPlayer;
					player.reset();
					player.weapon = 5;
					player.health = 175;
					player.maxHealth = player.health;
					player.aiControlled = false;
					player.centerX = 16 * (t % 46 + 1) - 8;
					player.centerY = 16 * (t / 46 + 1);
				}
				// Tiles 12, 13 and 14 all choose the alien player and differ only in weapon and
				// health: 6 and 140, 7 and 165, 8 and 185.
				if (tile == 12 || tile == 13 || tile == 14) {
					player = alienPlayer;
					player.reset();
					player.weapon = 6;
					player.health = 140;
					if (tile == 13) {
						player.weapon = 7;
						player.health = 165;
					}
					if (tile == 14) {
						player.weapon = 8;
						player.health = 185;
					}
					player.maxHealth = player.health;
					player.aiControlled = false;
					player.centerX = 16 * (t % 46 + 1) - 8;
					player.centerY = 16 * (t / 46 + 1);
				}
			}
			// Each kind takes at most the 11 slots of its pool; further markers are dropped.
			if ((tile == 15 || tile == 16 || tile == 17 || tile == 18) && humanTotal < 11) {
				// Human markers: 15 is plain, 16 gives weapon 1 with 11 hits, 17 weapon 2 with 4
				// hits, and 18 starts the human in state 8; maxHealth copies health after these
				// changes.
				humans[humanTotal].reset();
				humans[humanTotal].weapon = 0;
				humans[humanTotal].health = 45;
				if (tile == 16) {
					humans[humanTotal].weapon = 1;
					humans[humanTotal].hitsLeft = 11;
				}
				if (tile == 17) {
					humans[humanTotal].weapon = 2;
					humans[humanTotal].hitsLeft = 4;
				}
				humans[humanTotal].centerX = 16 * (t % 46 + 1) - 8;
				humans[humanTotal].centerY = 16 * (t / 46 + 1);
				Unit.setTargetX(humans[humanTotal], humans[humanTotal].centerX, humans[humanTotal].centerY);
				humans[humanTotal].maxHealth = humans[humanTotal].health;
				if (tile == 18)
					humans[humanTotal].state = 8;
				humanTotal++;
			}
			// Predator markers: 19 keeps weapon 5, 21 gives weapon 3 with 4 hits and 20 weapon 4;
			// all start at health 45.
			if ((tile == 19 || tile == 21 || tile == 20) && predatorTotal < 11) {
				predators[predatorTotal].reset();
				predators[predatorTotal].weapon = 5;
				predators[predatorTotal].health = 45;
				if (tile == 21) {
					predators[predatorTotal].weapon = 3;
					predators[predatorTotal].hitsLeft = 4;
				}
				if (tile == 20)
					predators[predatorTotal].weapon = 4;
				predators[predatorTotal].centerX = 16 * (t % 46 + 1) - 8;
				predators[predatorTotal].centerY = 16 * (t / 46 + 1);
				Unit.setTargetX(predators[predatorTotal], predators[predatorTotal].centerX, predators[predatorTotal].centerY);
				predators[predatorTotal].maxHealth = predators[predatorTotal].health;
				predatorTotal++;
			}
			// Alien markers 22, 23 and 24 give weapons 6, 7 and 8, each with health 40.
			if ((tile == 22 || tile == 23 || tile == 24) && alienTotal < 11) {
				aliens[alienTotal].reset();
				aliens[alienTotal].weapon = 6;
				aliens[alienTotal].health = 40;
				if (tile == 23) {
					aliens[alienTotal].weapon = 7;
					aliens[alienTotal].health = 40;
				}
				if (tile == 24) {
					aliens[alienTotal].weapon = 8;
					aliens[alienTotal].health = 40;
				}
				aliens[alienTotal].centerX = 16 * (t % 46 + 1) - 8;
				aliens[alienTotal].centerY = 16 * (t / 46 + 1);
				Unit.setTargetX(aliens[alienTotal], aliens[alienTotal].centerX, aliens[alienTotal].centerY);
				aliens[alienTotal].maxHealth = aliens[alienTotal].health;
				alienTotal++;
			}
			// Pickup markers become MapCell pickups and are drawn and collected separately from
			// the tiles.
			if ((tile == 30 || tile == 31 || tile == 32 || tile == 41 || tile == 42 || tile == 43 || tile == 40)
					&& pickupTotal < 11) {
				pickups[pickupTotal].set(t % 46, t / 46, tile);
				pickupTotal++;
			}
			// Once its marker has been read, the cell is emptied; only 1, 2 and 3 stay as tiles,
			// so marker cells become open space.
			if (tile != 1 && tile != 3 && tile != 2)
				tileData[t] = 0;
		}
		// tileTypes: values above 3 become 0 and 2 becomes 1, which leaves 0, 1 or 3.
		for (int t = 0; t < 1334; t++) {
			byte tile;
			if ((tile = tileData[t]) > 3)
				tile = 0;
			if (tile == 2)
				tile = 1;
			tileTypes[t] = tile;
		}
		// tileCollision: open cells (0) become 3, which leaves 1 or 3.
		for (int t = 0; t < 1334; t++) {
			byte tile;
			if ((tile = tileTypes[t]) == 0)
				tile = 3;
			tileCollision[t] = tile;
		}
		// The result queue is cleared so that a result from the previous map does not carry over.
		humanCursor = 0;
		predatorCursor = 0;
		alienCursor = 0;
		pendingAction = 0;
		deadline = 0L;
		return true;
	}

	// Tile of the layer that matches the unit's kind; cells outside the map count as solid.
	final byte tileAt(Unit unit, int x, int y) {
		if (unit == null)
			return 1;
		if (x < 0)
			return 1;
		if (y < 0)
			return 1;
		if (x >= 46)
			return 1;
		if (y >= 29)
			return 1;
		// Kind 0 sees values 0 to 3, kind 1 sees 2 merged into 1, and any other kind sees open
		// cells as 3.
		if (unit.kind == 0)
			return tileData[x + y * 46];
		if (unit.kind == 1)
			return tileTypes[x + y * 46];
		return tileCollision[x + y * 46];
	}

	/**
	 * Pixel to cell by shifting out 4 bits: x 37 is column 2. Negative pixels shift to negative
	 * cells, which tileAt treats as solid.
	 */
	final byte tileAtPixel(Unit unit, int x, int y) {
		return tileAt(unit, x >> 4, y >> 4);
	}

	/**
	 * Returns true only for a cell inside the map whose tileData is 0 or 3; cells outside the map
	 * and cells holding 1 or 2 give false, the reverse of tileAt's rule for cells outside.
	 */
	final boolean isBlocked(int x, int y) {
		int cx = x >> 4;
		int cy = y >> 4;
		if (cx < 0)
			return false;
		if (cy < 0)
			return false;
		if (cx >= 46)
			return false;
		if (cy >= 29)
			return false;
		int tile;
		if ((tile = tileData[cx + cy * 46] & 0xff) != 0 && tile != 3)
			return false;
		return true;
	}

	/**
	 * Lets the player take the first armed pickup in the pixel's cell; other units never take
	 * pickups. Health kinds 30, 31 and 32 add 25, 50 and 75 only while health is below maxHealth,
	 * so at full health they stay armed; the weapon kinds taken depend on the player's kind. The
	 * return value is false in every path.
	 */
	final boolean checkPickup(Unit unit, int x, int y) {
		if (unit != player)
			return false;
		int cellX = x >> 4;
		int cellY = y >> 4;
		int t = 0;
		while (t < pickupTotal) {
			MapCell cell;
			if ((cell = pickups[t]) == null || !cell.placed || cell.cellX != cellX || cell.cellY != cellY
					|| !cell.armed) {
				t++;
				continue;
			}
			switch (unit.kind) {
			case 0:
				if (unit.health < unit.maxHealth) {
					if (cell.kind == 30) {
						unit.health += 25;
						cell.armed = false;
					}
					if (cell.kind == 31) {
						unit.health += 50;
						cell.armed = false;
					}
					if (cell.kind == 32) {
						unit.health += 75;
						cell.armed = false;
					}
				}
				// Kind 0 takes kind 40 (weapon 1, 11 hits) and 41 (weapon 2, 4 hits) at any
				// health.
				if (cell.kind == 40) {
					unit.weapon = 1;
					unit.hitsLeft = 11;
					cell.armed = false;
				}
				if (cell.kind == 41) {
					unit.weapon = 2;
					unit.hitsLeft = 4;
					cell.armed = false;
				}
				break;

			case 1:
				if (unit.health < unit.maxHealth) {
					if (cell.kind == 30) {
						unit.health += 25;
						cell.armed = false;
					}
					if (cell.kind == 31) {
						unit.health += 50;
						cell.armed = false;
					}
					if (cell.kind == 32) {
						unit.health += 75;
						cell.armed = false;
					}
				}
				// Kind 1 takes 42 (weapon 3, 4 hits) and 43 (weapon 4); kind 2 takes only health.
				if (cell.kind == 42) {
					unit.weapon = 3;
					unit.hitsLeft = 4;
					cell.armed = false;
				}
				if (cell.kind == 43) {
					unit.weapon = 4;
					cell.armed = false;
				}
				break;

			case 2:
				if (unit.health < unit.maxHealth) {
					if (cell.kind == 30) {
						unit.health += 25;
						cell.armed = false;
					}
					if (cell.kind == 31) {
						unit.health += 50;
						cell.armed = false;
					}
					if (cell.kind == 32) {
						unit.health += 75;
						cell.armed = false;
					}
				}
				break;
			}
			// Clamp after adding: health 140 of 155 plus kind 31 gives 190, cut back to 155.
			if (unit.health > unit.maxHealth)
				unit.health = unit.maxHealth;
			// The scan stops at the first matching pickup even when nothing was taken from it.
			break;
		}
		return false;
	}

	// Movement and collision state machine for one unit.
	final void updateActor(Unit unit, long now) {
		if (unit == null)
			return;
		// elapsed records this tick's time; startTimer and countEnemies read the player's value.
		unit.elapsed = now;
		// Horizontal speed: this tick's step input is added, the sum is damped to 55 % and clamped
		// to ±16. Example: velocityX 10 plus stepSpeed 6 is 16, damped to 16 * 55 / 100 = 8.
		unit.velocityX += unit.stepSpeed;
		unit.stepSpeed = 0;
		unit.velocityX = unit.velocityX * 55 / 100;
		if (unit.velocityX > 16)
			unit.velocityX = 16;
		if (unit.velocityX < -16)
			unit.velocityX = -16;
		// Kept so that a unit in the air that hits a wall can be put back.
		int oldX = unit.centerX;
		unit.centerX += unit.velocityX;
		// Pickups are taken in the cell of the unit's body, 5 pixels above its feet, after the
		// horizontal move.
		checkPickup(unit, unit.centerX, unit.centerY - 5);
		int counter = 0;
		// Seven probes, named as they stand: below is the cell the body is in (5 px above
		// centerY), here is the cell under the feet, above is one cell higher, and the left and
		// right probes are the neighbour cells 16 px to the side at body and head height. Example:
		// centerY 32 gives here = row 2, below = row 1 and above = row 0.
		byte below = tileAtPixel(unit, unit.centerX, unit.centerY - 5);
		byte leftBelow = tileAtPixel(unit, unit.centerX - 16, unit.centerY - 4);
		byte rightBelow = tileAtPixel(unit, unit.centerX + 16, unit.centerY - 4);
		byte above = tileAtPixel(unit, unit.centerX, unit.centerY - 25);
		byte here = tileAtPixel(unit, unit.centerX, unit.centerY);
		byte leftAbove = tileAtPixel(unit, unit.centerX - 16, unit.centerY - 25);
		byte rightAbove = tileAtPixel(unit, unit.centerX + 16, unit.centerY - 25);
		// blocking is worked out again every tick; updateAi reads the value from the last tick,
		// because update calls resetActor before this method.
		unit.blocking = false;
		// unit.state picks the branch, named here by the animation it sets: 0 idle, 1 walk, 2 and
		// 3 action, 4 fall, 5 jump, 6 climb on tile 3, 7 crouch, 8 captured, 9 die.
		switch (unit.state) {
		case 0:
			// Idle: inputs are checked in a fixed order (fire, then up, down, sideways and jumps),
			// and the first one that changes the state returns, so fire wins over movement.
			if (unit.fireHeld) {
				Unit.setIdle(unit);
				unit.state = 2;
				return;
			}
			if (unit.upHeld) {
				unit.climbingUp = true;
				// Up with an open or solid cell overhead starts a jump; only when the overhead
				// cell is some other value, such as 3, and the body cell is 3 does the unit grab
				// on and climb.
				if (above == 0 || above == 2 || above == 1) {
					unit.state = 5;
					unit.jumpStartY = unit.centerY;
					Unit.setJump(unit);
					return;
				} else if (below == 3) {
					// Snap onto the column: centerX 37 has 37 % 16 = 5, and subtracting 5 - 8
					// gives 40, the cell's middle; centerY 50 becomes 50 - (2 - 1) = 49, one pixel
					// into its cell.
					unit.centerX -= unit.centerX % 16 - 8;
					unit.centerY -= unit.centerY % 16 - 1;
					unit.state = 6;
					return;
				}
			}
			if (unit.downHeld) {
				unit.climbingUp = false;
				// Crouching needs canCrouch and solid ground (1 or 2) underfoot; tile 3 underfoot
				// lets the unit climb down instead.
				if (unit.canCrouch && (here == 1 || here == 2)) {
					Unit.setCrouch(unit);
					unit.state = 7;
					return;
				} else if (here == 3) {
					unit.centerX -= unit.centerX % 16 - 8;
					unit.centerY -= unit.centerY % 16 - 1;
					unit.state = 6;
					return;
				}
			}
			// Units with climbsAnywhere grab on without input whenever both the body cell and the
			// cell underfoot are 3; in tileCollision, where open cells read as 3, that holds at
			// any open spot for a kind-2 unit.
			if (unit.climbsAnywhere && below == 3 && here == 3) {
				unit.centerX -= unit.centerX % 16 - 8;
				unit.centerY -= unit.centerY % 16 - 1;
				unit.state = 6;
				Unit.setClimbSideways(unit);
				return;
			}
			if (unit.leftHeld) {
				unit.reversed = true;
				// Walking starts if the neighbour body cell is open or 3, or if the head cell
				// beside it is not solid, so a one-cell step still starts a walk and state 1 then
				// jumps it.
				if (leftBelow == 0 || leftBelow == 3 || leftAbove != 1 && leftAbove != 2) {
					unit.state = 1;
					Unit.setWalk(unit);
					return;
				}
				// Otherwise the unit stays put and sets blocking, which ends an AI dodge or turns
				// a patrol.
				unit.blocking = true;
			}
			if (unit.rightHeld) {
				unit.reversed = false;
				if (rightBelow == 0 || rightBelow == 3 || rightAbove != 1 && rightAbove != 2) {
					unit.state = 1;
					Unit.setWalk(unit);
					return;
				}
				unit.blocking = true;
			}
			// moving jumps to the left unless the left body cell is 1, and hasTarget jumps to the
			// right in the same way; both need canJump.
			if (unit.moving && unit.canJump) {
				unit.reversed = true;
				if (leftBelow != 1) {
					unit.state = 5;
					unit.jumpStartY = unit.centerY;
					Unit.setJump(unit);
					return;
				}
				return;
			}
			if (unit.hasTarget && unit.canJump) {
				unit.reversed = false;
				if (rightBelow != 1) {
					unit.state = 5;
					unit.jumpStartY = unit.centerY;
					Unit.setJump(unit);
					return;
				}
				return;
			}
			// Nothing underfoot: start falling from this height.
			if (here == 0) {
				unit.climbingUp = false;
				unit.state = 4;
				unit.jumpStartY = unit.centerY;
				Unit.setFall(unit);
				return;
			}
			Unit.setIdle(unit);
			return;

		case 1:
			// Walk: falling comes first, then grabbing a tile-3 column, then turning with the held
			// key.
			if (here == 0) {
				unit.climbingUp = false;
				unit.state = 4;
				unit.jumpStartY = unit.centerY;
				Unit.setFall(unit);
				unit.falling = true;
				return;
			}
			if (unit.climbsAnywhere && below == 3 && here == 3) {
				unit.centerX -= unit.centerX % 16 - 8;
				unit.centerY -= unit.centerY % 16 - 1;
				unit.state = 6;
				Unit.setClimbSideways(unit);
				return;
			}
			if (unit.leftHeld && (leftBelow == 0 || leftBelow == 3)) {
				unit.reversed = true;
				Unit.setWalk(unit);
			}
			if (unit.rightHeld && (rightBelow == 0 || rightBelow == 3)) {
				unit.reversed = false;
				Unit.setWalk(unit);
			}
			// Walking into a wall: units other than kind 2 jump it when the head cell beside it is
			// free; kind 2 units, and any unit facing a full wall, stop.
			if (unit.reversed && (leftBelow == 1 || leftBelow == 2)) {
				if (unit.kind != 2 && leftAbove != 1 && leftAbove != 2) {
					unit.hasTarget = true;
					unit.state = 5;
					unit.jumpStartY = unit.centerY;
					Unit.setJump(unit);
					return;
				}
				unit.velocityX = 0;
				unit.stepSpeed = 0;
				unit.blocking = true;
			}
			if (!unit.reversed && (rightBelow == 1 || rightBelow == 2)) {
				if (unit.kind != 2 && rightAbove != 1 && rightAbove != 2) {
					unit.hasTarget = true;
					unit.state = 5;
					unit.jumpStartY = unit.centerY;
					Unit.setJump(unit);
					return;
				}
				unit.velocityX = 0;
				unit.stepSpeed = 0;
				unit.blocking = true;
			}
			// The walk goes on only while a direction is held and nothing blocks; otherwise the
			// next tick starts from idle.
			if (!unit.blocking && (unit.leftHeld || unit.rightHeld))
				return;
			unit.state = 0;
			return;

		// Falling has no branch of its own; it shares the landing code after the switch with a
		// jump that has run out.
		case 4:
			break;

		case 2:
		case 3:
			// Releasing fire during an attack ends the action, and any other input also returns
			// the unit to idle.
			Unit.updateAction(unit);
			if (unit.attacking && !unit.fireHeld)
				unit.state = 0;
			if (!unit.leftHeld && !unit.rightHeld && !unit.downHeld && !unit.upHeld && !unit.facingLeft
					&& !unit.moving)
				return;
			unit.state = 0;
			return;

		case 5:
			// Jump: jumpSpeed is added once, the speed is damped to 80 % and a quarter of it is
			// risen each tick. Example: jumpSpeed 40 gives 32 and a rise of 8 px, then 25 (6 px),
			// 20 (5 px) and so on down to 0, when the unit starts falling on that same tick.
			unit.velocityY += unit.jumpSpeed;
			unit.jumpSpeed = 0;
			unit.velocityY = unit.velocityY * 80 / 100;
			unit.centerY -= unit.velocityY >> 2;
			if (unit.velocityY <= 0) {
				unit.velocityY = 0;
				unit.state = 4;
				break;
			}
			// A wall hit in mid-jump undoes this tick's horizontal move but not the rise.
			if (unit.reversed && (leftBelow == 1 || leftBelow == 2)) {
				unit.velocityX = 0;
				unit.stepSpeed = 0;
				unit.blocking = true;
				unit.centerX = oldX;
				return;
			}
			if (!unit.reversed && (rightBelow == 1 || rightBelow == 2)) {
				unit.velocityX = 0;
				unit.stepSpeed = 0;
				unit.blocking = true;
				unit.centerX = oldX;
				return;
			}
			Unit.updateAirSpeed(unit);
			return;

		// Climbing or hanging on tile 3. Units climbing up exit at the top and the others exit on
		// tile 1.
		case 6:
			if (unit.climbingUp) {
				if (below == 0 && here == 3) {
					unit.centerX -= unit.centerX % 16 - 8;
					// Here centerY % 16 is removed entirely, so the feet land on a cell boundary:
					// 50 becomes 48.
					unit.centerY -= unit.centerY % 16;
					unit.velocityY = 0;
					unit.state = 0;
					Unit.setIdle(unit);
					unit.upHeld = false;
					return;
				}
			} else if (here == 1) {
				unit.centerX -= unit.centerX % 16 - 8;
				unit.centerY -= unit.centerY % 16;
				unit.velocityY = 0;
				unit.state = 0;
				Unit.setIdle(unit);
				unit.downHeld = false;
				return;
			}
			// The unit stays on while the cell underfoot is not empty and either no sideways key
			// is held or the body cell is not empty; otherwise it drops into the fall at the end
			// of this branch.
			if (here != 0 && (!unit.leftHeld && !unit.rightHeld || below != 0)) {
				Unit.stepMove(unit);
				if (unit.upHeld) {
					unit.centerX -= unit.centerX % 16 - 8;
					unit.climbingUp = true;
					Unit.setClimb(unit);
					Unit.attachTracker(unit);
				}
				if (unit.downHeld) {
					unit.centerX -= unit.centerX % 16 - 8;
					unit.climbingUp = false;
					Unit.setClimb(unit);
					Unit.attachTracker(unit);
				}
				// A solid cell overhead stops upward motion and sets blocking.
				if (unit.climbingUp && above == 1) {
					unit.velocityY = 0;
					unit.jumpSpeed = 0;
					unit.blocking = true;
				}
				// Vertical motion on the column: jumpSpeed is added, damped to 55 % each tick and
				// applied in full, without the quarter used for jumps.
				unit.velocityY += unit.jumpSpeed;
				unit.jumpSpeed = 0;
				unit.velocityY = unit.velocityY * 55 / 100;
				unit.centerY += unit.velocityY;
				// Fire lets go of the column.
				if (unit.fireHeld) {
					unit.climbingUp = false;
					unit.state = 4;
					unit.jumpStartY = unit.centerY;
					Unit.setFall(unit);
					unit.falling = true;
					return;
				}
				// Sideways keys snap the feet to the cell's top edge and switch to the sideways
				// climb.
				if (unit.rightHeld) {
					unit.centerY -= unit.centerY % 16;
					unit.reversed = false;
					Unit.setClimbSideways(unit);
					Unit.attachTracker(unit);
				}
				if (unit.leftHeld) {
					unit.centerY -= unit.centerY % 16;
					unit.reversed = true;
					Unit.setClimbSideways(unit);
					Unit.attachTracker(unit);
				}
				if (unit.reversed && (leftBelow == 1 || leftBelow == 2)) {
					unit.velocityX = 0;
					unit.stepSpeed = 0;
					unit.blocking = true;
					return;
				}
				if (!unit.reversed && (rightBelow == 1 || rightBelow == 2)) {
					unit.velocityX = 0;
					unit.stepSpeed = 0;
					unit.blocking = true;
					return;
				}
				return;
			}
			unit.climbingUp = false;
			unit.state = 4;
			unit.jumpStartY = unit.centerY;
			Unit.setFall(unit);
			unit.falling = true;
			return;

		// Crouch: the unit falls when nothing is underfoot, and crawls only into neighbour cells
		// that are 0, 2 or 3, so a 1 beside it blocks.
		case 7:
			if (here == 0) {
				unit.climbingUp = false;
				unit.state = 4;
				unit.jumpStartY = unit.centerY;
				Unit.setFall(unit);
				unit.falling = true;
				return;
			}
			Unit.stepMove(unit);
			if (unit.leftHeld) {
				if (leftBelow == 0 || leftBelow == 2 || leftBelow == 3) {
					unit.reversed = true;
					Unit.setCrouch(unit);
					Unit.attachTracker(unit);
					return;
				}
				unit.blocking = true;
			}
			if (unit.rightHeld) {
				if (rightBelow == 0 || rightBelow == 2 || rightBelow == 3) {
					unit.reversed = false;
					Unit.setCrouch(unit);
					Unit.attachTracker(unit);
					return;
				}
				unit.blocking = true;
			}
			// Up stands the unit again only if the cell overhead is open or 3.
			if (unit.upHeld && (above == 0 || above == 3)) {
				unit.climbingUp = true;
				unit.state = 0;
				Unit.setIdle(unit);
				unit.upHeld = false;
				return;
			}
			if (unit.downHeld && here == 3) {
				unit.centerX -= unit.centerX % 16 - 8;
				unit.centerY -= unit.centerY % 16 - 1;
				unit.climbingUp = false;
				unit.state = 6;
				return;
			}
			return;

		case 8:
			// Captured units fall under gravity (1 more per tick, at most 12 px) through open and
			// tile-3 cells, and are pinned one pixel into solid ground otherwise.
			if (here != 0 && here != 3) {
				unit.centerY -= unit.centerY % 16 - 1;
				unit.velocityY = 0;
			} else {
				unit.climbingUp = false;
				unit.velocityY++;
				if (unit.velocityY > 12)
					unit.velocityY = 12;
				unit.centerY += unit.velocityY;
			}
			Unit.setCaptured(unit);
			return;

		// Same fall and pinning as state 8, with the death animation.
		case 9:
			if (here != 0 && here != 3) {
				unit.centerY -= unit.centerY % 16 - 1;
				unit.velocityY = 0;
			} else {
				unit.climbingUp = false;
				unit.velocityY++;
				if (unit.velocityY > 12)
					unit.velocityY = 12;
				unit.centerY += unit.velocityY;
			}
			Unit.setDie(unit);
			return;

		default:
			return;
		}
		// Falling: keep dropping until solid ground is reached, then land.
		if (here != 1 && (below == 3 || here != 3)) {
			// The unit lands on tile 1, or on tile 3 whose body cell is not 3, the top of a
			// column; inside a column (3 over 3) it keeps falling. Speed grows by 1 per tick up to
			// 12 px.
			unit.velocityY++;
			if (unit.velocityY > 12)
				unit.velocityY = 12;
			unit.centerY += unit.velocityY;
			if (unit.reversed && (leftBelow == 1 || leftBelow == 2)) {
				unit.velocityX = 0;
				unit.stepSpeed = 0;
				unit.blocking = true;
				unit.centerX = oldX;
				return;
			}
			if (!unit.reversed && (rightBelow == 1 || rightBelow == 2)) {
				unit.velocityX = 0;
				unit.stepSpeed = 0;
				unit.blocking = true;
				unit.centerX = oldX;
				return;
			}
			Unit.updateAirSpeed(unit);
			return;
		}
		// Landing: snap one pixel into the ground cell, record the spot in startX and startY, and
		// clear the jump and fall flags.
		unit.centerY -= unit.centerY % 16 - 1;
		unit.velocityY = 0;
		unit.startX = unit.centerX;
		unit.startY = unit.centerY;
		unit.falling = false;
		unit.hasTarget = false;
		unit.state = 0;
		Unit.setIdle(unit);
		Unit.detachTracker(unit);
	}

	/**
	 * Draws the 13 × 14 cells around playerX and playerY - 32, then the armed pickups near them.
	 * tileX is 6 columns left of the player's column; offsetX adds the player's pixel within its
	 * cell to (192 - 176) / 2 = 8, and offsetY does the same for y plus (224 - 204) / 2 - 2 = 8.
	 * Example: playerX 100 is column 6, so tileX is 0 and offsetX 4 + 8 = 12.
	 */
	final void drawMap(Graphics graphics) {
		int tileX = (playerX >> 4) - 6;
		int tileY = (playerY - 32 >> 4) - 7;
		int tileEndX = tileX + 12 + 1;
		int tileEndY = tileY + 14;
		int originY = playerY - 32;
		int offsetX = (playerX & 0xf) + (192 - getScreenWidth() >> 1);
		int offsetY = (originY & 0xf) + (224 - getScreenHeight() >> 1) - 2;
		int row = tileY;
		int screenY = 0;
		while (row < tileEndY) {
			if (row >= 0 && row < 29) {
				int rowBase = row * 46;
				int col = tileX;
				int screenX = 0;
				while (col < tileEndX) {
					// Each cell is clipped to 16 × 16 and the sheet is shifted so the chosen cell
					// shows: tile 25 is sheet column 25 % 11 = 3, row 25 / 11 = 2.
					graphics.setClip(screenX - offsetX, screenY - offsetY, 16, 16);
					if (col >= 0 && col < 46) {
						int tile;
						if ((tile = backgroundTiles[col + rowBase] & 0xff) != 255)
							graphics.drawImage(images[33], screenX - offsetX - (tile % 11 << 4),
									screenY - offsetY - (tile / 11 << 4), Graphics.TOP | Graphics.LEFT);
					} else {
						// Columns outside the map are filled black, and so are whole rows outside
						// it in the else branch.
						graphics.setColor(0);
						graphics.fillRect(screenX - offsetX, screenY - offsetY, 16, 16);
					}
					col++;
					screenX += 16;
				}
			} else {
				graphics.setColor(0);
				graphics.setClip(0, screenY - offsetY, getScreenWidth(), 16);
				graphics.fillRect(0, screenY - offsetY, getScreenWidth(), 16);
			}
			row++;
			screenY += 16;
		}
		// Pickups are drawn only if armed and no more than 2 cells outside the drawn area; kinds
		// without an image are skipped.
		for (int t = 0; t < pickupTotal; t++) {
			MapCell cell;
			if ((cell = pickups[t]) != null && cell.placed && cell.armed && cell.cellX > tileX - 3
					&& cell.cellX < tileX + 12 + 3 && cell.cellY > tileY - 3 && cell.cellY < tileY + 14 + 3) {
				Image image;
				switch (cell.kind) {
				case 30:
					image = healthPickup;
					break;

				case 31:
					image = healthPickup;
					break;

				case 32:
					image = healthPickup;
					break;

				case 40:
					image = gunPickup;
					break;

				case 41:
					image = riflePickup;
					break;

				case 42:
				case 43:
					image = predatorWeaponPickup;
					break;

				default:
					continue;
				}
				// Centred on the cell horizontally and standing on its bottom edge.
				drawMapImage(graphics, (cell.cellX << 4) + 8 - (image.getWidth() >> 1),
						(cell.cellY << 4) + 16 - image.getHeight(), image);
			}
		}
	}

	/**
	 * World to screen: the player's x lands at screen x 88 and world y playerY - 32 at screen y
	 * 102, the same shift as toScreenX and toScreenY.
	 */
	final void drawMapImage(Graphics graphics, int x, int y, Image image) {
		if (image != null)
			drawSpriteRegion(graphics, image, x - (playerX - (getScreenWidth() >> 1)),
					y - (playerY - 32 - (getScreenHeight() >> 1)), 0, 0, 0, 0);
	}

	/**
	 * Same shift, drawing the upper half of image through drawSprite.
	 */
	final void drawMapImageLeft(Graphics graphics, int x, int y, Image image) {
		if (image != null)
			drawSprite(graphics, image, x - (playerX - (getScreenWidth() >> 1)),
					y - (playerY - 32 - (getScreenHeight() >> 1)), 0);
	}

	/**
	 * Same shift with flag 8192, which draws the lower half.
	 */
	final void drawMapImageRight(Graphics graphics, int x, int y, Image image) {
		if (image != null)
			drawSprite(graphics, image, x - (playerX - (getScreenWidth() >> 1)),
					y - (playerY - 32 - (getScreenHeight() >> 1)), 8192);
	}

	/**
	 * Only AI-controlled units run the AI. Their input flags are cleared every tick before updateAi
	 * sets new ones.
	 */
	final void resetActor(Unit unit) {
		if (unit == null)
			return;
		// Captured (8) and dying (9) units are left alone and keep their flags.
		if (unit.aiControlled && unit.state != 9 && unit.state != 8) {
			unit.leftHeld = false;
			unit.rightHeld = false;
			unit.upHeld = false;
			unit.downHeld = false;
			unit.facingLeft = false;
			unit.moving = false;
			unit.fireHeld = false;
			updateAi(unit);
		}
	}

	/**
	 * Walks a Bresenham-style line over cells from (x1, y1) to (x2, y2) in the layer of the unit's
	 * kind. It returns true on reaching the end cell, and false on a cell of 1 or 2 or when
	 * maxSteps runs out; the start cell is tested but the end cell is not. Example: cells (0,0) to
	 * (4,2) visit (0,0), (1,0), (2,1), (3,1) and reach (4,2) on the fifth pass.
	 */
	final boolean hasLineOfSight(Unit unit, int x1, int y1, int x2, int y2, int maxSteps) {
		int cx1 = x1 >> 4;
		int cy1 = y1 >> 4;
		int cx2 = x2 >> 4;
		int cy2 = y2 >> 4;
		int xMajor = 0;
		int dxAbs = Math.abs(cx1 - cx2);
		int dyAbs = Math.abs(cy1 - cy2);
		if (dxAbs >= dyAbs)
			xMajor = 1;
		int stepX = cx1 < cx2 ? 1 : -1;
		int stepY = cy1 < cy2 ? 1 : -1;
		// err starts at the long axis length and loses the short one on each step; when it falls
		// to 0 or below, the short axis moves one cell and err gains the long length again.
		int err = xMajor != 0 ? dxAbs : dyAbs;
		int cx = cx1;
		int cy = cy1;
		while (true) {
			// maxSteps is checked before the end test, so the end cell must be reached within
			// maxSteps - 1 moves.
			if (maxSteps-- <= 0)
				return false;
			if (cx == cx2 && cy == cy2)
				return true;
			byte tile;
			if ((tile = tileAt(unit, cx, cy)) == 2 || tile == 1)
				break;
			if (xMajor != 0) {
				err -= dyAbs;
				cx += stepX;
			} else {
				err -= dxAbs;
				cy += stepY;
			}
			if (err <= 0)
				if (xMajor != 0) {
					err += dxAbs;
					cy += stepY;
				} else {
					err += dyAbs;
					cx += stepX;
				}
		}
		return false;
	}

	/**
	 * Returns the player only for units of another kind that are on screen (or have hitFlag set)
	 * and can see the player within 10 cell steps, measured 16 px above each one's feet; otherwise
	 * null. camera is left holding the unit's screen-space bounds.
	 */
	final Unit findTarget(Unit unit) {
		if (player.kind != unit.kind) {
			Unit.updateBounds(unit, camera);
			// Shift the unit's world bounds into screen space so they can be tested against the
			// screen rectangle.
			camera.x -= playerX - (getScreenWidth() >> 1);
			camera.y -= playerY - 32 - (getScreenHeight() >> 1);
			viewport.x = 0;
			viewport.y = 0;
			viewport.width = getScreenWidth();
			viewport.height = getScreenHeight();
			if ((unit.hitFlag || camera.intersects(viewport))
					&& hasLineOfSight(unit, unit.centerX, unit.centerY - 16, player.centerX,
							player.centerY - 16, 10))
				return player;
		}
		return null;
	}

	// Sets the input flags of an AI-controlled unit.
	final void updateAi(Unit unit) {
		unit.target = findTarget(unit);
		// Chase: needs a visible target, no dodge running and a living player.
		if (unit.target != null && unit.dodgeTimer <= 0 && player.health > 0) {
			// Facing the target (reversed is set when moving left) and within 32 px vertically:
			// attack or dodge, by distance.
			if ((unit.centerX > unit.target.centerX && unit.reversed
					|| unit.centerX < unit.target.centerX && !unit.reversed)
					&& Math.abs(unit.target.centerY - unit.centerY) <= 32) {
				int reach = Unit.getReach(unit);
				// The attack range is compared squared, to avoid a square root. Kind 0 and kind-1
				// weapon 3 use 4096, which is a 64-pixel radius.
				int reachSq = reach * reach;
				if (unit.kind == 0)
					reachSq = 4096;
				if (unit.kind == 1 && unit.weapon == 3)
					reachSq = 4096;
				int distSq = (unit.centerX - unit.target.centerX) * (unit.centerX - unit.target.centerX)
						+ (unit.centerY - unit.target.centerY) * (unit.centerY - unit.target.centerY);
				// Inside reach: fire at a quarter of reachSq or more, that is half the reach or
				// further; closer units of kinds 0 and 2 start a dodge, and kind 1 always fires.
				// Example: reachSq 4096, 40 px away gives 1600 ≥ 1024, fire; 20 px gives 400,
				// dodge.
				if (distSq < reachSq) {
					// nextInt() % 4 ranges from -3 to 3; only its bits with values 1 and 2 are
					// used, and negative values still give 0 or 1 and 0 or 2.
					int r = random.nextInt() % 4;
					if (distSq >= reachSq >> 2 || unit.kind == 1) {
						unit.fireHeld = true;
						return;
					}
					// Bit 1 of dodgeFlags picks the dodge direction; kind 0 starts with dodgeTimer
					// 64 and may also get bit 2, the turn-and-fire dodge.
					unit.dodgeFlags = r & 1;
					unit.dodgeTimer = 32;
					if (unit.kind == 0) {
						unit.dodgeTimer *= 2;
						if ((r & 2) != 0)
							unit.dodgeFlags += r & 2;
					}
				}
			}
			// Kind 2 also handles height: a target more than 16 px higher means up, more than 32
			// px lower means down, and 17 to 32 px lower means fire.
			if (unit.kind == 2 && Math.abs(unit.centerY - unit.target.centerY) > 16) {
				if (unit.centerY - unit.target.centerY > 16) {
					unit.upHeld = true;
					return;
				}
				if (unit.target.centerY - unit.centerY > 32) {
					unit.downHeld = true;
					return;
				}
				if (unit.target.centerY - unit.centerY > 16) {
					unit.fireHeld = true;
					return;
				}
			}
			// Otherwise step toward the target's x. A dodge started above does not return, so this
			// also runs on that tick.
			if (unit.centerX > unit.target.centerX) {
				unit.leftHeld = true;
				return;
			}
			unit.rightHeld = true;
			return;
		}
		// While a dodge is running, dodgeTimer counts it down. Hitting a wall ends it.
		if (unit.dodgeTimer > 0) {
			// Bit-2 dodge: turn to face the target, then fire each tick, counting the timer down
			// only while firing; with no target it ends at once.
			if ((unit.dodgeFlags & 2) >= 1) {
				if (unit.target == null) {
					unit.dodgeTimer = 0;
					return;
				}
				if (unit.centerX < unit.target.centerX && unit.reversed
						|| unit.centerX > unit.target.centerX && !unit.reversed) {
					if (unit.centerX > unit.target.centerX)
						unit.leftHeld = true;
					else
						unit.rightHeld = true;
				} else {
					unit.fireHeld = true;
					unit.dodgeTimer--;
				}
			} else if ((unit.dodgeFlags & 1) >= 1) {
				unit.leftHeld = true;
				unit.dodgeTimer += unit.stepSpeed;
			} else {
				unit.rightHeld = true;
				unit.dodgeTimer -= unit.stepSpeed;
			}
			if (unit.blocking)
				unit.dodgeTimer = 0;
			return;
		}
		// Patrol: keep walking the facing way until within 32 px of targetX (dx² ≤ 1024) or
		// blocked, then move targetX 128 px the other way and turn. Example: facing left at
		// targetX 200 turns right toward 328.
		int dx = unit.centerX - unit.targetX;
		if (dx * dx - 1024 > 0 && !unit.blocking) {
			if (unit.reversed)
				unit.leftHeld = true;
			else
				unit.rightHeld = true;
		} else if (unit.reversed) {
			unit.targetX += 128;
			unit.rightHeld = true;
		} else {
			unit.targetX -= 128;
			unit.leftHeld = true;
		}
		// hitFlag is cleared only on the patrol path.
		unit.hitFlag = false;
	}

	/**
	 * Reads a table of short rows: a count byte, then a length byte; if that byte is -1, each row
	 * has its own length byte before its shorts. Example: bytes 2 and 3 followed by six shorts
	 * make two rows of three. Counts and lengths are signed bytes, so at most 127.
	 */
	public static final short[][] readShortTable(DataInputStream stream) throws IOException {
		byte count = stream.readByte();
		byte rowLength;
		// A length byte of -1 means every row carries its own length.
		int perRowLength = (rowLength = stream.readByte()) == -1 ? 1 : 0;
		short[][] table = new short[count][];
		for (int r = 0; r < count; r++) {
			if (perRowLength != 0)
				rowLength = stream.readByte();
			table[r] = new short[rowLength];
			for (int c = 0; c < rowLength; c++)
				table[r][c] = stream.readShort();
		}
		return table;
	}

	/**
	 * A count byte followed by that many readUTF strings, each with its 2-byte length prefix.
	 */
	public static final String[] readStringTable(DataInputStream stream) throws IOException {
		String[] strings = new String[stream.readByte()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = stream.readUTF();
		return strings;
	}

	/**
	 * Loads each named image in order and leaves index 23 null; each name is cleared once used.
	 */
	private void loadImages(String[] names) {
		images = new Image[names.length];
		for (int i = 0; i < names.length; i++) {
			if (i != 23)
				images[i] = MainCanvas.loadImage(names[i]);
			names[i] = null;
		}
	}

	/**
	 * deadline is the player's elapsed, set to now by its last updateActor, so the wait is
	 * measured on the same clock update passes in.
	 */
	final void startTimer(int action) {
		if (pendingAction == 0) {
			pendingAction = action;
			deadline = player.elapsed;
		}
	}

	/**
	 * Counts what stands between the player and the end of the level, by the player's kind: kind 0
	 * counts captured humans not yet reached, kind 2 every human not in state 8 or 9, kind 1 every
	 * such human and alien. A count of 0 queues result 1, shown 3000 ms later as state 12.
	 */
	final void countEnemies() {
		enemyCount = 0;
		if (player.kind == 0) {
			// camera holds the player's bounds for the rescue test against each captured human's
			// bounds in viewport.
			Unit.updateBounds(player, camera);
			for (int i = 0; i < humanTotal; i++) {
				Unit human = humans[i];
				if (human.state == 8) {
					Unit.updateBounds(human, viewport);
					// For a kind-0 player, captured humans (state 8) are rescued when they overlap
					// the player's bounds. 2500 ms later they are gone and are no longer updated
					// or drawn.
					if (camera.intersects(viewport)) {
						human.state = 0;
						human.rescued = true;
						human.leaveTime = human.elapsed + 2500L;
					} else {
						enemyCount++;
					}
				}
				if (!human.gone && human.rescued && human.leaveTime < player.elapsed) {
					Unit.updateBounds(human, viewport);
					camera.x -= playerX - (getScreenWidth() >> 1);
					camera.y -= playerY - 32 - (getScreenHeight() >> 1);
					human.gone = true;
				}
			}
		}
		if (player.kind == 2) {
			for (int i = 0; i < humanTotal; i++) {
				Unit human = humans[i];
				if (human.state != 8 && human.state != 9)
					enemyCount++;
			}
		}
		if (player.kind == 1) {
			for (int i = 0; i < humanTotal; i++) {
				Unit human = humans[i];
				if (human.state != 8 && human.state != 9)
					enemyCount++;
			}
			for (int i = 0; i < alienTotal; i++) {
				Unit alien = aliens[i];
				if (alien.state != 8 && alien.state != 9)
					enemyCount++;
			}
		}
		if (enemyCount == 0)
			startTimer(1);
	}

	/**
	 * Draws the enemy count at (92, 4) in the small font, the icon for the player's kind at (2,
	 * 2), a health bar up to 26 px wide at (20, 3) and, for weapons 1 to 3, a hits bar at the
	 * bottom left.
	 */
	final void drawHud(Graphics graphics) {
		graphics.setColor(0xC8E6FF);
		drawText(graphics, Integer.toString(enemyCount), 92, 4, 0, 0, 2);
		if (player.kind == 0)
			drawSpriteRegion(graphics, humanIcon, 2, 2, 0, 0, 0, 0);
		else if (player.kind == 1)
			drawSpriteRegion(graphics, predatorIcon, 2, 2, 0, 0, 0, 0);
		else if (player.kind == 2)
			drawSpriteRegion(graphics, alienIcon, 2, 2, 0, 0, 0, 0);
		int percent = 0;
		if (player.maxHealth > 0)
			percent = player.health * 100 / player.maxHealth;
		int barColor = 0x00FF00;
		// Colour by health share: green from 75 %, 0xFFCF00 below 75, 0xFF6F00 below 50 and red
		// below 25. Example: 70 of 155 is 45 %, drawn 0xFF6F00 and 26 * 45 / 100 = 11 px wide.
		if (percent < 75)
			barColor = 0xFFCF00;
		if (percent < 50)
			barColor = 0xFF6F00;
		if (percent < 25)
			barColor = 0xFF0000;
		if (percent > 0)
			fillScreenRect(graphics, 20, 3, 26 * percent / 100, 2, barColor);
		// cooldownMax only marks the weapons that show the bar; hitsMax is the full load, 11 for
		// weapon 1 and 4 for weapons 2 and 3. Example: 6 of 11 hits is 54 %, a bar 14 px wide.
		int cooldownMax = 0;
		int hitsMax = 1;
		switch (player.weapon) {
		case 1:
			hitsMax = 11;
			cooldownMax = 1;
			break;

		case 2:
			hitsMax = 4;
			cooldownMax = 1;
			break;

		case 3:
			hitsMax = 4;
			cooldownMax = 1;
			break;

		default:
			break;
		}
		if (cooldownMax != 0) {
			int cooldownPercent;
			if (player.hitsLeft > 0)
				cooldownPercent = player.hitsLeft * 100 / hitsMax;
			else
				cooldownPercent = 0;
			int cooldownColor = 0xFFFF00;
			if (cooldownPercent != 0)
				fillScreenRect(graphics, 3, getScreenHeight() - 5, 26 * cooldownPercent / 100, 2,
						cooldownColor);
		}
	}

	/**
	 * Fixed logical screen of 176 × 204 used for all clipping and centring.
	 */
	public static final int getScreenWidth() {
		return 176;
	}

	public static final int getScreenHeight() {
		return 204;
	}

	/**
	 * Draws one half of a two-half image: the clip is half the image high at (x, y), flag 8192
	 * shifts the image up by that half so its lower half shows, and any other flag shows the upper
	 * half. Images wholly right of or below the screen are skipped, and the clip width stops at
	 * the right edge.
	 */
	public final void drawSprite(Graphics graphics, Image image, int x, int y, int flags) {
		if (x >= -image.getWidth() && y >= -image.getHeight() / 2 && x <= getScreenWidth()
				&& y <= getScreenHeight()) {
			int clipWidth;
			if (x + image.getWidth() > getScreenWidth())
				clipWidth = getScreenWidth() - x;
			else
				clipWidth = image.getWidth();
			graphics.setClip(x, y, clipWidth, image.getHeight() / 2);
			if (flags == 8192)
				y -= image.getHeight() / 2;
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Whole image through a clip cut at the right screen edge.
	 */
	public final void drawSpriteClipped(Graphics graphics, Image image, int x, int y) {
		if (x >= -image.getWidth() && y >= -image.getHeight() && x <= getScreenWidth()
				&& y <= getScreenHeight()) {
			int clipWidth;
			if (x + image.getWidth() > getScreenWidth())
				clipWidth = getScreenWidth() - x;
			else
				clipWidth = image.getWidth();
			graphics.setClip(x, y, clipWidth, image.getHeight());
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * With srcX, srcY, w and h all 0 the whole image is drawn; otherwise a w × h clip at (x, y)
	 * shows the region starting at (srcX, srcY). Example: render's arrow uses w 11, h 15 and srcX
	 * 0, 11 or 22 to show one of three frames.
	 */
	public final void drawSpriteRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY,
			int w, int h) {
		if (image == null)
			return;
		if (x >= -image.getWidth() && y >= -image.getHeight() && x <= getScreenWidth()
				&& y <= getScreenHeight())
			if (srcX == 0 && srcY == 0 && w == 0 && h == 0) {
				int clipWidth;
				if (x + image.getWidth() > getScreenWidth())
					clipWidth = getScreenWidth() - x;
				else
					clipWidth = image.getWidth();
				graphics.setClip(x, y, clipWidth, image.getHeight());
				graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				int clipWidth;
				if (w + x > getScreenWidth())
					clipWidth = getScreenWidth() - x;
				else
					clipWidth = w;
				graphics.setClip(x, y, clipWidth, h);
				graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
			}
	}

	/**
	 * A call with offsetX, anchorMode and fontType all 0 is redrawn with fontType 1, so such calls
	 * use the bold font, left-anchored. fontType 1 is bold, 2 small bold and others plain;
	 * anchorMode 0 is left, 2 right and others centred. The clip is reset to the whole screen
	 * first.
	 */
	public final void drawText(Graphics graphics, String s, int x, int y, int offsetX, int anchorMode,
			int fontType) {
		if (offsetX == 0 && anchorMode == 0 && fontType == 0) {
			if (s != null)
				drawText(graphics, s, x, y, 0, 0, 1);
			return;
		}
		graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
		int anchor = Graphics.HCENTER;
		switch (fontType) {
		case 1:
			graphics.setFont(boldFont);
			break;

		case 2:
			graphics.setFont(smallFont);
			break;

		default:
			graphics.setFont(plainFont);
			break;
		}
		switch (anchorMode) {
		case 0:
			anchor = Graphics.LEFT;
			break;

		case 1:
			anchor = Graphics.HCENTER;
			break;

		case 2:
			anchor = Graphics.RIGHT;
			break;

		default:
			break;
		}
		if (s != null)
			graphics.drawString(s, x, y, Graphics.TOP | anchor);
	}

	/**
	 * Width in the bold font, used to place the menu cursor.
	 */
	public final int stringWidth(String s) {
		return boldFont.stringWidth(s);
	}

	/**
	 * Sets both colour and clip, so later draws keep this clip until they set their own.
	 */
	public final void fillScreenRect(Graphics graphics, int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.setClip(x, y, w, h);
		graphics.fillRect(x, y, w, h);
	}

	public final int toScreenX(int x) {
		return x - (playerX - (getScreenWidth() >> 1));
	}

	public final int toScreenY(int y) {
		return y - (playerY - 32 - (getScreenHeight() >> 1));
	}

	/**
	 * Sprite with layer flags 0; newSpriteLayer passes its flags through, 8192 for the Right
	 * sprites.
	 */
	public final AnimatedSprite newSprite(int imageIndex, int frameCount, int frameDelay, int width) {
		return new AnimatedSprite(imageIndex, frameCount, frameDelay, 0, width);
	}

	public final AnimatedSprite newSpriteLayer(int imageIndex, int frameCount, int frameDelay, int flags,
			int width) {
		return new AnimatedSprite(imageIndex, frameCount, frameDelay, flags, width);
	}

	/**
	 * Allocates the four map layers and the menu storage, registers with owner under id and
	 * becomes instance; selections start at row 0 for each of states 0 to 12, the soft key labels
	 * start empty, and the title image is loaded here.
	 */
	GameScreen(MainCanvas owner, int id) {
		menuItems = new String[10];
		tileData = new byte[1334];
		tileTypes = new byte[1334];
		tileCollision = new byte[1334];
		backgroundTiles = new byte[1334];
		this.owner = owner;
		this.id = id;
		owner.registerScreen(this, id);
		instance = this;
		camera = new Rect();
		viewport = new Rect();
		heldKey = -1;
		humanTotal = 0;
		alienTotal = 0;
		predatorTotal = 0;
		pickupTotal = 0;
		menuCount = 0;
		menuSelected = 0;
		savedSelections = new int[13];
		for (int i = 0; i < 13; i++)
			savedSelections[i] = 0;
		currentText = "";
		textOffset = 0;
		setLeftLabel("");
		setRightLabel("");
		lineHeight = 45;
		titleImage = MainCanvas.loadImage("title");
	}

	public final int getMenuCount() {
		return menuCount;
	}

	/**
	 * Returns a copy of row index, which must be below 10.
	 */
	public final String getMenuItem(int index) {
		return new String(menuItems[index]);
	}

	/**
	 * Empties the menu by count only; old rows stay in the array until overwritten.
	 */
	public final void resetMenuSelection() {
		menuCount = 0;
	}

	public final int getMenuSelected() {
		return menuSelected;
	}

	/**
	 * Wraps text at spaces and newlines into lines no wider than 166 px in boldFont, the same as
	 * the 176 - 10 every caller passes as width, and stores them in wrappedLines, replacing the
	 * previous set. Example: ab cd, a newline, then ef gives the lines ab cd and ef.
	 */
	private static void splitText(String text, int width) {
		if (text == null)
			return;
		if (wrappedLines != null) {
			for (int i = 0; i < wrappedLines.length; i++)
				wrappedLines[i] = null;
			wrappedLines = null;
			System.gc();
		}
		Font font = boldFont;
		Vector vector = new Vector(5, 5);
		int start = 0;
		int pos = 0;
		int lastBreak = 0;
		while (pos < text.length()) {
			// Move pos to the next space or newline; the last character is never tested as a
			// separator, and the step below moves pos past it to the end.
			while (pos < text.length() - 1 && text.charAt(pos) != '\n' && text.charAt(pos) != ' ')
				pos++;
			if (pos >= text.length() - 1)
				pos++;
			// Too wide: emit the text up to lastBreak, the start of the current word, and restart
			// there; a newline at pos also closes the short line before it.
			if (font.stringWidth(text.substring(start, pos)) > 166) {
				vector.addElement(text.substring(start, lastBreak));
				start = lastBreak;
				if (lastBreak < pos && pos < text.length() - 1 && text.charAt(pos) == '\n') {
					vector.addElement(text.substring(start, pos));
					pos++;
					lastBreak = pos;
					start = pos;
				}
			} else if (pos < text.length() - 1 && text.charAt(pos) == '\n') {
				vector.addElement(text.substring(start, pos));
				pos++;
				lastBreak = pos;
				start = pos;
			} else {
				// A space that fits stays in the line and becomes the new break point.
				pos++;
				lastBreak = pos;
			}
		}
		// Whatever remains after the loop is the last line.
		if (start < text.length())
			vector.addElement(text.substring(start, text.length()));
		String[] lines = new String[vector.size()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = (String) vector.elementAt(i);
		vector.removeAllElements();
		wrappedLines = lines;
		System.gc();
	}

	public final void setRightLabel(String rightLabel) {
		this.rightLabel = rightLabel;
	}

	public final void setLeftLabel(String leftLabel) {
		this.leftLabel = leftLabel;
	}

	/**
	 * Appends after the last filled row; up to 10 rows fit in menuItems.
	 */
	public final void addMenuItem(String s) {
		menuItems[menuCount++] = s;
	}

	/**
	 * Menu keys: 7 and 6 activate the selected row, 1 and 0 move down and up with wrap-around, 4
	 * confirms, 5 goes back and 18 cancels. menuCount must not be 0 for keys 0 and 1, as both take
	 * a remainder by it. Example: 5 rows, row 0, key 0 gives (-1 + 5) % 5 = 4.
	 */
	public final void onKey(int key) {
		if (key == 7)
			activate(menuSelected);
		if (key == 1) {
			menuSelected++;
			menuSelected %= menuCount;
		}
		if (key == 0) {
			menuSelected--;
			menuSelected = (menuSelected + menuCount) % menuCount;
		}
		if (key == 18)
			cancel();
		if (key == 4)
			confirm();
		if (key == 6)
			activate(menuSelected);
		if (key == 5)
			goBack();
	}

	/**
	 * Called when the screen becomes active. In menus it builds the cursor and takes the lock and
	 * arrow images from images, so loadResources must have run; setState(getState()) then rebuilds
	 * the current menu. During play (state 13), or when already active, it only resets loadStep,
	 * which restarts the staged sprite loading.
	 */
	public final void enter() {
		loadStep = 0;
		if (menuActive)
			return;
		if (getState() == 13)
			return;
		cursor = newSprite(19, 5, 3, 10);
		cursor.doubleHeight();
		lockImage = images[25];
		arrowImage = images[18];
		cursor.start();
		menuActive = true;
		menuSelected = 0;
		scrollOffset = 0;
		setLeftLabel("");
		setRightLabel("");
		setState(getState());
	}

	/**
	 * Leaves menu mode and empties the menu rows; enter builds them again.
	 */
	public final void exit() {
		if (!menuActive)
			return;
		menuActive = false;
		resetMenuSelection();
	}

	/**
	 * Advances one tick. On the level text page (state 9) a queued start loads the map through the
	 * screen registered as 1000 and switches to play. In play (state 13), ticks 1 to 8 each build
	 * one batch of sprites or images and tick 9 waits; from tick 10 on, every tick moves the
	 * player and each live unit, runs the shots, recounts enemies and applies a result 3000 ms
	 * after it was queued.
	 */
	public final void update(long now) {
		switch (getState()) {
		case 9:
			if (startQueued) {
				// The map is loaded before setState(13), so play starts with the pools already
				// filled.
				owner.findScreen(1000).loadMap(owner.campaign, owner.level);
				setState((byte) 13);
				owner.requestSwitch(1000);
			}
			break;

		case 13:
			if (loadStep < 10)
				loadStep++;
			if (loadStep == 1) {
				humanIdleLeft = newSprite(10, 1, 2, 32);
				humanIdleRight = newSpriteLayer(10, 1, 2, 8192, 32);
				humanWalkLeft = newSprite(11, 4, 2, 32);
				humanWalkRight = newSpriteLayer(11, 4, 2, 8192, 32);
				return;
			}
			if (loadStep == 2) {
				humanJumpLeft = newSprite(9, 2, 2, 32);
				humanJumpRight = newSpriteLayer(9, 2, 2, 8192, 32);
				humanCrouchLeft = newSprite(7, 2, 2, 34);
				humanCrouchRight = newSpriteLayer(7, 2, 2, 8192, 34);
				humanClimb = newSprite(6, 3, 2, 32);
				humanClimb.doubleHeight();
				humanDieLeft = newSprite(8, 2, 6, 32);
				humanDieRight = newSpriteLayer(8, 2, 6, 8192, 32);
				humanCapturedLeft = newSprite(5, 2, 6, 32);
				humanCapturedRight = newSpriteLayer(5, 2, 6, 8192, 32);
				return;
			}
			if (loadStep == 3) {
				alienIdleLeft = newSprite(3, 1, 2, 38);
				alienIdleRight = newSpriteLayer(3, 1, 2, 8192, 48);
				alienWalkLeft = newSprite(4, 4, 2, 48);
				alienWalkRight = newSpriteLayer(4, 4, 2, 8192, 48);
				alienFallLeft = newSprite(3, 1, 2, 48);
				alienFallRight = newSpriteLayer(3, 1, 2, 8192, 48);
				return;
			}
			if (loadStep == 4) {
				alienCrawlLeft = newSprite(1, 2, 2, 52);
				alienCrawlRight = newSpriteLayer(1, 2, 2, 8192, 52);
				alienClimbUp = newSpriteLayer(1, 2, 2, 270, 20);
				alienClimbDown = newSpriteLayer(1, 2, 2, 16654, 20);
				alienAttackLeft = newSprite(0, 1, 1, 48);
				alienAttackRight = newSpriteLayer(0, 1, 1, 8192, 48);
				alienDieLeft = newSprite(2, 2, 6, 48);
				alienDieRight = newSpriteLayer(2, 2, 6, 8192, 48);
				return;
			}
			if (loadStep == 5) {
				predatorAttackLeft = newSprite(12, 1, 2, 80);
				predatorAttackRight = newSpriteLayer(12, 1, 2, 8192, 80);
				predatorFallLeft = newSprite(16, 1, 2, 16);
				predatorFallRight = newSpriteLayer(16, 1, 2, 8192, 16);
				predatorJumpLeft = newSprite(15, 2, 2, 46);
				predatorJumpRight = newSpriteLayer(15, 2, 2, 8192, 46);
				return;
			}
			if (loadStep == 6) {
				predatorIdleLeft = newSprite(16, 1, 2, 16);
				predatorIdleRight = newSpriteLayer(16, 1, 2, 8192, 16);
				predatorWalkLeft = newSprite(17, 3, 2, 46);
				predatorWalkRight = newSpriteLayer(17, 3, 2, 8192, 46);
				predatorDieLeft = newSprite(14, 2, 6, 60);
				predatorDieRight = newSpriteLayer(14, 2, 6, 8192, 60);
				predatorClimb = newSprite(13, 3, 2, 54);
				predatorClimb.doubleHeight();
				return;
			}
			if (loadStep == 7) {
				healthPickup = images[27];
				gunPickup = images[26];
				riflePickup = images[29];
				predatorWeaponPickup = images[31];
				return;
			}
			if (loadStep == 8) {
				humanIcon = images[24];
				alienIcon = images[20];
				predatorIcon = images[28];
				return;
			}
			if (loadStep == 9)
				return;
			// The player moves first, so the AI units below see its new position; humans that are
			// gone are skipped.
			updateActor(player, now);
			for (int i = 0; i < humanTotal; i++)
				if (humans[i] != null && humans[i].initialized && !humans[i].gone) {
					resetActor(humans[i]);
					updateActor(humans[i], now);
				}
			humanCursor++;
			if (humanCursor >= humanTotal)
				humanCursor = 0;
			for (int i = 0; i < predatorTotal; i++)
				if (predators[i] != null && predators[i].initialized) {
					resetActor(predators[i]);
					updateActor(predators[i], now);
				}
			predatorCursor++;
			if (predatorCursor >= predatorTotal)
				predatorCursor = 0;
			for (int i = 0; i < alienTotal; i++)
				if (aliens[i] != null && aliens[i].initialized) {
					resetActor(aliens[i]);
					updateActor(aliens[i], now);
				}
			alienCursor++;
			if (alienCursor >= alienTotal)
				alienCursor = 0;
			if (effects != null)
				effects.updateShots();
			countEnemies();
			// The wait is tested as a difference of long times and holds once 3000 ms have passed
			// since deadline.
			if (pendingAction != 0 && (deadline + 3000L - now) <= 0L) {
				if (pendingAction == 2) {
					setState((byte) 8);
					owner.requestSwitch(1000);
					break;
				}
				if (pendingAction == 1) {
					setState((byte) 12);
					owner.requestSwitch(1000);
				}
			}
			break;
		default:
			break;
		}
		// The menu cursor ticks here in every state, but the load steps return before reaching it;
		// enter must have created it first.
		cursor.tick();
	}

	/**
	 * Draws the current state: in play a loading text until loadStep reaches 10, then the level;
	 * in other states the title image with a text page, the menu or the credits.
	 */
	public final void render(Graphics graphics) {
		switch (getState()) {
		case 13:
			if (loadStep < 10) {
				// The loading text is drawn twice in black, one pixel up-left and down-right, then
				// in white between them, giving an outline.
				graphics.setColor(0);
				drawText(graphics, StringTable.strings[60], 54, 99, 0, 0, 0);
				drawText(graphics, StringTable.strings[60], 56, 101, 0, 0, 0);
				graphics.setColor(0xFFFFFF);
				drawText(graphics, StringTable.strings[60], 55, 100, 0, 0, 0);
				return;
			}
			// playerX and playerY are refreshed here once per frame, and every world-to-screen
			// shift in this frame uses them.
			playerX = player.centerX;
			playerY = player.centerY;
			drawMap(graphics);
			for (int i = 0; i < humanTotal; i++) {
				if (humans[i] != null && humans[i].initialized && !humans[i].gone)
					Unit.paint(graphics, humans[i]);
			}
			for (int i = 0; i < predatorTotal; i++) {
				if (predators[i] != null && predators[i].initialized)
					Unit.paint(graphics, predators[i]);
			}
			for (int i = 0; i < alienTotal; i++) {
				if (aliens[i] != null && aliens[i].initialized)
					Unit.paint(graphics, aliens[i]);
			}
			// The player is painted after the other units and before the HUD and the shots.
			Unit.paint(graphics, player);
			drawHud(graphics);
			effects.paintShots(graphics);
			return;

		default:
			if (titleImage != null)
				instance.drawSpriteClipped(graphics, titleImage, 0, 0);
			// Text page: up to 7 wrapped lines from scrollOffset, 16 px apart from y 65; on state
			// 6 the last line has the version string appended.
			if (isTextScreen()) {
				int y = 65;
				int index = 0;
				graphics.setColor(0xFFFFFF);
				if (wrappedLines != null) {
					String text = "";
					if (getState() == 6) {
						text = wrappedLines[wrappedLines.length - 1] + " " + AVPMidlet.version;
					}
					while (true) {
						if (index >= scrollOffset && index < scrollOffset + 7
								&& index < wrappedLines.length)
							if (getState() == 6 && index == wrappedLines.length - 1) {
								drawText(graphics, text, 5, y, 0, textOffset, 1);
								y += 16;
							} else {
								drawText(graphics, wrappedLines[index], 5, y, 0, textOffset, 1);
								y += 16;
							}
						index++;
						// The walk stops at the end or at a null line; visibleCount then holds the
						// lines walked, which keyPressed uses to stop scrolling.
						if (index >= wrappedLines.length || wrappedLines[index] == null) {
							visibleCount = index;
							break;
						}
					}
				}
				// Arrow frame by scroll position: srcX 0 at the top with more lines below, 22 at
				// the end after scrolling, 11 in between.
				if (scrollOffset == 0 && index - scrollOffset > 7)
					instance.drawSpriteRegion(graphics, arrowImage, getScreenWidth() / 2 - 5,
							getScreenHeight() - 15, 0, 0, 11, 15);
				if (index - scrollOffset <= 7 && scrollOffset > 0)
					instance.drawSpriteRegion(graphics, arrowImage, getScreenWidth() / 2 - 5,
							getScreenHeight() - 15, 22, 0, 11, 15);
				if (scrollOffset != 0 && index - scrollOffset > 7)
					instance.drawSpriteRegion(graphics, arrowImage, getScreenWidth() / 2 - 5,
							getScreenHeight() - 15, 11, 0, 11, 15);
				graphics.setColor(0xFFFFFF);
				// Labels are compared by reference with the empty literal, so only a label set
				// from that literal counts as absent.
				if (leftLabel != "") {
					instance.drawText(graphics, leftLabel, 22, getScreenHeight() - 19, 0, 1, 2);
					graphics.setColor(0xFFFFFF);
					graphics.drawRoundRect(-15, getScreenHeight() - 20, 60, 28, 16, 16);
				}
				if (rightLabel != "") {
					instance.drawText(graphics, rightLabel, getScreenWidth() - 22,
							getScreenHeight() - 19, 0, 1, 2);
					graphics.setColor(0xFFFFFF);
					graphics.drawRoundRect(getScreenWidth() - 45, getScreenHeight() - 20, 60, 28, 16,
							16);
				}
				return;
			}
			// Menu: rows 21 px apart from y 65, centred; the selected row is yellow, with the
			// cursor drawn 11 px left of its text and 1 px right of its end.
			if (!creditsShown) {
				for (int item = 0; item < getMenuCount(); item++) {
					if (getMenuSelected() == item) {
						int leftX = -11 + (getScreenWidth() - instance.stringWidth(getMenuItem(item))) / 2;
						int rightX = instance.stringWidth(getMenuItem(item)) + 1
								+ (getScreenWidth() - instance.stringWidth(getMenuItem(item))) / 2;
						cursor.drawAt(graphics, leftX, 65 + item * 21 + 4);
						cursor.drawAt(graphics, rightX, 65 + item * 21 + 4);
						graphics.setColor(0xFFFF00);
					} else {
						graphics.setColor(0xFFFFFF);
					}
					instance.drawText(graphics, getMenuItem(item), getScreenWidth() >> 1, 65 + item * 21, 0, 1,
							0);
				}
				graphics.setColor(0xFFFFFF);
				if (leftLabel != "") {
					graphics.drawRoundRect(-15, getScreenHeight() - 20, 60, 28, 16, 16);
					instance.drawText(graphics, leftLabel, 22, getScreenHeight() - 19, 0, 1, 2);
				}
				if (rightLabel != "") {
					graphics.drawRoundRect(getScreenWidth() - 45, getScreenHeight() - 20, 60, 28, 16,
							16);
					instance.drawText(graphics, rightLabel, getScreenWidth() - 22,
							getScreenHeight() - 19, 0, 1, 2);
				}
				// Rows from the unlocked count onwards are marked as locked with the lock
				// image. activate rejects those choices.
				if (getState() == 3)
					for (int d = owner.settings.campaignsUnlocked; d < getMenuCount(); d++) {
						instance.drawSpriteRegion(graphics, lockImage, (getScreenWidth() >> 1) - 58,
								65 + d * 21 + 5, 0, 0, 0, 0);
						instance.drawSpriteRegion(graphics, lockImage, (getScreenWidth() >> 1) + 50,
								65 + d * 21 + 5, 0, 0, 0, 0);
					}
				// Levels from the campaign's progress value onward get locks; with progress 2,
				// rows 2 to 4 are locked, matching activate's test choice >= progress.
				if (getState() == 5) {
					int unlocked = 1;
					switch (owner.campaign) {
					case 1012:
						unlocked = owner.settings.humanProgress;
						break;

					case 1013:
						unlocked = owner.settings.predatorProgress;
						break;

					case 1014:
						unlocked = owner.settings.alienProgress;
						break;

					default:
						break;
					}
					for (int row = unlocked; row < getMenuCount(); row++) {
						instance.drawSpriteRegion(graphics, lockImage, (getScreenWidth() >> 1) - 58,
								65 + row * 21 + 5, 0, 0, 0, 0);
						instance.drawSpriteRegion(graphics, lockImage, (getScreenWidth() >> 1) + 50,
								65 + row * 21 + 5, 0, 0, 0, 0);
					}
				}
			} else {
				// Credits: after 3000 ms the owner's running flag is cleared; until then strings
				// 51 to 58 are drawn centred at x 88, one small-font line apart from y 5.
				if (System.currentTimeMillis() - creditsStart > 3000L) {
					owner.running = false;
					return;
				}
				graphics.setClip(0, 0, 176, 204);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 204);
				graphics.setColor(255, 255, 255);
				Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				graphics.setFont(font);
				lineHeight = font.getHeight();
				graphics.drawString(StringTable.strings[51], 88, 5, Graphics.HCENTER | Graphics.TOP);
				int y1 = 5 + lineHeight;
				graphics.drawString(StringTable.strings[52], 88, y1, Graphics.HCENTER | Graphics.TOP);
				int y2 = y1 + lineHeight;
				graphics.drawString(StringTable.strings[53], 88, y2, Graphics.HCENTER | Graphics.TOP);
				int y3 = y2 + lineHeight;
				graphics.drawString(StringTable.strings[54], 88, y3, Graphics.HCENTER | Graphics.TOP);
				int y4 = y3 + lineHeight;
				graphics.drawString(StringTable.strings[55], 88, y4, Graphics.HCENTER | Graphics.TOP);
				int y5 = y4 + lineHeight;
				graphics.drawString(StringTable.strings[56], 88, y5, Graphics.HCENTER | Graphics.TOP);
				int y6 = y5 + lineHeight;
				graphics.drawString(StringTable.strings[57], 88, y6, Graphics.HCENTER | Graphics.TOP);
				int y7 = y6 + lineHeight;
				graphics.drawString(StringTable.strings[58], 88, y7, Graphics.HCENTER | Graphics.TOP);
			}
			return;
		}
	}

	/**
	 * In play, a new key clears all input flags and sets the one for that key (3 left, 2 right, 0
	 * up, 1 down, 6 fire), so only one of them is held at a time; repeats of heldKey leave the
	 * flags as they are. Key 5 opens the state 1 menu.
	 */
	public final void keyPressed(int key) {
		switch (getState()) {
		case 13:
			if (player != null) {
				if (heldKey != key) {
					player.leftHeld = false;
					player.rightHeld = false;
					player.upHeld = false;
					player.downHeld = false;
					player.facingLeft = false;
					player.moving = false;
					player.fireHeld = false;
					if (key == 3)
						player.leftHeld = true;
					if (key == 2)
						player.rightHeld = true;
					if (key == 0)
						player.upHeld = true;
					if (key == 1)
						player.downHeld = true;
					if (key == 6)
						player.fireHeld = true;
				}
				heldKey = key;
			}
			// Key 5 is tested on every press during play, even when player is null.
			if (key == 5) {
				setState((byte) 1);
				owner.setScreen(1000);
				return;
			}
			break;

		default:
			// Menus route keys through onKey; text pages are handled below.
			if (!isTextScreen()) {
				onKey(key);
				return;
			}
			// On the level page (9), keys 7, 6 and 5 queue the level start; then on any text page
			// keys 0 and 1 scroll, 4 and 6 confirm, 5 goes back and 18 cancels.
			switch (getState()) {
			case 9:
				if (key != 7 && key != 6 && key != 5)
					break;
				startQueued = true;
				break;

			default:
				break;
			}
			if (key == 0) {
				scrollOffset--;
				if (scrollOffset < 0)
					scrollOffset = 0;
			}
			// Scrolling down stops once the last 7 lines are showing.
			if (key == 1 && scrollOffset < visibleCount - 7)
				scrollOffset++;
			if (key == 4)
				confirm();
			if (key == 6)
				confirm();
			if (key == 5)
				goBack();
			if (key == 18)
				cancel();
			break;
		}
	}

	/**
	 * Back key on text pages: page 8 returns to the main menu (0), the level page (9) to level
	 * choice (5), the level result (12) records progress and returns to the main menu, and page
	 * 100 returns to it too; other states cancel only if a left label is shown.
	 */
	public final void goBack() {
		switch (getState()) {
		case 8:
			setState((byte) 0);
			owner.requestSwitch(1000);
			return;

		case 9:
			setState((byte) 5);
			owner.requestSwitch(1000);
			return;

		// Finishing a level unlocks the next one. After level 5 (level==6), the count of unlocked
		// campaigns moves on in the 1012 and 1014 campaigns.
		case 12:
			// Progress rises by one when the next level number passes it. Example: finishing level
			// 2 with progress 2 gives 3; replaying level 1 with progress 3 leaves it.
			int level = owner.level;
			level++;
			if (owner.campaign == 1012 && level > owner.settings.humanProgress)
				owner.settings.humanProgress++;
			if (owner.campaign == 1013 && level > owner.settings.predatorProgress)
				owner.settings.predatorProgress++;
			if (owner.campaign == 1014 && level > owner.settings.alienProgress)
				owner.settings.alienProgress++;
			if (level == 6) {
				if (owner.campaign == 1012) {
					if (AVPMidlet.gameCanvas.settings.campaignsUnlocked == 1)
						AVPMidlet.gameCanvas.settings.campaignsUnlocked++;
					AVPMidlet.gameCanvas.settings.save();
				}
				if (owner.campaign == 1014) {
					if (AVPMidlet.gameCanvas.settings.campaignsUnlocked == 2)
						AVPMidlet.gameCanvas.settings.campaignsUnlocked++;
					AVPMidlet.gameCanvas.settings.save();
				}
			} else {
				// Below 6 the owner moves on to the next level; at 6 it keeps the last one.
				owner.level = level;
			}
			AVPMidlet.gameCanvas.settings.save();
			setState((byte) 0);
			owner.requestSwitch(1000);
			return;

		case 100:
			setState((byte) 0);
			owner.requestSwitch(1000);
			return;

		default:
			if (leftLabel != "")
				cancel();
			return;
		}
	}

	/**
	 * Confirm: menus forward it as key 7 through keyPressed. Pages 6, 7 and 10 go back to
	 * returnState, 8 moves to the level page, 9 queues the start, 11 returns to the main menu and
	 * 100 starts the credits.
	 */
	public final void confirm() {
		if (!isTextScreen()) {
			keyPressed(7);
			return;
		}
		switch (getState()) {
		case 6:
			setState(returnState);
			owner.requestSwitch(1000);
			return;

		case 7:
			setState(returnState);
			owner.requestSwitch(1000);
			return;

		case 8:
			setState((byte) 9);
			return;

		case 9:
			startQueued = true;
			return;

		case 10:
			setState(returnState);
			owner.requestSwitch(1000);
			return;

		case 11:
			setState((byte) 0);
			owner.requestSwitch(1000);
			return;

		// Same progress and unlock steps as goBack, but then it shows the next level's page (9),
		// or after the fifth level the campaign's ending page (11).
		case 12:
			int level = owner.level;
			level++;
			if (owner.campaign == 1012 && level > owner.settings.humanProgress)
				owner.settings.humanProgress++;
			if (owner.campaign == 1013 && level > owner.settings.predatorProgress)
				owner.settings.predatorProgress++;
			if (owner.campaign == 1014 && level > owner.settings.alienProgress)
				owner.settings.alienProgress++;
			if (level == 6) {
				setState((byte) 11);
				if (owner.campaign == 1012) {
					if (AVPMidlet.gameCanvas.settings.campaignsUnlocked == 1)
						AVPMidlet.gameCanvas.settings.campaignsUnlocked++;
					AVPMidlet.gameCanvas.settings.save();
				}
				if (owner.campaign == 1014) {
					if (AVPMidlet.gameCanvas.settings.campaignsUnlocked == 2)
						AVPMidlet.gameCanvas.settings.campaignsUnlocked++;
					AVPMidlet.gameCanvas.settings.save();
				}
			} else {
				owner.level = level;
				setState((byte) 9);
			}
			AVPMidlet.gameCanvas.settings.save();
			break;

		case 100:
			startCredits();
			setState((byte) 0);
			owner.requestSwitch(1000);
			return;

		default:
			break;
		}
	}

	/**
	 * Acts on a chosen menu row. The current row is saved for this state and the selection reset
	 * to 0 before the state changes, so setState can restore the new state's own saved row.
	 */
	public final void activate(int choice) {
		if (creditsShown)
			return;
		if (getState() < 13)
			savedSelections[getState()] = menuSelected;
		menuSelected = 0;
		switch (getState()) {
		// Main menu rows: 0 campaign choice (3), 1 sound menu (2), 2 and 3 the text pages 10 and 6
		// that return here, 4 page 100.
		case 0:
			if (choice == 0)
				setState((byte) 3);
			if (choice == 1)
				setState((byte) 2);
			if (choice == 2) {
				returnState = getState();
				setState((byte) 10);
				owner.requestSwitch(1000);
			}
			if (choice == 3) {
				returnState = getState();
				setState((byte) 6);
				owner.requestSwitch(1000);
			}
			if (choice == 4) {
				setState((byte) 100);
				return;
			}
			break;

		case 1:
			// State 1 rows: 0 resumes play on screen 1000, 1 leaves that screen for the main menu.
			if (choice == 0) {
				setState((byte) 13);
				owner.setScreen(1000);
			}
			if (choice == 1) {
				owner.findScreen(1000).exit();
				setState((byte) 0);
				owner.requestSwitch(1000);
				return;
			}
			break;

		case 2:
			// Toggles sound, starts or stops the music and replaces the single row with the text
			// for the new setting.
			owner.settings.soundOn = !owner.settings.soundOn;
			System.out.println("isSound: " + owner.settings.soundOn);
			try {
				if (owner.settings.soundOn)
					AVPMidlet.musicPlayer.start();
				else
					AVPMidlet.musicPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			resetMenuSelection();
			if (owner.settings.soundOn) {
				addMenuItem(StringTable.strings[40]);
				return;
			}
			addMenuItem(StringTable.strings[41]);
			return;

		case 3:
			// Rows at or past campaignsUnlocked are locked and ignored.
			if (choice >= owner.settings.campaignsUnlocked)
				return;
			if (choice == 0)
				owner.campaign = 1012;
			// Choice 1 maps to campaign 1014 and choice 2 to 1013, not in numeric order.
			if (choice == 2)
				owner.campaign = 1013;
			if (choice == 1)
				owner.campaign = 1014;
			setState((byte) 5);
			return;

		case 4:
			if (choice == 0) {
				returnState = getState();
				setState((byte) 10);
				owner.requestSwitch(1000);
			}
			if (choice == 1) {
				returnState = getState();
				setState((byte) 7);
				owner.requestSwitch(1000);
			}
			if (choice == 2) {
				returnState = getState();
				setState((byte) 6);
				owner.requestSwitch(1000);
				return;
			}
			break;

		case 5:
			// Level rows: row n starts level n + 1 if n is below the campaign's progress. Example:
			// progress 2 allows rows 0 and 1, levels 1 and 2. The saved row is kept per campaign
			// for setState(5).
			int i = 1;
			if (owner.campaign == 1012) {
				i = owner.settings.humanProgress;
				humanSelection = savedSelections[getState()];
			}
			if (owner.campaign == 1013) {
				i = owner.settings.predatorProgress;
				predatorSelection = savedSelections[getState()];
			}
			if (owner.campaign == 1014) {
				i = owner.settings.alienProgress;
				alienSelection = savedSelections[getState()];
			}
			if (choice >= i)
				return;
			choice++;
			owner.level = choice;
			// Setting state 1 first also makes owner.fromMainMenu false before the state moves on to 9.
			setState((byte) 1);
			setState((byte) 9);
			owner.requestSwitch(1000);
			break;
		default:
			break;
		}
	}

	/**
	 * Marks the credits as shown and saves the settings; render takes over from here.
	 */
	public final void startCredits() {
		creditsShown = true;
		creditsStart = System.currentTimeMillis();
		AVPMidlet.gameCanvas.settings.save();
	}

	/**
	 * Cancel in menus saves the row and goes up one level: states 2 and 4 return to the main menu
	 * or to the state 1 menu, as owner.fromMainMenu says, campaign choice returns to the main menu
	 * and level choice to campaign choice. Text pages ignore it.
	 */
	public final void cancel() {
		if (isTextScreen())
			return;
		savedSelections[getState()] = menuSelected;
		// On the state 1 menu the selection is kept.
		if (getState() != 1)
			menuSelected = 0;
		switch (getState()) {
		case 2:
			if (owner.fromMainMenu) {
				setState((byte) 0);
				return;
			}
			setState((byte) 1);
			return;

		case 3:
			setState((byte) 0);
			return;

		case 4:
			if (owner.fromMainMenu) {
				setState((byte) 0);
				return;
			}
			setState((byte) 1);
			return;

		case 5:
			if (owner.campaign == 1012)
				humanSelection = savedSelections[getState()];
			if (owner.campaign == 1013)
				predatorSelection = savedSelections[getState()];
			if (owner.campaign == 1014)
				alienSelection = savedSelections[getState()];
			setState((byte) 3);
			break;

		default:
			break;
		}
	}

	/**
	 * Enters a state: restores its saved row (states below 13), then rebuilds the menu rows, soft
	 * key labels and text for it. The text pages wrap their text into wrappedLines here, and
	 * states 0 and 1 set owner.fromMainMenu, which cancel reads.
	 */
	public final void setState(byte state) {
		this.state = state;
		if (getState() < 13)
			menuSelected = savedSelections[getState()];
		switch (getState()) {
		case 0:
			resetMenuSelection();
			owner.fromMainMenu = true;
			addMenuItem(StringTable.strings[32]);
			addMenuItem(StringTable.strings[35]);
			addMenuItem(StringTable.strings[34]);
			addMenuItem(StringTable.strings[44]);
			addMenuItem(StringTable.strings[36]);
			setLeftLabel("");
			setRightLabel(StringTable.strings[25]);
			return;

		case 1:
			resetMenuSelection();
			owner.fromMainMenu = false;
			addMenuItem(StringTable.strings[45]);
			addMenuItem(StringTable.strings[33]);
			setLeftLabel("");
			setRightLabel(StringTable.strings[25]);
			return;

		case 2:
			resetMenuSelection();
			if (owner.settings.soundOn)
				addMenuItem(StringTable.strings[40]);
			else
				addMenuItem(StringTable.strings[41]);
			setRightLabel(StringTable.strings[25]);
			setLeftLabel(StringTable.strings[26]);
			return;

		case 3:
			resetMenuSelection();
			addMenuItem(StringTable.strings[37]);
			addMenuItem(StringTable.strings[38]);
			addMenuItem(StringTable.strings[39]);
			setRightLabel(StringTable.strings[25]);
			setLeftLabel(StringTable.strings[26]);
			return;

		case 4:
			resetMenuSelection();
			addMenuItem(StringTable.strings[42]);
			addMenuItem(StringTable.strings[43]);
			addMenuItem(StringTable.strings[44]);
			setRightLabel(StringTable.strings[25]);
			setLeftLabel(StringTable.strings[26]);
			return;

		case 5:
			resetMenuSelection();
			lockImage = images[25];
			addMenuItem(StringTable.strings[46]);
			addMenuItem(StringTable.strings[47]);
			addMenuItem(StringTable.strings[48]);
			addMenuItem(StringTable.strings[49]);
			addMenuItem(StringTable.strings[50]);
			setRightLabel(StringTable.strings[25]);
			setLeftLabel(StringTable.strings[26]);
			// The level row is restored per campaign, overriding the row taken from
			// savedSelections above.
			if (owner.campaign == 1012)
				menuSelected = humanSelection;
			if (owner.campaign == 1013)
				menuSelected = predatorSelection;
			if (owner.campaign == 1014) {
				menuSelected = alienSelection;
				return;
			}
			break;

		case 6:
			setRightLabel(StringTable.strings[27]);
			setLeftLabel("");
			currentText = StringTable.strings[0];
			splitText(currentText, getScreenWidth() - 10);
			return;

		case 7:
			currentText = StringTable.strings[1];
			splitText(currentText, getScreenWidth() - 10);
			setRightLabel(StringTable.strings[27]);
			setLeftLabel("");
			return;

		case 8:
			currentText = StringTable.strings[18];
			splitText(currentText, getScreenWidth() - 10);
			setRightLabel(StringTable.strings[28]);
			setLeftLabel(StringTable.strings[29]);
			return;

		// Level text for campaign 1012 starts at string 2, for 1013 at 7 and for 1014 at 12, with
		// five levels each.
		case 9:
			startQueued = false;
			int level = owner.level;
			if (owner.campaign == 1012)
				currentText = StringTable.strings[2 + level - 1];
			// Example: campaign 1013 at level 2 uses string 8.
			if (owner.campaign == 1013)
				currentText = StringTable.strings[7 + level - 1];
			if (owner.campaign == 1014)
				currentText = StringTable.strings[12 + level - 1];
			splitText(currentText, getScreenWidth() - 10);
			setRightLabel(StringTable.strings[27]);
			setLeftLabel(StringTable.strings[26]);
			return;

		case 10:
			currentText = StringTable.strings[17];
			splitText(currentText, getScreenWidth() - 10);
			setRightLabel(StringTable.strings[27]);
			setLeftLabel("");
			return;

		case 11:
			switch (owner.campaign) {
			case 1012:
				currentText = StringTable.strings[19];
				break;

			case 1013:
				currentText = StringTable.strings[21];
				break;

			case 1014:
				currentText = StringTable.strings[20];
				break;

			default:
				break;
			}
			splitText(currentText, getScreenWidth() - 10);
			setRightLabel(StringTable.strings[27]);
			setLeftLabel("");
			return;

		case 12:
			switch (owner.campaign) {
			case 1012:
				currentText = StringTable.strings[22];
				break;

			case 1013:
				currentText = StringTable.strings[24];
				break;

			case 1014:
				currentText = StringTable.strings[23];
				break;

			default:
				break;
			}
			splitText(currentText, getScreenWidth() - 10);
			setRightLabel(StringTable.strings[31]);
			if (owner.level == 6)
				setRightLabel(StringTable.strings[27]);
			setLeftLabel(StringTable.strings[30]);
			break;

		case 100:
			splitText(StringTable.strings[66], getScreenWidth() - 10);
			setRightLabel(StringTable.strings[28]);
			setLeftLabel(StringTable.strings[29]);
			return;

		default:
			break;
		}
	}

	public final byte getState() {
		return state;
	}

	/**
	 * States above 5 count as text pages, 13 (play) and 100 included; keyPressed handles 13 before
	 * this test.
	 */
	public final boolean isTextScreen() {
		return getState() > 5;
	}

	/**
	 * During play, acts as key 5 and opens the state 1 menu.
	 */
	public final void pause() {
		if (getState() == 13)
			keyPressed(5);
	}
}
