/*
 * Drives the game end to end through its menus and play. Each @Test method only hands the name of
 * its matching Body method to Emulator.run, which runs that body in the MIDlet's class loader so
 * it sees the live game's statics. The bodies press keys, poll screen states with awaitState and
 * assert on the canvas, the screen and the settings. Tests share one running MIDlet: start calls
 * restart to get a fresh one, exit ends it so the next run starts another, and settings spans an
 * exit to check what the record store brings back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * One test for each job of the game, played with keys in the running MIDlet. Each @Test runs the
 * method of the same name with "Body" appended inside the MIDlet (see Emulator).
 */
public class GameTest extends Emulator {

    @Test
    public void start() throws Throwable {
        // restart gives a fresh MIDlet, so the splash can still be seen even when other tests have
        // already passed it.
        restart();
        run(GameTest.class, "startBody");
    }

    public void startBody() {
        // Gives the new MIDlet time to load its strings before the splash checks.
        sleep(300);
        assertFalse("the splash shows first", canvas().running);
        assertNull(canvas().gameScreen);
        assertNotNull("the splash text is loaded", StringTable.strings[64]);
        mainMenu();
        // The five main-menu entries in menu order, taken from the loaded table, so the check
        // holds for whatever text the language file gives.
        String[] items = {StringTable.strings[32], StringTable.strings[35], StringTable.strings[34],
            StringTable.strings[44], StringTable.strings[36]};
        assertEquals(5, screen().getMenuCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(items[i], screen().getMenuItem(i));
        }
    }

    @Test
    public void menuNavigation() throws Throwable {
        run(GameTest.class, "menuNavigationBody");
    }

    public void menuNavigationBody() {
        mainMenu();
        // The selection starts at 0 here, so up must wrap to 4 and down must come back to 0.
        press(UP);
        assertEquals("up wraps to the last item", 4, screen().getMenuSelected());
        press(DOWN);
        assertEquals("down wraps to the first item", 0, screen().getMenuSelected());
        // Item 1 is taken twice, first with the right soft key and then with SELECT, to show that
        // both keys open state 2 and that coming back with the left soft key keeps item 1
        // selected.
        press(DOWN);
        press(RIGHT_SOFT);
        awaitState(2, 1000);
        press(LEFT_SOFT);
        awaitState(0, 1000);
        assertEquals(1, screen().getMenuSelected());
        press(SELECT);
        awaitState(2, 1000);
        press(LEFT_SOFT);
        awaitState(0, 1000);
    }

    @Test
    public void campaignChoice() throws Throwable {
        run(GameTest.class, "campaignChoiceBody");
    }

    public void campaignChoiceBody() {
        mainMenu();
        // Only the first campaign is open, so choosing items 1 or 2 must leave the screen in state
        // 3.
        canvas().settings.campaignsUnlocked = 1;
        choose(0);
        awaitState(3, 1000);
        assertEquals(StringTable.strings[38], screen().getMenuItem(1));
        choose(1);
        assertEquals("the Alien campaign is locked", 3, screen().getState());
        choose(2);
        assertEquals("the Predator campaign is locked", 3, screen().getState());
        choose(0);
        awaitState(5, 1000);
        // The first campaign's id is 1012; the other tests load its levels by that id.
        assertEquals(1012, canvas().campaign);
        assertEquals(StringTable.strings[50], screen().getMenuItem(4));
    }

    @Test
    public void levelChoice() throws Throwable {
        run(GameTest.class, "levelChoiceBody");
    }

