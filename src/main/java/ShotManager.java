/*
 * Manages the live projectiles and melee strikes. For weapons 0 to 3, fireShot copies a per-weapon
 * prototype, stamps it with the shooter and damage from one of two tables, and queues it. Other
 * weapons strike a box in front of the shooter at once. updateShots moves each queued shot and
 * tests it against the player and slots 0 to 10 of the human, alien and predator pools in
 * GameScreen, then removes expired shots. paintShots draws them through GameScreen's map drawing.
 * Unit.updateBounds and Unit.applyDamage supply the boxes and the outcome of each hit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ShotManager {
    protected int[] playerDamage;
    protected int[] enemyDamage;
    protected Vector shots;
    protected Projectile shot0Left;
    protected Projectile shot0Right;
    protected Projectile shot1Left;
    protected Projectile shot1Right;
    protected Projectile shot2Left;
    protected Projectile shot2Right;
    protected Projectile shot3Left;
    protected Projectile shot3Right;
    protected GameScreen game;

    ShotManager(GameScreen game) {
        // Both tables are indexed by the shooter's weapon; playerDamage applies to player shots
        // and enemyDamage to enemy shots.
        this.playerDamage = new int[9];
        this.enemyDamage = new int[9];
        this.game = game;
        this.shots = new Vector();
        // Example: an enemy using weapon 3 deals 140, while the player using weapon 0 deals 15.
        // Both tables have 9 entries, so a weapon above 8 cannot be looked up.
        this.enemyDamage[0] = 14;
        this.enemyDamage[1] = 11;
        this.enemyDamage[2] = 63;
        this.enemyDamage[3] = 140;
        this.enemyDamage[4] = 50;
        this.enemyDamage[5] = 40;
        this.enemyDamage[6] = 18;
        this.enemyDamage[7] = 18;
        this.enemyDamage[8] = 18;
        this.playerDamage[0] = 15;
        this.playerDamage[1] = 16;
        this.playerDamage[2] = 140;
        this.playerDamage[3] = 140;
        this.playerDamage[4] = 50;
        this.playerDamage[5] = 40;
        this.playerDamage[6] = 30;
        this.playerDamage[7] = 40;
        this.playerDamage[8] = 50;
        // Prototype shots for weapons 0 to 3, one per direction; fireShot copies them
        // instead of firing them.
        this.shot0Left = new Projectile(0, 0, 0, -1, 0);
        this.shot0Right = new Projectile(0, 0, 0, 1, 0);
        this.shot1Left = new Projectile(1, 0, 0, -1, 0);
        this.shot1Right = new Projectile(1, 0, 0, 1, 0);
        this.shot2Left = new Projectile(2, 0, 0, -1, 0);
        this.shot2Right = new Projectile(2, 0, 0, 1, 0);
        this.shot3Left = new Projectile(3, 0, 0, -1, 0);
        this.shot3Right = new Projectile(3, 0, 0, 1, 0);
    }

    /**
     * Tests the shot against the player and slots 0 to 10 of each unit pool, then expires it
     * when isBlocked reports false at its position.
     */
    protected final void checkHit(Projectile shot, Unit owner) {
        this.checkHitTarget(shot, this.game.player, owner);

        for(int i = 0; i < 11; ++i) {
            this.checkHitTarget(shot, this.game.humans[i], owner);
            this.checkHitTarget(shot, this.game.aliens[i], owner);
            this.checkHitTarget(shot, this.game.predators[i], owner);
        }

        if (!this.game.isBlocked(shot.posX, shot.posY)) {
            shot.expired = true;
        }

    }

    /**
     * Builds a 2 by 2 box from posX - 1 and posY - 1 and tests it against the target's bounds. The
     * shot expires only when applyDamage returns true. Once it has expired, later targets in the
     * same check are skipped.
     */
    protected final void checkHitTarget(Projectile shot, Unit target, Unit owner) {
        if (target != null) {
            // A fresh Rect per target is filled by updateBounds.
            Rect targetBounds = new Rect();
            Unit.updateBounds(target, targetBounds);
            Rect shotBounds = new Rect();
            shotBounds.x = shot.posX - 1;
            shotBounds.y = shot.posY - 1;
            shotBounds.height = 2;
            shotBounds.width = 2;
            if (targetBounds.intersects(shotBounds) && !shot.expired && Unit.applyDamage(target, shot.kind, shot.damage, shot.ownerKind, owner == this.game.player)) {
                shot.expired = true;
            }

        }
    }

    /**
     * Unlike a shot, a strike area hits every overlapping unit among the player and slots 0 to 10
     * of each pool.
     */
    protected final void applyHitAll(Rect area, int weapon, int damage, int attackerKind, Unit attacker) {
        this.applyHit(area, this.game.player, weapon, damage, attackerKind, attacker);

        for(int i = 0; i < 11; ++i) {
            this.applyHit(area, this.game.humans[i], weapon, damage, attackerKind, attacker);
            this.applyHit(area, this.game.aliens[i], weapon, damage, attackerKind, attacker);
            this.applyHit(area, this.game.predators[i], weapon, damage, attackerKind, attacker);
        }

    }

    /**
     * Null slots are skipped. The last argument tells applyDamage whether the player made the hit.
     */
    protected final void applyHit(Rect area, Unit target, int weapon, int damage, int attackerKind, Unit attacker) {
        if (target != null) {
            Rect targetBounds = new Rect();
            Unit.updateBounds(target, targetBounds);
            if (targetBounds.intersects(area)) {
                Unit.applyDamage(target, weapon, damage, attackerKind, attacker == this.game.player);
            }

        }
    }

    /**
     * Fires a projectile for weapons 0 to 3; any other weapon makes a melee strike instead. Returns
     * false only when a projectile is still cooling down.
     */
    public final boolean fireShot(Unit shooter) {
        Projectile shot = null;
        switch(shooter.weapon) {
            case 0:
                // Shots start 19 pixels above centerY (24 for weapon 3). reversed picks the
                // leftward prototype.
                shot = shooter.reversed ? this.shot0Left.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 19) : this.shot0Right.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 19);
                break;
            case 1:
                shot = shooter.reversed ? this.shot1Left.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 19) : this.shot1Right.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 19);
                break;
            case 2:
                // The forward-facing weapon 2 shot starts 12 pixels left of centre.
                shot = shooter.reversed ? this.shot2Left.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 19) : this.shot2Right.spawnCopy(shooter.kind, shooter.centerX - 12, shooter.centerY - 19);
                break;
            case 3:
                shot = shooter.reversed ? this.shot3Left.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 24) : this.shot3Right.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 24);
        }

        if (shot != null) {
            // The copy's cooldown is the minimum number of ticks between shots.
            if (shooter.elapsed - shooter.lastTick > shot.cooldown) {
                // Example: a cooldown of 10 with lastTick 100 fires at elapsed 111 but not at 110,
                // since the gap must exceed the cooldown. Damage comes from playerDamage only for
                // the player; every other shooter uses enemyDamage.
                shot.damage = shooter == this.game.player ? this.playerDamage[shooter.weapon] : this.enemyDamage[shooter.weapon];
                shot.owner = shooter;
                shooter.lastTick = shooter.elapsed;
                this.shots.addElement(shot);
                return true;
            } else {
                // On cooldown the copy is discarded without being queued.
                return false;
            }
        } else {
            // no projectile for this weapon: hit everything in the half of the body facing forward
            Rect area = new Rect();
            Unit.updateBounds(shooter, area);
            // Example: bounds at x 40 with width 21 become width 10, because the shift drops the
            // odd pixel. Facing right, the box then moves to x 50; facing left, it stays at x 40.
            area.width >>= 1;
            if (!shooter.reversed) {
                area.x += area.width;
            }

            // Only kinds 1 and 2 strike, and only when more than 360 or more than 300 ticks have
            // passed since the last one. Any other kind does nothing, yet the method still returns
            // true.
            if (shooter.kind == 1 && shooter.elapsed - shooter.lastTick > 360L) {
                shooter.lastTick = shooter.elapsed;
                if (shooter == this.game.player) {
                    this.applyHitAll(area, shooter.weapon, this.playerDamage[shooter.weapon], shooter.kind, shooter);
                } else {
                    this.applyHitAll(area, shooter.weapon, this.enemyDamage[shooter.weapon], shooter.kind, shooter);
                }
            }

            if (shooter.kind == 2 && shooter.elapsed - shooter.lastTick > 300L) {
                shooter.lastTick = shooter.elapsed;
                if (shooter == this.game.player) {
                    this.applyHitAll(area, shooter.weapon, this.playerDamage[shooter.weapon], shooter.kind, shooter);
                } else {
                    this.applyHitAll(area, shooter.weapon, this.enemyDamage[shooter.weapon], shooter.kind, shooter);
                }
            }

            return true;
        }
    }

    public final void paintShots(Graphics g) {
        for(int i = 0; i < this.shots.size(); ++i) {
            Projectile shot = (Projectile)this.shots.elementAt(i);
            // Only visible shots are drawn.
            if (shot.visible) {
                Image image = shot.image;
                if (image != null) {
                    // Leftward shots use drawMapImageLeft and all others drawMapImageRight.
                    if (shot.velocityX < 0) {
                        this.game.drawMapImageLeft(g, shot.posX, shot.posY, image);
                    } else {
                        this.game.drawMapImageRight(g, shot.posX, shot.posY, image);
                    }
                }
            }
        }

    }

    public final void updateShots() {
        int i;
        for(i = 0; i < this.shots.size(); ++i) {
            Projectile shot = (Projectile)this.shots.elementAt(i);
            // Each shot moves before its hit test, so the test uses its new position.
            shot.advance();
            this.checkHit(shot, shot.owner);
        }

        // Removal waits until every shot has moved and been tested. Walking from the end keeps the
        // indices of shots not yet visited valid.
        for(i = this.shots.size() - 1; i >= 0; --i) {
            if (((Projectile)this.shots.elementAt(i)).expired) {
                this.shots.removeElementAt(i);
            }
        }

    }
}
