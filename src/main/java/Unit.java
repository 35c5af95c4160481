/*
 * Holds the position, movement, combat and animation state of one actor, and static helpers act on
 * a passed Unit. The helpers branch on kind 0, 1 or 2. The set* helpers pick a sprite from the
 * GameScreen fields by kind and by the reversed flag, and set stepSpeed or jumpSpeed. setSprite
 * restarts the per-unit tracker only when the sprite really changes. paintSprite rebuilds bounds
 * from the centre, offsets and sprite size, converts them to screen space, advances and draws the
 * animation, then draws either a label or an HP bar. applyDamage lowers health, clamps it at zero
 * and moves a dead unit to state 8 or 9.
 */
import javax.microedition.lcdui.Graphics;

final class Unit {

	// ─── Position & transform ──────────────────────────────────────────────
	public int centerX, centerY;   // world-space centre position
	public int offsetX, offsetY;   // draw offsets relative to centre
	/**
	 * Written only by setTargetX, which stores x plus 32.
	 */
	public int targetX;

	// ─── Identity ──────────────────────────────────────────────────────────
	public int kind;
	public AnimatedSprite sprite;  // current animation state

	// ─── State flags ───────────────────────────────────────────────────────
	public boolean enraged;
	/**
	 * reset sets this true only for kind 2.
	 */
	public boolean climbsAnywhere;
	public boolean hasTarget;
	public boolean aiControlled;
	public boolean climbingUp;

	// ─── Timing ────────────────────────────────────────────────────────────
	public int ticks;
	public long lastTick;
	/**
	 * paintSprite compares elapsed with leaveTime to decide whether a rescued unit still shows its
	 * label.
	 */
	public long elapsed;
	public long leaveTime;

	// ─── Movement & combat ─────────────────────────────────────────────────
	public int stepSpeed;
	public int jumpSpeed;
	public int state;
	/**
	 * For kind 0, weapons 1 and 2 use up hitsLeft. For kind 1, weapon 3 uses it up and changes to
	 * weapon 5 at zero.
	 */
	public int weapon;

	// ─── Stats ─────────────────────────────────────────────────────────────
	public int health;
	public int maxHealth;
	public int hitsLeft;
	public boolean downHeld;

	// ─── Draw bounds ───────────────────────────────────────────────────────
	public Rect bounds;

	// ─── Movement state ────────────────────────────────────────────────────
	public int jumpStartY, startX, startY;
	public boolean falling;
	/**
	 * Picks the *Left sprite sets and the negative speeds throughout the helpers.
	 */
	public boolean reversed;
	public boolean blocking;
	public boolean gone;

	/**
	 * Per-unit animation cursor. Sprites are started, stopped, ticked and drawn through it, so
	 * several units can share one AnimatedSprite.
	 */
	public AnimCursor tracker;
	public boolean attacking;
	public boolean moving;

	// ─── Misc ──────────────────────────────────────────────────────────────
	public boolean hitFlag;
	public int dodgeTimer;
	public Unit target;
	public GameScreen game;
	public int dodgeFlags;

	public boolean canCrouch;
	public boolean canJump;

    public boolean leftHeld;
    public boolean fireHeld;
    public boolean facingLeft;
    public boolean rescued;
    public boolean rightHeld;
    public boolean upHeld;
    boolean initialized = false;
    public int velocityX;
    public int velocityY;

	// ------------------------------------------------------------------
	Unit(GameScreen game, int kind) {
		// bounds and tracker must exist before reset runs, because reset writes bounds fields and
		// calls tracker.reset(). If reset came first it would throw a NullPointerException.
		this.game = game;
		this.kind = kind;
		bounds = new Rect(0, 0, 0, 0);
		jumpStartY = 0;
		startX = 0;
		startY = 0;
		tracker = new AnimCursor();
		reset();
	}