    public void levelChoiceBody() {
        mainMenu();
        canvas().settings.campaignsUnlocked = 1;
        // humanProgress 1 opens only the first level of campaign 1012, so item 1 of the list stays
        // locked.
        canvas().settings.humanProgress = 1;
        choose(0);
        choose(0);
        awaitState(5, 1000);
        choose(1);
        assertEquals("level 2 is locked", 5, screen().getState());
        // Item 0 opens the briefing, state 9 with text entry 2; the left soft key goes back to the
        // list and the right soft key starts the level.
        choose(0);
        awaitState(9, 1000);
        assertText(2);
        press(LEFT_SOFT);
        awaitState(5, 1000);
        choose(0);
        awaitState(9, 1000);
        press(RIGHT_SOFT);
        awaitState(13, 2000);
        assertEquals(1, canvas().level);
        assertEquals(0, player().kind);
        // The start is the center of cell column 3, 16 * 4 - 8 = 56, at y 16 * 28 = 448, with
        // 16-pixel cells.
        assertEquals(16 * 4 - 8, player().centerX);
        assertEquals(16 * 28, player().centerY);
        assertEquals("captured humans", 1, screen().humanTotal);
        assertEquals("predators", 1, screen().predatorTotal);
        assertEquals("aliens", 1, screen().alienTotal);
        assertEquals("pickups", 5, screen().pickupTotal);

        // Map 6 lies past the file's end, so the read fails and the tiles set here stay: twelve
        // markers of each kind for pools of 11.
        canvas().paused = true;
        // The wait lets the paused loop stop before the test writes tiles and reloads the map.
        sleep(50);
        byte[] codes = {15, 19, 22, 30};
        for (int x = 0; x < 12; x++) {
            for (int k = 0; k < 4; k++) {
                // Each of the four codes fills one row of twelve cells, row 5 + k, columns 10 to
                // 21, at index column + row * 46.
                screen().tileData[10 + x + (5 + k) * 46] = codes[k];
            }
        }
        try {
            // Twelve markers of each kind against pools of 11 must give totals of exactly 11.
            screen().loadMap(1012, 6);
            assertEquals("the first 11 captured humans", 11, screen().humanTotal);
            assertEquals(11, screen().predatorTotal);
            assertEquals(11, screen().alienTotal);
            assertEquals(11, screen().pickupTotal);
        } finally {
            // Reloads map 1 and unpauses, so later tests in the same MIDlet start from the normal
            // level.
            screen().loadMap(1012, 1);
            canvas().paused = false;
        }
    }

    @Test
    public void playMovesAndPicksUp() throws Throwable {
        run(GameTest.class, "playMovesAndPicksUpBody");
    }

    public void playMovesAndPicksUpBody() {
        load(1012, 1);
        Unit p = player();
        // Cell centers are 16 * cell + 8, so 104 walks onto cell 6, where the gun lies.
        walkTo(6 * 16 + 8);
        assertEquals("the gun on the floor is picked up", 1, p.weapon);
        // The gun comes with 11 hits; holding SELECT for 100 ms must fire and spend at least one.
        assertEquals(11, p.hitsLeft);
        hold(SELECT, 100);
        assertTrue("a shot is fired", p.hitsLeft < 11);

        walkTo(4 * 16 + 8);
        int floor = p.centerY;
        int top = floor;
        canvas().keyPressed(UP);
        // Samples y every 10 ms for about 300 ms and keeps the smallest, since y grows downward
        // and the top of the jump is its minimum.
        for (int i = 0; i < 30; i++, sleep(10)) {
            top = Math.min(top, p.centerY);
        }
        canvas().keyReleased(UP);
        // More than 10 pixels up counts as a jump; a second later the player must be back within 1
        // pixel of the floor.
        assertTrue("the player jumps", top < floor - 10);
        sleep(1000);
        assertEquals("and lands", floor, p.centerY, 1);

        // 9 * 16 + 2 = 146 puts the player on the ladder; holding up for 1.5 s must climb to y
        // 400, row 25.
        walkTo(9 * 16 + 2);
        hold(UP, 1500);
        assertEquals("the ladder leads up to the ledge", 25 * 16, p.centerY);
        // Health is lowered to 50 so the +50 pickup on the ledge has room to show, ending at 100.
        p.health = 50;
        walkTo(15 * 16 + 4);
        assertEquals("the rifle on the ledge is picked up", 2, p.weapon);
        assertEquals(4, p.hitsLeft);
        assertEquals("health +50 is picked up", 100, p.health);
    }

    @Test
    public void playFights() throws Throwable {
        run(GameTest.class, "playFightsBody");
    }

    public void playFightsBody() {
        load(1013, 1);
        // In campaign 1013 the player is a predator; 14 pixels left of humans[0] puts the human
        // within a melee blow.
        Unit human = screen().humans[0];
        player().centerX = human.centerX - 14;
        hold(SELECT, 100);
        assertTrue("the predator strikes the human in melee", human.health < 45);

        load(1012, 1);
        Unit predator = screen().predators[0];
        int start = predator.centerX;
        // The player stands 56 pixels left of the predator; within 2 s the predator must close
        // more than 20 pixels and cause damage.
        player().centerX = start - 56;
        sleep(2000);
        assertTrue("the predator chases the player", predator.centerX < start - 20);
        assertTrue("and hurts the player", player().health < player().maxHealth);
    }

