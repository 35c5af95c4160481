import javax.microedition.lcdui.Image;

final class Projectile {

	// ─── Physics ───────────────────────────────────────────────────────────
	protected int posX, posY;
	protected int velocityX, velocityY;
	protected int speed;
	protected int travelled;
	protected int ownerKind;
	protected int damage;
	protected int cooldown;

	// ─── Visual ────────────────────────────────────────────────────────────
	protected Image image;
	protected Image shadow;
	protected AnimatedSprite sprite;

	// ─── State ─────────────────────────────────────────────────────────────
	protected boolean visible;
	protected boolean expired;
	protected int kind;
	protected Unit owner;

	// ------------------------------------------------------------------
	Projectile(int kind, int x, int y, int dx, int dy) {
		velocityX = dx;
		velocityY = dy;
		posX = x;
		posY = y;
		// This default cooldown is kept only for kinds other than 0 to 3. Those kinds also get no
		// image, and speed and damage stay 0.
		cooldown = 500;
		visible = false;
		this.kind = kind;

		switch (kind) {
			case 0:
				speed = 13;
				damage = 15;
				cooldown = 500;
				image = GameScreen.images[22];
				break;
			case 1:
				speed = 14;
				damage = 16;
				cooldown = 150;
				image = GameScreen.images[21];
				break;
			case 2:
				speed = 12;
				damage = 140;
				cooldown = 1000;
				image = GameScreen.images[30];
				break;
			case 3:
				speed = 12;
				damage = 140;
				cooldown = 1000;
				image = GameScreen.images[32];
				break;
		}
	}

	// ------------------------------------------------------------------
	// Moves the projectile one step and updates its travel state
	public final void advance() {
		posX += velocityX * speed;
		posY += velocityY * speed;
		// X and Y movement are added together, so opposite signs can cancel each other out. Moving
		// left makes travelled negative, so the expiry test compares its size.
		travelled += velocityX * speed;
		travelled += velocityY * speed;

		if (Math.abs(travelled) > GameScreen.getScreenWidth() * 40 / 100) {
			expired = true;
		}
		// Squaring makes the visibility test ignore sign. A shot shows once the net travel passes 16
		// in either direction.
		if (travelled * travelled > 256) {
			visible = true;
		}
	}

	// ------------------------------------------------------------------
	// Creates a copy of this projectile at the given position
	final Projectile spawnCopy(int ownerKind, int x, int y) {
		Projectile p = new Projectile(kind, x, y, 0, 0);
		p.image = image;
		p.sprite = sprite;
		p.shadow = shadow;
		p.speed = speed;
		p.kind = kind;
		p.ownerKind = ownerKind;
		p.velocityX = velocityX;
		p.velocityY = velocityY;
		p.cooldown = cooldown;
		p.damage = damage;
		return p;
	}
}