	// ------------------------------------------------------------------
	public final void reset() {
		// reset leaves sprite, reversed, hitsLeft and the held-input flags as they were. weapon is
		// cleared only for kind 0.
		initialized=true;
		centerY = 0;
		centerX =0 ;
		ticks = 0;
		stepSpeed = 0;

		lastTick = 0;
		bounds.height = 0;
		bounds.width = 0;
		bounds.y = 0;
		bounds.x = 0;
		jumpStartY = 0;
		startY = 0;
		startX = 0;
		offsetX = 0;
		offsetY = 0;
		state = 0;
		aiControlled = true;
		canCrouch = true;
		canJump = true;
		climbsAnywhere = false;
		hasTarget = false;
		enraged = false;
		blocking = false;
		gone = false;
		maxHealth = 100;
		// maxHealth is set first, so health starts full at 100.
		health = maxHealth;
		tracker.reset();
		dodgeTimer = 0;
		hitFlag = false;
		attacking = false;
		rescued = false;
		leaveTime = 0;

		// A kind outside 0 to 2 keeps the defaults, with canCrouch and canJump both true.
		switch (kind) {
			case 0:
				weapon = 0;
				canCrouch = true;
				canJump = true;
				break;

			case 1:
				canCrouch = false;
				canJump = true;
				break;

			case 2:
				canCrouch = false;
				canJump = false;
				climbsAnywhere = true;
				break;
		}
	}

	// ------------------------------------------------------------------
	public static final void updateBounds(Unit unit, Rect box) {
		// With no sprite, box is left unchanged. The box is padded 2 px on every side. Example:
		// centre (100,200), sprite width 20, halfHeight 30, zero offsets gives x=100-10-2=88,
		// y=200-30-2=168, width 24 and height 34.
		if (unit.sprite != null) {
			box.x = (unit.centerX - (unit.sprite.width >> 1))
					+ unit.offsetX - 2;
			box.y = (unit.centerY - unit.sprite.halfHeight)
					+ unit.offsetY - 2;
			box.width = unit.sprite.width + 4;
			box.height = unit.sprite.halfHeight + 4;
		}
	}

	// ------------------------------------------------------------------
	public static final void setTargetX(Unit unit, int x, int y) {
		// The y argument is ignored.
		unit.targetX = x + 32;
	}

	// ------------------------------------------------------------------
	public static final void setSprite(Unit unit, AnimatedSprite sprite) {
		// A null sprite or the current one is ignored. Calling this every frame therefore does not
		// restart the animation; only a real change reaches attachTracker.
		if (sprite != null && unit.sprite != sprite) {
			unit.sprite = sprite;
			attachTracker(unit);
		}
	}

	// ------------------------------------------------------------------
	public static final void attachTracker(Unit unit) {
		if (unit.sprite != null && unit.tracker != null) {
			unit.sprite.startState(unit.tracker);
		}
	}

	// ------------------------------------------------------------------
	public static final void detachTracker(Unit unit) {
		if (unit.sprite != null && unit.tracker != null) {
			unit.sprite.stopState(unit.tracker);
		}
	}

	// ------------------------------------------------------------------
	public static final int getReach(Unit unit) {
		// Kind 0 measures the left-facing idle sprite and kinds 1 and 2 the right-facing one. Any
		// other kind has reach 0.
		switch (unit.kind) {
			case 0:
				return unit.game.humanIdleLeft.width;
			case 1:
				return unit.game.predatorIdleRight.width;
			case 2:
				return unit.game.alienIdleRight.width;
			default:
				return 0;
		}
	}

	// ------------------------------------------------------------------
	public static final void paint(Graphics graphics, Unit unit) {
		paintSprite(graphics, unit);
	}