    @Test
    public void win() throws Throwable {
        run(GameTest.class, "winBody");
    }

    public void winBody() {
        // With humanProgress 1 this is the last open level, so winning it must raise the progress
        // to 2.
        canvas().settings.humanProgress = 1;
        load(1012, 1);
        // 16 * 17 - 8 = 264 is the center of cell 16; standing there rescues, and the won state 12
        // must not come before 2.5 s.
        player().centerX = 16 * 17 - 8;
        long rescued = System.currentTimeMillis();
        awaitState(12, 5000);
        assertTrue("the level-won screen waits for the timer", System.currentTimeMillis() - rescued > 2500);
        assertText(22);
        // The right soft key on the won screen opens the next level's briefing, text entry 3, with
        // level set to 2.
        press(RIGHT_SOFT);
        awaitState(9, 1000);
        assertEquals(2, canvas().level);
        assertEquals("level 2 is unlocked", 2, canvas().settings.humanProgress);
        assertText(3);

        canvas().settings.campaignsUnlocked = 1;
        // Winning level 5 ends the campaign: state 11 with text 19, and campaignsUnlocked rises to
        // 2.
        canvas().settings.humanProgress = 5;
        load(1012, 5);
        player().centerX = 16 * 17 - 8;
        awaitState(12, 5000);
        press(RIGHT_SOFT);
        awaitState(11, 1000);
        assertText(19);
        assertEquals("the Alien campaign opens", 2, canvas().settings.campaignsUnlocked);
    }

    @Test
    public void lose() throws Throwable {
        run(GameTest.class, "loseBody");
    }

    public void loseBody() {
        load(1012, 1);
        // A blow of 1000 from kind 1, not the player's own kind 0, kills the player and leads to
        // the lost state 8.
        Unit.applyDamage(player(), 0, 1000, 1, false);
        awaitState(8, 5000);
        assertText(18);
        // The right soft key on the lost screen retries through the briefing; after a second death
        // the left soft key returns to the main menu.
        press(RIGHT_SOFT);
        awaitState(9, 1000);
        assertText(2);
        press(RIGHT_SOFT);
        awaitState(13, 2000);
        // Lets the reloaded level run before the second blow.
        sleep(300);
        Unit.applyDamage(player(), 0, 1000, 1, false);
        awaitState(8, 5000);
        press(LEFT_SOFT);
        awaitState(0, 1000);
    }

    @Test
    public void pause() throws Throwable {
        run(GameTest.class, "pauseBody");
    }

    public void pauseBody() {
        load(1012, 1);
        // Walks 20 pixels and lets the player settle, so x is a still position to compare after
        // the pause.
        walkTo(player().centerX + 20);
        sleep(100);
        int x = player().centerX;
        // The left soft key in play opens the pause menu, state 1, whose item 0 resumes.
        press(LEFT_SOFT);
        awaitState(1, 1000);
        assertEquals(StringTable.strings[45], screen().getMenuItem(0));
        choose(0);
        awaitState(13, 1000);
        assertEquals("the level goes on where it was", x, player().centerX);
        assertEquals(10, screen().loadStep);
        // hideNotify and showNotify are the calls the platform makes when the canvas leaves and
        // comes back into view; an unchanged lastFrameTime over 100 ms shows that the loop is
        // waiting.
        canvas().hideNotify();
        assertEquals("hiding the game pauses it", 1, screen().getState());
        sleep(100);
        long frame = canvas().lastFrameTime;
        sleep(100);
        assertEquals("the loop waits while hidden", frame, canvas().lastFrameTime);
        canvas().showNotify();
        sleep(100);
        assertTrue("and goes on when shown", canvas().lastFrameTime > frame);
        // Item 1 of the pause menu leads back to the main menu.
        choose(1);
        awaitState(0, 1000);
    }

    @Test
    public void sound() throws Throwable {
        run(GameTest.class, "soundBody");
    }

    public void soundBody() {
        mainMenu();
        // Sound is forced on first, so the two SELECT presses turn it off and back on, and the
        // item text follows each change.
        canvas().settings.soundOn = true;
        choose(1);
        awaitState(2, 1000);
        assertEquals(StringTable.strings[40], screen().getMenuItem(0));
        press(SELECT);
        assertFalse(canvas().settings.soundOn);
        assertEquals(StringTable.strings[41], screen().getMenuItem(0));
        press(SELECT);
        assertTrue(canvas().settings.soundOn);
        assertEquals(StringTable.strings[40], screen().getMenuItem(0));
        // The windowless emulator has no music player, so musicPlayer stays null even with sound
        // on.
        assertNull("the host has no music player", AVPMidlet.musicPlayer);
        press(LEFT_SOFT);
        awaitState(0, 1000);
    }

