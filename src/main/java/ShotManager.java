import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the live projectiles and runs hits between shots or melee areas and every unit.
 */
final class ShotManager {
    protected int[] ranges;
    protected int[] cooldowns;
    protected Vector shots;
    protected Projectile shot0Up;
    protected Projectile shot0Down;
    protected Projectile shot1Up;
    protected Projectile shot1Down;
    protected Projectile shot2Up;
    protected Projectile shot2Down;
    protected Projectile shot3Up;
    protected Projectile shot3Down;
    protected GameScreen game;

    ShotManager(GameScreen game) {
        // Both tables are indexed by the shooter's weapon; ranges apply to player shots and
        // cooldowns to enemy shots.
        this.ranges = new int[9];
        this.cooldowns = new int[9];
        this.game = game;
        this.shots = new Vector();
        this.cooldowns[0] = 14;
        this.cooldowns[1] = 11;
        this.cooldowns[2] = 63;
        this.cooldowns[3] = 140;
        this.cooldowns[4] = 50;
        this.cooldowns[5] = 40;
        this.cooldowns[6] = 18;
        this.cooldowns[7] = 18;
        this.cooldowns[8] = 18;
        this.ranges[0] = 15;
        this.ranges[1] = 16;
        this.ranges[2] = 140;
        this.ranges[3] = 140;
        this.ranges[4] = 50;
        this.ranges[5] = 40;
        this.ranges[6] = 30;
        this.ranges[7] = 40;
        this.ranges[8] = 50;
        // Prototype shots for weapons 0 to 3, one per vertical direction; fireShot copies them
        // instead of firing them.
        this.shot0Up = new Projectile(0, 0, 0, -1, 0);
        this.shot0Down = new Projectile(0, 0, 0, 1, 0);
        this.shot1Up = new Projectile(1, 0, 0, -1, 0);
        this.shot1Down = new Projectile(1, 0, 0, 1, 0);
        this.shot2Up = new Projectile(2, 0, 0, -1, 0);
        this.shot2Down = new Projectile(2, 0, 0, 1, 0);
        this.shot3Up = new Projectile(3, 0, 0, -1, 0);
        this.shot3Down = new Projectile(3, 0, 0, 1, 0);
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
     * Uses a 2x2 box centred on the shot. It only expires when applyDamage reports a hit, so a
     * shot can pass through a target that takes no damage.
     */
    protected final void checkHitTarget(Projectile shot, Unit target, Unit owner) {
        if (target != null) {
            Rect targetBounds = new Rect();
            Unit.updateBounds(target, targetBounds);
            Rect shotBounds;
            (shotBounds = new Rect()).x = shot.posX - 1;
            shotBounds.y = shot.posY - 1;
            shotBounds.height = 2;
            shotBounds.width = 2;
            // Checking expired here stops one shot from damaging more than one unit in the same
            // pass.
            if (targetBounds.intersects(shotBounds) && !shot.expired && Unit.applyDamage(target, shot.kind, shot.range, shot.distance, owner == this.game.player)) {
                shot.expired = true;
            }

        }
    }

    /**
     * Unlike a shot, an area hit can damage every unit it overlaps, the attacker included if its
     * own box overlaps.
     */
    protected final void applyHitAll(Rect area, int weapon, int range, int style, Unit attacker) {
        this.applyHit(area, this.game.player, weapon, range, style, attacker);

        for(int i = 0; i < 11; ++i) {
            this.applyHit(area, this.game.humans[i], weapon, range, style, attacker);
            this.applyHit(area, this.game.aliens[i], weapon, range, style, attacker);
            this.applyHit(area, this.game.predators[i], weapon, range, style, attacker);
        }

    }

    protected final void applyHit(Rect area, Unit target, int weapon, int range, int style, Unit attacker) {
        if (target != null) {
            Rect targetBounds = new Rect();
            Unit.updateBounds(target, targetBounds);
            if (targetBounds.intersects(area)) {
                Unit.applyDamage(target, weapon, range, style, attacker == this.game.player);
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
                shot = shooter.reversed ? this.shot0Up.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 19) : this.shot0Down.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 19);
                break;
            case 1:
                shot = shooter.reversed ? this.shot1Up.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 19) : this.shot1Down.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 19);
                break;
            case 2:
                // The forward-facing weapon 2 shot starts 12 pixels left of centre.
                shot = shooter.reversed ? this.shot2Up.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 19) : this.shot2Down.spawnCopy(shooter.kind, shooter.centerX - 12, shooter.centerY - 19);
                break;
            case 3:
                shot = shooter.reversed ? this.shot3Up.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 24) : this.shot3Down.spawnCopy(shooter.kind, shooter.centerX, shooter.centerY - 24);
        }

        if (shot != null) {
            // The copy's damage field serves as the minimum number of ticks between shots.
            if (shooter.elapsed - shooter.lastTick > (long)shot.damage) {
                shot.range = shooter == this.game.player ? this.ranges[shooter.weapon] : this.cooldowns[shooter.weapon];
                shot.owner = shooter;
                shooter.lastTick = shooter.elapsed;
                this.shots.addElement(shot);
                return true;
            } else {
                return false;
            }
        } else {
            // no projectile for this weapon: hit everything in the half of the body facing forward
            Rect area = new Rect();
            Unit.updateBounds(shooter, area);
            // Halving the width and, when facing forward, moving x by the new width keeps only the
            // front half. A 30-wide box at x=10 becomes 15 wide at x=25.
            area.width >>= 1;
            if (!shooter.reversed) {
                area.x += area.width;
            }

            // Only kinds 1 and 2 strike, every 360 and 300 ticks; other kinds return true without
            // dealing damage.
            if (shooter.kind == 1 && shooter.elapsed - shooter.lastTick > 360L) {
                shooter.lastTick = shooter.elapsed;
                if (shooter == this.game.player) {
                    this.applyHitAll(area, shooter.weapon, this.ranges[shooter.weapon], shooter.kind, shooter);
                } else {
                    this.applyHitAll(area, shooter.weapon, this.cooldowns[shooter.weapon], shooter.kind, shooter);
                }
            }

            if (shooter.kind == 2 && shooter.elapsed - shooter.lastTick > 300L) {
                shooter.lastTick = shooter.elapsed;
                if (shooter == this.game.player) {
                    this.applyHitAll(area, shooter.weapon, this.ranges[shooter.weapon], shooter.kind, shooter);
                } else {
                    this.applyHitAll(area, shooter.weapon, this.cooldowns[shooter.weapon], shooter.kind, shooter);
                }
            }

            return true;
        }
    }

    public final void paintShots(Graphics g) {
        for(int i = 0; i < this.shots.size(); ++i) {
            // Only shots whose hit flag is set are drawn.
            if (((Projectile)this.shots.elementAt(i)).hit) {
                Image image;
                if ((image = ((Projectile)this.shots.elementAt(i)).image) != null) {
                    // Leftward shots use drawMapImageLeft and all others drawMapImageRight.
                    if (((Projectile)this.shots.elementAt(i)).velocityX < 0) {
                        this.game.drawMapImageLeft(g, ((Projectile)this.shots.elementAt(i)).posX, ((Projectile)this.shots.elementAt(i)).posY, image);
                    } else {
                        this.game.drawMapImageRight(g, ((Projectile)this.shots.elementAt(i)).posX, ((Projectile)this.shots.elementAt(i)).posY, image);
                    }
                }
            }
        }

    }

    /**
     * Every shot moves and is tested first, then expired ones are removed. Removing from the end
     * keeps the indices of unvisited elements valid.
     */
    public final void updateShots() {
        int i;
        for(i = 0; i < this.shots.size(); ++i) {
            ((Projectile)this.shots.elementAt(i)).advance();
            this.checkHit((Projectile)this.shots.elementAt(i), ((Projectile)this.shots.elementAt(i)).owner);
        }

        for(i = this.shots.size() - 1; i >= 0; --i) {
            if (((Projectile)this.shots.elementAt(i)).expired) {
                this.shots.removeElementAt(i);
            }
        }

    }
}