	// ------------------------------------------------------------------
	public static final void paintSprite(Graphics graphics, Unit unit) {
		if (unit.sprite == null)
			return;

		// Same placement as updateBounds but without the padding. bounds is overwritten on every
		// paint, so afterwards it holds screen coordinates.
		unit.bounds.x = (unit.centerX
				- (unit.sprite.width >> 1)) + unit.offsetX;
		unit.bounds.y = (unit.centerY
				- unit.sprite.halfHeight) + unit.offsetY;
		unit.bounds.width = unit.sprite.width;
		unit.bounds.height = unit.sprite.halfHeight;
		unit.bounds.x = unit.game.toScreenX(unit.bounds.x);
		unit.bounds.y = unit.game.toScreenY(unit.bounds.y);

		// The tracker is advanced before drawing, so each paint shows the next animation step.
		unit.sprite.tickState(unit.tracker);
		unit.sprite.drawAtState(graphics, unit.bounds.x,
				unit.bounds.y, unit.tracker);

		// ── HP bar ────────────────────────────────────────────────────
		int hpPct = 0;
		// The guard avoids dividing by zero. Example: health 40 of 100 gives 40. That is below 75
		// and below 50 but not below 25, so barColor ends as 0xFF6F00.
		if (unit.maxHealth > 0)
			hpPct = (unit.health * 100) / unit.maxHealth;

		int barColor = 0x00FF00;
		if (hpPct < 75) barColor = 0xFFCF00;
		if (hpPct < 50) barColor = 0xFF6F00;
		if (hpPct < 25) barColor = 0xFF0000;

		// A rescued unit never gets an HP bar, even after its label stops at leaveTime.
		if (unit.rescued) {
			// ── Rescued: show label ───────────────────────────────────
			if (unit.elapsed < unit.leaveTime) {
				int labelX = unit.centerX;
				// The label sits 18 px above the sprite's top and is moved by half of offsetY.
				int labelY = unit.centerY
						+ (unit.offsetY >> 1)
						- 18
						- unit.sprite.halfHeight;
				int screenX = unit.game.toScreenX(labelX);
				int screenY = unit.game.toScreenY(labelY);

				graphics.setColor(0x00FFFFFF);
				// Subtracting half the text width centres the label on centerX.
				int labelW = unit.game.stringWidth(
						StringTable.strings[59]);
				unit.game.drawText(graphics,
						StringTable.strings[59],
						screenX - (labelW >> 1),
						screenY, 0, 0, 0);
			}

		} else if (unit.state != 8
				&& unit.aiControlled
				&& unit.health > 0) {
			// ── Normal HP bar ─────────────────────────────────────────
			int barX = unit.centerX - 12;
			// The bar starts 12 px left of centre and its full width is 24, so it is centred on
			// centerX. It sits 10 px above the sprite top.
			int barY = unit.centerY
					+ (unit.offsetY >> 1)
					- 10
					- unit.sprite.halfHeight;
			int screenX = unit.game.toScreenX(barX);
			int screenY = unit.game.toScreenY(barY);

			// Clip drawing to the bar's area
			graphics.setClip(screenX - 1, screenY - 1,
					26, 4);

			// The 26x4 dark background is 1 px larger than the 24x2 fill on every side, which
			// leaves a border.
			unit.game.fillScreenRect(graphics,
					screenX - 1, screenY - 1,
					26, 4, 0x404040);

			// Example: hpPct 40 gives 40*24/100 = 9 px of fill.
			unit.game.fillScreenRect(graphics,
					screenX, screenY,
					(hpPct * 24) / 100, 2,
					barColor);
		}
	}

	// ------------------------------------------------------------------
	public static final void setIdle(Unit unit) {
		// ticks is cleared here, while the walk, climb, crouch and attack helpers count it up.
		unit.ticks = 0;

		switch (unit.kind) {

		case 0:
			if (unit.reversed) {
				setSprite(unit, unit.game.humanIdleLeft);
			} else {
				setSprite(unit, unit.game.humanIdleRight);
			}
			break;

		case 1:
			if (unit.reversed) {
				setSprite(unit, unit.game.predatorIdleLeft);
			} else {
				setSprite(unit, unit.game.predatorIdleRight);
			}
			break;

		case 2:
			// Kind 2 clears both offsets, undoing the shifts from setFall and setClimb.
			unit.offsetX = 0;
			unit.offsetY = 0;
			if (unit.reversed) {
				setSprite(unit, unit.game.alienIdleLeft);
			} else {
				setSprite(unit, unit.game.alienIdleRight);
			}
			break;
		}
	}

	// ------------------------------------------------------------------
	public static final void setWalk(Unit unit) {
		// Kind 0 walks at ±5 and kinds 1 and 2 at ±6. Kinds outside 0 to 2 only get ticks counted.
		unit.ticks++;

		switch (unit.kind) {

		case 0:
			if (unit.reversed) {
				unit.stepSpeed = -5;
				setSprite(unit, unit.game.humanWalkLeft);
			} else {
				unit.stepSpeed = 5;
				setSprite(unit, unit.game.humanWalkRight);
			}
			break;

		case 1:
			if (unit.reversed) {
				setSprite(unit, unit.game.predatorWalkLeft);
				unit.stepSpeed = -6;
			} else {
				setSprite(unit, unit.game.predatorWalkRight);
				unit.stepSpeed = 6;
			}
			break;

		case 2:
			unit.offsetY = 0;
			if (unit.reversed) {
				setSprite(unit, unit.game.alienWalkLeft);
				unit.stepSpeed = -6;
			} else {
				setSprite(unit, unit.game.alienWalkRight);
				unit.stepSpeed = 6;
			}
			break;
		}
	}

