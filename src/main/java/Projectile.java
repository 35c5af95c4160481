import javax.microedition.lcdui.Image;

final class Projectile {

	// ─── Physics ───────────────────────────────────────────────────────────
	protected int posX, posY;
	protected int velocityX, velocityY;
	protected int speed;
	protected int travelled;
	protected int distance;
	protected int range;
	protected int damage;

	// ─── Visual ────────────────────────────────────────────────────────────
	protected Image image;
	protected Image shadow;
	protected AnimatedSprite sprite;

	// ─── State ─────────────────────────────────────────────────────────────
	protected boolean hit;
	protected boolean expired;
	protected int kind;
	protected Unit owner;

	// ------------------------------------------------------------------
	Projectile(int kind, int x, int y, int dx, int dy) {
		velocityX = dx;
		velocityY = dy;
		posX = x;
		posY = y;
		// This default damage is kept only for kinds other than 0 to 3. Those kinds also get no
		// image, and speed and range stay 0.
		damage = 500;
		hit = false;
		this.kind = kind;

		switch (kind) {
			case 0:
				speed = 13;
				range = 15;
				damage = 500;
				image = GameScreen.images[22];
				break;
			case 1:
				speed = 14;
				range = 16;
				damage = 150;
				image = GameScreen.images[21];
				break;
			case 2:
				speed = 12;
				range = 140;
				damage = 1000;
				image = GameScreen.images[30];
				break;
			case 3:
				speed = 12;
				range = 140;
				damage = 1000;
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
		// Squaring makes the hit test ignore sign. It fires once the net travel passes 16 in
		// either direction.
		if (travelled * travelled > 256) {
			hit = true;
		}
	}

	// ------------------------------------------------------------------
	// Creates a copy of this projectile at the given position
	final Projectile spawnCopy(int distance, int x, int y) {
		Projectile p;
		(p = new Projectile(kind, x, y, 0, 0)).image = image;
		p.sprite = sprite;
		p.shadow = shadow;
		p.speed = speed;
		p.kind = kind;
		p.distance = distance;
		p.velocityX = velocityX;
		p.velocityY = velocityY;
		p.damage = damage;
		p.range = range;
		return p;
	}
}
