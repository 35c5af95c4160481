/**
 * Pickup slot: set places and arms it at a cell with a kind, and checkPickup disarms it.
 */
final class MapCell {

	boolean armed;
	boolean placed;
	int kind;
	int cellX;
	int cellY;

	MapCell(GameScreen owner, int x, int y, int kind) {
		set(x, y, kind);
	}

	public final void set(int cellX, int cellY, int kind) {
		placed = true;
		armed = true;
		this.cellX = cellX;
		this.cellY = cellY;
		this.kind = kind;
	}
}