	// ------------------------------------------------------------------
	public static final void setJump(Unit unit) {
		// Being enraged lowers jumpSpeed, from 35 to 27 for kind 0 and from 60 to 28 for kind 1.
		// Kind 1 keeps its current stepSpeed, and kind 2 has no jump case, so nothing changes for
		// it.
		switch (unit.kind) {

		case 0:
			unit.jumpSpeed = unit.enraged ? 27 : 35;
			if (unit.reversed) {
				unit.stepSpeed = -8;
				setSprite(unit, unit.game.humanJumpLeft);
			} else {
				unit.stepSpeed = 8;
				setSprite(unit, unit.game.humanJumpRight);
			}
			break;

		case 1:
			unit.jumpSpeed = unit.enraged ? 28 : 60;
			if (unit.reversed) {
				setSprite(unit, unit.game.predatorJumpLeft);
			} else {
				setSprite(unit, unit.game.predatorJumpRight);
			}
			break;
		}
	}

	// ------------------------------------------------------------------
	public static final void setFall(Unit unit) {
		switch (unit.kind) {

		case 0:
			if (unit.reversed) {
				// Kind 0 has no fall sprite of its own and reuses its idle sprite.
				setSprite(unit, unit.game.humanIdleLeft);
			} else {
				setSprite(unit, unit.game.humanIdleRight);
			}
			break;

		case 1:
			if (unit.reversed) {
				setSprite(unit, unit.game.predatorFallLeft);
			} else {
				setSprite(unit, unit.game.predatorFallRight);
			}
			break;

		case 2:
			// Kind 2 is raised 8 px while falling. setIdle, setWalk and stepMove reset offsetY to
			// 0.
			unit.offsetY = -8;
			if (unit.reversed) {
				setSprite(unit, unit.game.alienFallLeft);
			} else {
				setSprite(unit, unit.game.alienFallRight);
			}
			break;
		}
	}

	// ------------------------------------------------------------------
	public static final void updateAirSpeed(Unit unit) {
		// The tracker is stopped at the last frame. When the sprite is unchanged, setSprite does
		// not restart it, so the stop holds.
		if (unit.sprite != null && unit.sprite.isLastFrame(unit.tracker)) {
			unit.sprite.stopState(unit.tracker);
		}

		switch (unit.kind) {

		case 0:
			if (unit.reversed) {
				// Having a target cuts air speed, for example from ±3 to ±1 for kind 0.
				unit.stepSpeed = unit.hasTarget ? -1 : -3;
			} else {
				unit.stepSpeed = unit.hasTarget ? 1 : 3;
			}
			break;

		case 1:
			if (unit.reversed) {
				unit.stepSpeed = unit.hasTarget ? -3 : -6;
				// For kind 1, enraged overrides both cases with ±4.
				if (unit.enraged) unit.stepSpeed = -4;
			} else {
				unit.stepSpeed = unit.hasTarget ? 3 : 6;
				if (unit.enraged) unit.stepSpeed = 4;
			}
			break;

		case 2:
			if (unit.reversed) {
				unit.stepSpeed = unit.hasTarget ? -3 : -6;
			} else {
				unit.stepSpeed = unit.hasTarget ? 3 : 6;
			}
			break;
		}
	}

	// ------------------------------------------------------------------
	public static final void stepMove(Unit unit) {
		switch (unit.kind) {

		case 0:
			// All three kinds set targetX from startX. Only kind 0 also takes landing damage.
			setTargetX(unit, unit.startX, unit.startY);
			// The vertical drop is measured from jumpStartY, so jumpStartY has to hold the height at
			// which the fall began before this runs.
			int diffY = unit.startY - unit.jumpStartY;
			// Integer division truncates, so drops under 64 deal nothing. Example: a difference of
			// 100 gives 6, which is over 3, so the damage is (6-3)*6 = 18. A negative difference
			// never deals damage.
			diffY /= 16;
			if (diffY > 3) {
				// The source kind is -1, which never equals the unit's kind, and byPlayer is
				// false, so hitFlag stays unchanged.
				applyDamage(unit, 0, (diffY - 3) * 6, -1, false);
			}
			break;

		case 1:
			setTargetX(unit, unit.startX, unit.startY);
			break;

		case 2:
			unit.offsetY = 0;
			setTargetX(unit, unit.startX, unit.startY);
			break;
		}
	}

