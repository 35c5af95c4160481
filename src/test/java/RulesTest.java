/*
 * Checks single game rules by calling the game's methods directly: damage, pickups, shots and
 * strikes, the string and short tables, line of sight and rectangle overlap. The bodies that need
 * a level first load level 1 of campaign 1012 and pause the canvas through onHeldLevel, so only
 * the test moves units. They then place units, set their clocks or rewrite tiles, and undo these
 * changes in a finally so the shared MIDlet is left as later tests expect. Helpers turn cell
 * numbers into pixel centers and find a pickup by its cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The rules the jobs rest on, checked on the first human level with the game loop held still, so
 * that only the test moves the units.
 */
public class RulesTest extends Emulator {

    @Test
    public void applyDamage() throws Throwable {
        run(RulesTest.class, "applyDamageBody");
    }

    public void applyDamageBody() {
        onHeldLevel();
        try {
            for (int kind = 0; kind < 3; kind++) {
                // For each kind, a blow from its own kind is refused; one from the next kind,
                // (kind + 1) % 3, takes 10 of 100, and 500 more ends at 0 in state 9. The last
                // argument sets hitFlag.
                Unit unit = new Unit(screen(), kind);
                assertFalse("no damage from the same kind", Unit.applyDamage(unit, 0, 10, kind, true));
                assertEquals(100, unit.health);
                assertTrue(Unit.applyDamage(unit, 0, 10, (kind + 1) % 3, false));
                assertEquals(90, unit.health);
                assertFalse(unit.hitFlag);
                assertTrue(Unit.applyDamage(unit, 0, 500, (kind + 1) % 3, true));
                assertTrue(unit.hitFlag);
                assertEquals(0, unit.health);
                assertEquals(9, unit.state);
                // A dead unit takes no blow from the third kind either.
                assertFalse("no damage after death", Unit.applyDamage(unit, 0, 10, (kind + 2) % 3, true));
            }
            // With kind 2's blow and the flag true a human ends in state 8; the same blow with the
            // flag false gives state 9.
            Unit human = new Unit(screen(), 0);
            Unit.applyDamage(human, 0, 500, 2, true);
            assertEquals("an alien's own blow leaves a human in state 8", 8, human.state);
            assertFalse("no damage in state 8", Unit.applyDamage(human, 0, 10, 1, true));
            human = new Unit(screen(), 0);
            Unit.applyDamage(human, 0, 500, 2, false);
            assertEquals(9, human.state);
            // pendingAction stays 0 for a unit that is not the player; the player's death sets it
            // to 2.
            assertEquals("an AI unit's death starts no timer", 0, screen().pendingAction);
            Unit.applyDamage(player(), 0, 1000, 1, false);
            assertEquals("the player's death starts the lost timer", 2, screen().pendingAction);
        } finally {
            // Clears the timer before unpausing, so the held level does not go on to the lost
            // state.
            screen().pendingAction = 0;
            canvas().paused = false;
        }
    }

    @Test
    public void checkPickup() throws Throwable {
        run(RulesTest.class, "checkPickupBody");
    }

    public void checkPickupBody() {
        onHeldLevel();
        Unit human = player();
        try {
            // At the starting 155 health the pickup at (5, 27) stays armed; at 140 it is taken and
            // health stops at 155.
            pickUp(human, 5, 27);
            assertEquals("no health is taken at full health", 155, human.health);
            assertTrue(cell(5, 27).armed);
            human.health = 140;
            pickUp(human, 5, 27);
            assertEquals("health stops at the maximum", 155, human.health);
            assertFalse(cell(5, 27).armed);
            // The pickup at (6, 27) gives weapon 1 with 11 hits.
            pickUp(human, 6, 27);
            assertEquals(1, human.weapon);
            assertEquals(11, human.hitsLeft);

            // The screen's player is swapped to a predator and then an alien, because only the
            // screen's player picks up.
            Unit predator = new Unit(screen(), 1);
            predator.weapon = 5;
            screen().player = predator;
            pickUp(predator, 12, 24);
            assertEquals("a predator leaves the human's rifle", 5, predator.weapon);
            assertTrue(cell(12, 24).armed);
            // Rewriting the cell with code 42 gives a pickup the predator does take: weapon 3 with
            // 4 hits.
            cell(12, 24).set(12, 24, 42);
            pickUp(predator, 12, 24);
            assertEquals(3, predator.weapon);
            assertEquals(4, predator.hitsLeft);

            Unit alien = new Unit(screen(), 2);
            alien.weapon = 6;
            alien.health = 50;
            screen().player = alien;
            // The alien leaves the code-40 pickup armed, and the pickup at (18, 24) lifts its
            // health from 50 to 100.
            cell(15, 24).set(15, 24, 40);
            pickUp(alien, 15, 24);
            assertEquals("an alien takes no weapon", 6, alien.weapon);
            assertTrue(cell(15, 24).armed);
            pickUp(alien, 18, 24);
            assertEquals(100, alien.health);

            // (18, 24) is armed again and offered to the human, who is no longer the screen's
            // player.
            cell(18, 24).armed = true;
            pickUp(human, 18, 24);
            assertTrue("only the player picks up", cell(18, 24).armed);
        } finally {
            // Puts the human back as the player for later tests.
            screen().player = human;
            canvas().paused = false;
        }
    }

