/**
 * Holds one object's own frame, tick count and running flag for a shared AnimatedSprite.
 */
final class AnimCursor {
    int frame;
    int timer;
    boolean active;

    AnimCursor() {
        this.reset();
    }

    public final void reset() {
        this.timer = 0;
        this.frame = 0;
        this.active = true;
    }
}
