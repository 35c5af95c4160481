/*
 * Draws frames cut from a strip image and advances them on ticks. A clip rectangle picks each
 * frame. In the normal layout frames sit side by side and the clip is halfHeight tall. In the
 * flagged climbing layouts frames are stacked in a half-width column. Timing lives either in the
 * sprite itself (frame, frameTimer, playing) or in an AnimCursor passed to the State methods, so
 * many objects can share one sprite with independent frames. Frame tables come from GameScreen by
 * image index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    int frameDelay;
    int frameTimer;
    int flags;
    boolean playing;
    protected short[] frameEdges;
    protected short[] frameOffsets;
    short width;
    public Image image;
    public int frameCount;
    public int frame;
    public int halfHeight;

    AnimatedSprite(int imageIndex, int frameCount, int frameDelay, int flags, int width) {
        this.frameDelay = frameDelay;
        this.frameCount = frameCount;
        // Image index 1 with any bit of mask 270 set uses a separately loaded image instead of the
        // shared one.
        if (imageIndex == 1 && (flags & 270) != 0) {
            this.image = MainCanvas.loadImage("a_mid_climb2");
        } else {
            this.image = GameScreen.images[imageIndex];
        }

        this.frameOffsets = GameScreen.frameOffsets[imageIndex];
        this.frameEdges = GameScreen.frameEdges[imageIndex];
        this.flags = flags;
        this.frame = 0;
        this.frameTimer = 0;
        this.playing = false;
        this.width = (short)width;
        this.halfHeight = this.image.getHeight() / 2;
    }

    /**
     * Each call doubles the clip height again. It also widens the top culling margin of drawAt and
     * drawAtState.
     */
    public final void doubleHeight() {
        this.halfHeight *= 2;
    }

    public final void drawAt(Graphics g, int x, int y) {
        // Skips drawing when the anchor lies fully off screen, with a margin of width on the
        // left and halfHeight at the top.
        if (x >= -this.width && y >= -this.halfHeight && x <= GameScreen.getScreenWidth() && y <= GameScreen.getScreenHeight()) {
            if (this.image != null) {
                // The modulo keeps an out-of-range frame within 0 to frameCount - 1.
                this.drawFrame(g, this.frame % this.frameCount, x, y);
            }

        }
    }

    public final void drawAtState(Graphics g, int x, int y, AnimCursor cursor) {
        if (x >= -this.width && y >= -this.halfHeight && x <= GameScreen.getScreenWidth() && y <= GameScreen.getScreenHeight()) {
            if (this.image != null) {
                // Uses the same culling as drawAt, but takes the frame from the caller's cursor
                // and ignores the sprite's own frame.
                this.drawFrame(g, cursor.frame % this.frameCount, x, y);
            }

        }
    }

    public final void drawFrame(Graphics g, int frameIndex, int x, int y) {
        // frames lie side by side in the image; frameEdges holds each frame's left edge
        int frameWidth;
        // Example: with frameEdges {0, 20, 45} and an image 60 wide, frame 0 is 20 wide. The last
        // frame has no next edge, so it is 60 - 45 = 15 wide.
        if (frameIndex + 1 != this.frameEdges.length) {
            frameWidth = this.frameEdges[frameIndex + 1] - this.frameEdges[frameIndex];
        } else {
            frameWidth = this.image.getWidth() - this.frameEdges[frameIndex];
        }

        if ((this.flags & 270) == 0) {
            int drawY = y;
            int clipX;
            int drawX;
            // Flag 8192 draws the mirrored lower row, measuring the per-frame offset in
            // frameOffsets from the right and moving up half the image.
            if ((this.flags & 8192) > 0) {
                // The offset is mirrored, so the frame's right edge lands at x + width - offset.
                clipX = x - this.frameOffsets[frameIndex] - frameWidth + this.width;
                if (frameIndex == this.frameCount - 1) {
                    drawX = clipX;
                } else {
                    // The lower row keeps frames in reverse order. Frame i begins at imageWidth -
                    // frameEdges[i+1] in the image, and the last frame begins at 0; shifting by
                    // that amount puts the frame under the clip. Example: image 60 wide,
                    // frameEdges[1] = 20, so frame 0 begins at 40.
                    drawX = clipX - (this.image.getWidth() - this.frameEdges[frameIndex + 1]);
                }

                drawY -= this.image.getHeight() / 2;
            } else {
                clipX = x + this.frameOffsets[frameIndex];
                // Shifting by the frame's left edge places exactly that frame under the clip at x
                // plus its offset.
                drawX = clipX - this.frameEdges[frameIndex];
            }

            g.setClip(clipX, y, frameWidth, this.halfHeight);
            g.drawImage(this.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            // In the flagged layouts frameEdges holds each frame's top edge. frameOffsets is a
            // vertical shift, added with flag 16384 and subtracted otherwise.
            int drawX = x;
            int clipHeight = this.halfHeight;
            int clipWidth = this.image.getWidth() / 2;
            int clipY;
            int drawY;
            if ((this.flags & 16384) != 0) {
                clipY = y + this.frameOffsets[frameIndex];
                drawY = clipY - this.frameEdges[frameIndex];
                // Moving the image left by half its width shows the right half-column through the
                // clip.
                drawX -= clipWidth;
            } else {
                clipY = y - this.frameOffsets[frameIndex];
                drawY = clipY - this.frameEdges[frameIndex];
            }

            g.setClip(x, clipY, clipWidth, clipHeight);
            g.drawImage(this.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void tick() {
        if (this.playing) {
            ++this.frameTimer;
            // frameDelay must not be zero. With frameDelay 3 the frame steps on ticks 3, 6 and 9,
            // and wraps to 0 after frameCount - 1.
            if (this.frameTimer % this.frameDelay == 0) {
                this.frame = (this.frame + 1) % this.frameCount;
            }
        }

    }

    /**
     * Uses the same timing as tick, but the counters live in the cursor, so each object sharing
     * this sprite keeps its own frame.
     */
    public final void tickState(AnimCursor cursor) {
        if (cursor.active) {
            ++cursor.timer;
            if (cursor.timer % this.frameDelay == 0) {
                cursor.frame = (cursor.frame + 1) % this.frameCount;
            }
        }

    }

    public final void start() {
        this.playing = true;
    }

    public final void startState(AnimCursor cursor) {
        cursor.active = true;
    }

    public final void stopState(AnimCursor cursor) {
        cursor.active = false;
    }

    /**
     * Checks the cursor only; the sprite's own frame field plays no part.
     */
    public final boolean isLastFrame(AnimCursor cursor) {
        return cursor.frame == this.frameCount - 1;
    }
}