    @Test
    public void fireShot() throws Throwable {
        run(RulesTest.class, "fireShotBody");
    }

    public void fireShotBody() {
        onHeldLevel();
        try {
            ShotManager effects = screen().effects;
            Unit human = player();
            int shots = effects.shots.size();
            // elapsed is the unit's clock in ms: 400 ms after a shot is too soon, while 600 ms is
            // allowed again.
            human.elapsed = 10000;
            assertTrue(effects.fireShot(human));
            human.elapsed = 10400;
            assertFalse("a pistol shot cools down for 500 ms", effects.fireShot(human));
            human.elapsed = 10600;
            assertTrue(effects.fireShot(human));
            // Only the two accepted shots add projectiles to the list.
            assertEquals(shots + 2, effects.shots.size());

            // Copies of the left and right templates, each advanced six times, must both have
            // expired, the left one no later than the right.
            Projectile left = effects.shot0Left.spawnCopy(0, 0, 0), right = effects.shot0Right.spawnCopy(0, 0, 0);
            for (int i = 0; i < 6; i++) {
                left.advance();
                right.advance();
            }
            assertTrue(right.expired);
            assertTrue("a shot to the left expires as near", left.expired);

            // A kind-1 unit with weapon 5 strikes aliens[0] from 30 pixels and rests 360 ms; a
            // kind-2 unit with weapon 6 strikes predators[0] and rests 300 ms.
            strikes(1, 5, screen().aliens[0], 30, 360);
            strikes(2, 6, screen().predators[0], 30, 300);
        } finally {
            canvas().paused = false;
        }
    }

    /** A striker of the kind stands left of the target: it hits only when facing it and rested. */
    private static void strikes(int kind, int weapon, Unit target, int gap, int rest) {
        Unit striker = new Unit(screen(), kind);
        striker.weapon = weapon;
        striker.centerX = target.centerX - gap;
        striker.centerY = target.centerY;
        Unit.setIdle(striker);
        int shots = screen().effects.shots.size();
        // At elapsed 1000 the first strike lands without adding a projectile; at 1000 + rest the
        // unit is still resting, so health holds.
        striker.elapsed = 1000;
        target.health = 100;
        assertTrue(screen().effects.fireShot(striker));
        assertTrue("kind " + kind + " strikes in melee", target.health < 100);
        assertEquals("a strike fires no shot", shots, screen().effects.shots.size());
        int struck = target.health;
        striker.elapsed = 1000 + rest;
        screen().effects.fireShot(striker);
        assertEquals("kind " + kind + " rests between strikes", struck, target.health);
        // At 1001 + 2 * rest the rest after the first strike is over, so only the reversed facing
        // can keep health at struck.
        striker.elapsed = 1001 + 2 * rest;
        striker.reversed = true;
        screen().effects.fireShot(striker);
        assertEquals("a strike hits only in front", struck, target.health);
    }

    @Test
    public void stringTableLoad() throws Throwable {
        // Loads the table in the test's own class loader first; the body then checks the MIDlet's
        // separate copy of the table.
        StringTable.load("/en.lng");
        assertTrue("found outside the emulator's class loader too", StringTable.strings[67] != null);
        run(RulesTest.class, "stringTableLoadBody");
    }