    @Test
    public void helpAndAbout() throws Throwable {
        run(GameTest.class, "helpAndAboutBody");
    }

    public void helpAndAboutBody() {
        mainMenu();
        choose(2);
        awaitState(10, 1000);
        assertText(17);
        // shown renders the screen to an image, so comparing the pixel arrays shows whether a key
        // changed what is drawn.
        int[] first = shown();
        press(DOWN);
        assertFalse("the help scrolls down", Arrays.equals(first, shown()));
        press(UP);
        assertArrayEquals("and back up", first, shown());
        press(RIGHT_SOFT);
        awaitState(0, 1000);

        choose(3);
        awaitState(6, 1000);
        assertText(0);
        int[] about = shown();
        press(DOWN);
        assertArrayEquals("a short text does not scroll", about, shown());
        // A changed version string must change the drawn about screen.
        String version = AVPMidlet.version;
        AVPMidlet.version = version + "1";
        assertFalse("the version is shown", Arrays.equals(about, shown()));
        AVPMidlet.version = version;
        press(RIGHT_SOFT);
        awaitState(0, 1000);
    }

    @Test
    public void exit() throws Throwable {
        run(GameTest.class, "exitBody");
    }

    public void exitBody() {
        mainMenu();
        // Item 4 asks for confirmation in state 100; the left soft key cancels and the right one
        // exits.
        choose(4);
        awaitState(100, 1000);
        assertText(66);
        press(LEFT_SOFT);
        awaitState(0, 1000);
        choose(4);
        // The canvas is kept here because destroyApp clears AVPMidlet.gameCanvas; it must still
        // run after 2 s and be destroyed within 2 s more.
        MainCanvas game = canvas();
        press(RIGHT_SOFT);
        sleep(2000);
        assertTrue("the credits show for 3 s", game.running);
        awaitDestroyed(2000);
        assertFalse(game.running);
    }

    @Test
    public void settings() throws Throwable {
        // The first body exits the MIDlet, so run starts a new one for the second, which reads
        // what was stored.
        run(GameTest.class, "settingsBeforeExitBody");
        run(GameTest.class, "settingsAfterRestartBody");
    }

    public void settingsBeforeExitBody() {
        mainMenu();
        canvas().settings.campaignsUnlocked = 2;
        canvas().settings.humanProgress = 3;
        canvas().settings.alienProgress = 2;
        canvas().settings.soundOn = true;
        choose(1);
        // Sound was set on and is toggled off here, so a stored false shows that the last change
        // is what gets saved.
        press(SELECT);
        press(LEFT_SOFT);
        choose(4);
        press(RIGHT_SOFT);
        awaitDestroyed(5000);
    }

    public void settingsAfterRestartBody() {
        mainMenu();
        assertEquals(2, canvas().settings.campaignsUnlocked);
        assertEquals(3, canvas().settings.humanProgress);
        // predatorProgress is not set in the first body; the second body expects 1 for it.
        assertEquals(1, canvas().settings.predatorProgress);
        assertEquals(2, canvas().settings.alienProgress);
        assertFalse(canvas().settings.soundOn);
        // With campaignsUnlocked at 2, item 1 now reaches the level list and sets campaign 1014.
        choose(0);
        choose(1);
        awaitState(5, 1000);
        assertEquals("the Alien campaign stays open", 1014, canvas().campaign);
    }

    /** Moves the selection to a menu item and takes it with the right soft key. */
    static void choose(int item) {
        // Presses down at most ten times; the menus wrap, so this reaches any item of a menu with
        // up to ten entries.
        for (int i = 0; i < 10 && screen().getMenuSelected() != item; i++) {
            press(DOWN);
        }
        press(RIGHT_SOFT);
    }

    /** The pixels of the current screen as the game draws it. */
    static int[] shown() {
        // render draws into the image's graphics, and getRGB copies the pixels out row by row with
        // a scan length of 176.
        Image image = Image.createImage(176, 204);
        screen().render(image.getGraphics());
        int[] pixels = new int[176 * 204];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 204);
        return pixels;
    }
}