	// ------------------------------------------------------------------
	public static final void setClimb(Unit unit) {
		// climbingUp gives a negative jumpSpeed, and climbing down a positive one.
		unit.ticks++;

		switch (unit.kind) {

		case 0:
			setSprite(unit, unit.game.humanClimb);
			if (unit.climbingUp) {
				unit.jumpSpeed = -5;
			} else {
				unit.jumpSpeed = 5;
			}
			break;

		case 1:
			setSprite(unit, unit.game.predatorClimb);
			if (unit.climbingUp) {
				unit.jumpSpeed = -6;
			} else {
				unit.jumpSpeed = 6;
			}
			break;

		case 2:
			if (unit.climbingUp) {
				setSprite(unit, unit.game.alienClimbUp);
				if (unit.weapon == 8) {
					unit.offsetY = (unit.sprite.halfHeight >> 1) - 16;
				} else {
					// Shifting right by 0 leaves the value unchanged. Outside weapon 8 the full
					// halfHeight is used, against half of it in weapon 8.
					unit.offsetY = (unit.sprite.halfHeight >> 0) - 16;
				}
				unit.jumpSpeed = -6;
			} else {
				setSprite(unit, unit.game.alienClimbDown);
				unit.offsetY = 0;
				unit.jumpSpeed = 6;
			}
			break;
		}
	}

	// ------------------------------------------------------------------
	public static final void setClimbSideways(Unit unit) {
		// Moves sideways with the climb sprite. Kind 2 uses its crawl sprites and clears offsetY.
		unit.ticks++;

		switch (unit.kind) {

		case 0:
			setSprite(unit, unit.game.humanClimb);
			if (unit.reversed) {
				unit.stepSpeed = -5;
			} else {
				unit.stepSpeed = 5;
			}
			break;

		case 1:
			setSprite(unit, unit.game.predatorClimb);
			if (unit.reversed) {
				unit.stepSpeed = -6;
			} else {
				unit.stepSpeed = 6;
			}
			break;

		case 2:
			if (unit.reversed) {
				setSprite(unit, unit.game.alienCrawlLeft);
				unit.offsetY = 0;
				unit.stepSpeed = -6;
			} else {
				setSprite(unit, unit.game.alienCrawlRight);
				unit.offsetY = 0;
				unit.stepSpeed = 6;
			}
			break;
		}
	}

	// ------------------------------------------------------------------
	public static final void setCrouch(Unit unit) {
		// Every kind except 0 returns at once, without counting ticks.
		if (unit.kind != 0) return;

		unit.ticks++;
		if (unit.reversed) {
			setSprite(unit, unit.game.humanCrouchLeft);
			unit.stepSpeed = -4;
		} else {
			setSprite(unit, unit.game.humanCrouchRight);
			unit.stepSpeed = 4;
		}
	}

	// ------------------------------------------------------------------
	public static final void updateAction(Unit unit) {
		// Kind 0 fires on each call. Kinds 1 and 2 fire only when the attack animation reaches its
		// last frame.
		switch (unit.kind) {

		case 0:
			unit.attacking = false;
			boolean called = unit.game.effects.fireShot(unit);

			// A hit costs one of hitsLeft only in weapons 1 and 2. Other weapons can still apply the
			// effect for free.
			if ((unit.weapon == 1
					|| unit.weapon == 2) && called) {
				unit.hitsLeft--;
			}

			// Running out of hits resets weapon to 0 and clamps hitsLeft at 0.
			if (unit.hitsLeft <= 0) {
				unit.hitsLeft = 0;
				unit.weapon = 0;
				if (unit.reversed) {
					// Assigns sprite directly instead of calling setSprite, so the tracker is not
					// restarted for the idle sprite.
					unit.sprite = unit.game.humanIdleLeft;
				} else {
					unit.sprite = unit.game.humanIdleRight;
				}
			}

			if (called) {
				unit.attacking = true;
			}
			break;

		case 1:
			if (unit.reversed) {
				setSprite(unit, unit.game.predatorAttackLeft);
			} else {
				setSprite(unit, unit.game.predatorAttackRight);
			}
			// attacking is cleared first, so it stays true only on the call where fireShot reports
			// a shot.
			unit.attacking = false;

			if (unit.weapon == 3) {
				if (unit.sprite.isLastFrame(unit.tracker)) {
					if (unit.game.effects.fireShot(unit)) {
						unit.hitsLeft--;
						if (unit.hitsLeft <= 0) {
							unit.hitsLeft = 0;
							unit.weapon = 5;
						}
						unit.attacking = true;
					}
				}
			} else {
				// ticks is counted only outside weapon 3.
				unit.ticks++;
				if (unit.sprite.isLastFrame(unit.tracker)) {
					if (unit.game.effects.fireShot(unit)) {
						unit.attacking = true;
					}
				}
			}
			break;

		case 2:
			unit.ticks++;
			if (unit.reversed) {
				setSprite(unit, unit.game.alienAttackLeft);
			} else {
				setSprite(unit, unit.game.alienAttackRight);
			}
			if (unit.sprite.isLastFrame(unit.tracker)) {
				// Kind 2 sets attacking on the last frame whatever fireShot returns.
				unit.game.effects.fireShot(unit);
				unit.attacking = true;
			} else {
				unit.attacking = false;
			}
			break;
		}
	}