    public void stringTableLoadBody() {
        // Both failed loads must throw with these messages and leave the earlier table in place,
        // checked through entry 32.
        String play = StringTable.strings[32];
        try {
            StringTable.load("/missing.lng");
            fail("a missing file is reported");
        } catch (IOException e) {
            assertEquals("/missing.lng: File not found", e.getMessage());
        }
        try {
            StringTable.load("/short.lng");
            fail("a wrong count is reported");
        } catch (IOException e) {
            assertEquals("Wrong string count: 2", e.getMessage());
        }
        assertEquals("the loaded table stays", play, StringTable.strings[32]);
    }

    @Test
    public void readShortTable() throws Throwable {
        run(RulesTest.class, "readShortTableBody");
    }

    public void readShortTableBody() throws IOException {
        // Per the asserts, a count of 2 followed by -1 makes each row carry its own length: row 0
        // is length 1 holding 7, row 1 length 3 holding -1, 300 and 9. The second table's count 2
        // and length 2 share one length, followed by 1 to 4 in row order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeByte(-1);
        out.writeByte(1);
        out.writeShort(7);
        out.writeByte(3);
        out.writeShort(-1);
        out.writeShort(300);
        out.writeShort(9);
        out.writeByte(2);
        out.writeByte(2);
        for (int i = 1; i <= 4; i++) {
            out.writeShort(i);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        short[][] own = GameScreen.readShortTable(in);
        assertEquals("each row its own length", 1, own[0].length);
        assertEquals(7, own[0][0]);
        assertEquals(3, own[1].length);
        assertEquals(-1, own[1][0]);
        assertEquals(300, own[1][1]);
        // Both tables come from one stream, so the first read must take exactly its own bytes.
        short[][] fixed = GameScreen.readShortTable(in);
        assertEquals("one length for every row", 2, fixed[1].length);
        assertEquals(4, fixed[1][1]);
    }

    @Test
    public void hasLineOfSight() throws Throwable {
        run(RulesTest.class, "hasLineOfSightBody");
    }

    public void hasLineOfSightBody() {
        onHeldLevel();
        GameScreen level = screen();
        try {
            // The last argument limits the steps: 7 is enough for this six-cell span, 96 pixels,
            // and 6 is not.
            assertTrue(level.hasLineOfSight(player(), at(2), at(27), at(8), at(27), 7));
            assertFalse("out of steps", level.hasLineOfSight(player(), at(2), at(27), at(8), at(27), 6));
            // From (15, 27) straight up to (15, 22), the ledge between them blocks the view.
            assertFalse("the ledge hides", level.hasLineOfSight(player(), at(15), at(27), at(15), at(22), 10));
            // Tile code 2 at (5, 27) blocks the path that was clear; the finally sets it back to
            // 0.
            level.tileData[5 + 27 * 46] = 2;
            assertFalse("a wall hides", level.hasLineOfSight(player(), at(2), at(27), at(8), at(27), 10));
        } finally {
            level.tileData[5 + 27 * 46] = 0;
            canvas().paused = false;
        }
    }

    @Test
    public void rectIntersects() {
        // Edges that only touch do not count: a box from 0 to 10 meets one starting at 10 in
        // neither direction, while one starting at 9 overlaps by a pixel.
        Rect box = new Rect(0, 0, 10, 10);
        assertFalse("touching at the right", box.intersects(new Rect(10, 0, 10, 10)));
        assertFalse("touching below", box.intersects(new Rect(0, 10, 10, 10)));
        assertFalse("touching at the left", new Rect(10, 0, 10, 10).intersects(box));
        assertTrue(box.intersects(new Rect(9, 9, 10, 10)));
    }

    private static void onHeldLevel() {
        load(1012, 1);
        // Pausing with a short wait stops the loop from moving units; each body unpauses in its
        // finally.
        canvas().paused = true;
        sleep(50);
    }

    private static int at(int cell) {
        // Center of a 16-pixel cell: cell 2 gives 40.
        return cell * 16 + 8;
    }

    private static void pickUp(Unit unit, int x, int y) {
        screen().checkPickup(unit, at(x), at(y));
    }

    private static MapCell cell(int x, int y) {
        // Searches only the first pickupTotal entries and throws if no pickup lies at the cell.
        for (int t = 0; t < screen().pickupTotal; t++) {
            if (screen().pickups[t].cellX == x && screen().pickups[t].cellY == y) {
                return screen().pickups[t];
            }
        }
        throw new IllegalStateException("no pickup at " + x + "," + y);
    }
}