	// ------------------------------------------------------------------
	public static final void setDie(Unit unit) {
		// Stopping at the last frame before re-selecting works as in updateAirSpeed, because an
		// unchanged sprite is not restarted.
		if (unit.sprite != null && unit.sprite.isLastFrame(unit.tracker)) {
			unit.sprite.stopState(unit.tracker);
		}

		switch (unit.kind) {

		case 0:
			if (unit.reversed) {
				setSprite(unit, unit.game.humanDieLeft);
			} else {
				setSprite(unit, unit.game.humanDieRight);
			}
			break;

		case 1:
			if (unit.reversed) {
				setSprite(unit, unit.game.predatorDieLeft);
			} else {
				setSprite(unit, unit.game.predatorDieRight);
			}
			break;

		case 2:
			unit.offsetX = 0;
			unit.offsetY = 0;
			if (unit.reversed) {
				setSprite(unit, unit.game.alienDieLeft);
			} else {
				setSprite(unit, unit.game.alienDieRight);
			}
			break;
		}
	}

	// ------------------------------------------------------------------
	public static final void setCaptured(Unit unit) {
		// Only kind 0 has captured sprites. Other kinds return without any change.
		if (unit.kind != 0) return;

		if (unit.sprite != null && unit.sprite.isLastFrame(unit.tracker)) {
			unit.sprite.stopState(unit.tracker);
		}

		if (unit.reversed) {
			setSprite(unit, unit.game.humanCapturedLeft);
		} else {
			setSprite(unit, unit.game.humanCapturedRight);
		}
	}

	// ------------------------------------------------------------------
	public static final boolean applyDamage(Unit unit, int weapon, int dmg,
	int srcKind, boolean byPlayer) {
		// Returns false for a hit from the unit's own kind, for a unit already in state 8 or 9, or
		// for a kind outside 0 to 2. Any other hit returns true, even with zero damage. Example:
		// health 30 and dmg 40 from kind 2 with byPlayer set gives -10, clamped to 0, and state 8.
		switch (unit.kind) {

		case 0:
			if (srcKind == unit.kind) return false;
			if (unit.state == 9 || unit.state == 8) return false;

			unit.health -= dmg;
			// Health is clamped at 0. For kind 0, a killing hit from kind 2 with byPlayer set leads
			// to state 8, and any other killing blow to state 9.
			if (unit.health <= 0) {
				unit.health = 0;
				if (srcKind == 2 && byPlayer) {
					unit.state = 8;
				} else {
					unit.state = 9;
				}
				// The timer starts only when a player's unit dies. An AI-controlled unit's death
				// does not start it.
				if (!unit.aiControlled) {
					unit.game.startTimer(2);
				}
			}

			if (byPlayer) {
				unit.hitFlag = true;
			}
			return true;

		case 1:
			if (srcKind == unit.kind) return false;
			if (unit.state == 9 || unit.state == 8) return false;

			unit.health -= dmg;
			if (unit.health <= 0) {
				unit.health = 0;
				// Kinds 1 and 2 always go to state 9 on death, whatever the source.
				unit.state = 9;
				if (!unit.aiControlled) {
					unit.game.startTimer(2);
				}
			}

			if (byPlayer) {
				unit.hitFlag = true;
			}
			return true;

		case 2:
			if (srcKind == unit.kind) return false;
			if (unit.state == 9 || unit.state == 8) return false;

			unit.health -= dmg;
			if (unit.health <= 0) {
				unit.health = 0;
				unit.state = 9;
				if (!unit.aiControlled) {
					unit.game.startTimer(2);
				}
			}

			if (byPlayer) {
				unit.hitFlag = true;
			}
			return true;
		}
		return false;
	}
}
