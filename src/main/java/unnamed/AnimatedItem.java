/*
 * Draws a fixed-size box that can show a fill colour, a cropped image region and a border, with
 * frames of text elements timed over it. Frames are set up in order: allocateFrames, then
 * setFrameHeader for each frame, then addElement for that frame's elements. Playback is driven
 * from outside. startAnimation arms the timer, repeated tick calls advance currentFrame through
 * the frameNext chain, and paint draws whichever frame is current. pauseAnimation keeps the
 * position and stopAnimation resets it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedItem extends UiComponent {
    /**
     * Time in milliseconds each frame stays on screen. tick compares it with the time elapsed
     * since frameStartTime.
     */
    private int[] frameDurations;
    /**
     * Index of the frame that follows each frame. A negative entry makes tick end the animation
     * while leaving that frame shown.
     */
    private int[] frameNext;
    private TextElement[][] frames;
    /**
     * -1 means no frame is shown. paint then draws only the fill, the image and the border.
     */
    private int currentFrame;
    private long frameStartTime;
    private boolean animating;
    /**
     * A negative colour turns off the background fill; the same holds for borderColor and the
     * outline.
     */
    private final int fillColor;
    private final int borderColor;
    /**
     * Zero-based frame index at which tick reports 3 once; -1 means no stop frame is pending.
     */
    private int stopAtFrame;
    private String imageName;
    private int imageOffsetX;
    private int imageOffsetY;
    private int srcX;
    private int srcY;
    private int srcWidth;
    private int srcHeight;
    private boolean imageFlip;

    public AnimatedItem(int width, int height, int fillColor, int borderColor) {
        frameDurations = null;
        frameNext = null;
        frames = null;
        currentFrame = -1;
        frameStartTime = 0;
        animating = false;
        stopAtFrame = -1;
        imageName = null;

        this.width = width;
        this.height = height;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    public final void allocateFrames(int frameCount) {
        // Reset because an index from a previous, larger frame set could point past the new
        // arrays.
        currentFrame = -1;
        frameDurations = new int[frameCount];
        frameNext = new int[frameCount];
        frames = new TextElement[frameCount][];
    }

    public final void setFrameHeader(int index, int duration, int nextFrame, int elementCount) {
        // setFrameHeader must run for an index before addElement writes into that frame, because
        // the element array is created here.
        frameDurations[index] = duration;
        frameNext[index] = nextFrame;
        frames[index] = new TextElement[elementCount];
    }

    public final void addElement(int frameIndex, int elementIndex, String text, int x, int y,
            int width, int x0, int y0, int halign, boolean colorize) {
        frames[frameIndex][elementIndex] =
                new TextElement(text, x, y, width, x0, y0, halign, colorize);
    }

    public final void addElement(int frameIndex, int elementIndex, String text, int x,
            int y, int x0, byte y0, byte z0, byte cx, byte cy) {
        frames[frameIndex][elementIndex] =
                new TextElement(text, x, y, x0, y0, z0, cx, (byte) 1);
    }

    public final void setStopFrame(int frame) {
        // Stored minus one, so the argument counts from one. For example, setStopFrame(3) makes
        // tick report 3 while frame index 2 is current.
        stopAtFrame = frame - 1;
    }

    public final void stopAnimation() {
        animating = false;
        currentFrame = -1;
        stopAtFrame = -1;
    }

    public final void paint(Graphics g, int x, int y, byte state) {
        // The shift by one pixel, together with the bottom border row at y + height, is why
        // getHeight adds 2.
        y++;
        AnimatedItem self = this;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip starts at the lower of the old clip top and the item top, and its height
        // shrinks by the part cut off above. The extra pixel on width and height keeps the
        // drawRect outline, which covers width + 1 pixels, inside the clip.
        final int oy = Math.max(clipY, y);
        g.setClip(x, oy, width + 1, height - (oy - y) + 1);
        if (fillColor >= 0) {
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
        }
        if (self.imageName != null) {
            int iw = srcWidth;
            int ih = srcHeight;
            Image image = self.stateManager.loadImage(self.imageName, null);
            if (image != null) {
                // Crops the source region to the image bounds. For example, srcX 10 and srcWidth
                // 30 on a 32-pixel-wide image give iw = 22. Nothing is drawn if the offset leaves
                // no pixels.
                if (iw + srcX > image.getWidth()) {
                    iw = image.getWidth() - srcX;
                }
                if (ih + srcY > image.getHeight()) {
                    ih = image.getHeight() - srcY;
                }
                if (iw > 0 && ih > 0) {
                     UiComponent.drawImageRegion(g, image,
                            srcX, srcY, iw, ih, imageFlip ? 2 : 0,
                            x + self.imageOffsetX, y + self.imageOffsetY);
                }
            } else {
                // draw placeholder
                image = self.stateManager.getPlaceholder();
                int pd_x = 0;
                int pd_y = 0;
                int pd_w = image.getWidth();
                int pdh = image.getHeight();
                // A placeholder larger than the box is cut around its centre. For example, a
                // 40-pixel-wide placeholder in a 30-pixel box gives pd_x = 5 and pd_w = 30. A
                // smaller one is centred inside the box.
                if (pd_w > width) {
                    pd_x = (pd_w - width) / 2;
                    pd_w = width;
                }
                if (pdh > height) {
                    pd_y = (pdh - height) / 2;
                    pdh = height;
                }
                UiComponent.drawImageRegion(g, image,
                        pd_x, pd_y, pd_w, pdh, 0, x + (width - pd_w) / 2, y + (height - pdh) / 2);
            }
        }
        // Frame elements are drawn over the fill and image, and the border is drawn last so it
        // stays on top.
        if (currentFrame >= 0) {
            for (int i = 0; i < self.frames[currentFrame].length; i++) {
                self.frames[currentFrame][i].paint(g, x, y);
            }
        }
        if (borderColor >= 0) {
            g.setColor(self.borderColor);
            g.drawRect(x, y, width, height);
        }
        // Restores the caller's clip so that later painting is not limited to this box.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final int measureSize(int proposed) {
        return proposed;
    }

    public final void startAnimation() {
        if (frames == null || frames.length == 0) {
            animating = false;
            currentFrame = -1;
        } else {
            animating = true;
            // A non-negative frame is kept, so a start after pauseAnimation resumes where it was.
            // After stopAnimation it restarts at frame 0. Resetting frameStartTime gives the
            // current frame its full duration again.
            if (currentFrame < 0) {
                currentFrame = 0;
            }
            frameStartTime = System.currentTimeMillis();
        }
    }

    public final void pauseAnimation() {
        animating = false;
    }

    /**
     * Advances the animation: 0 = nothing changed, 1 = animation stopped,
     * 2 = moved to the next frame, 3 = the stop frame was reached.
     */
    public final int tick() {
        int result;
        if (animating) {
            if (currentFrame < 0) {
                animating = false;
                result = 1;
            } else if (System.currentTimeMillis() - frameStartTime > frameDurations[currentFrame]) {
                frameStartTime = System.currentTimeMillis();
                int frame = currentFrame;
                currentFrame = frameNext[currentFrame];
                if (currentFrame < 0) {
                    currentFrame = frame;
                    animating = false;
                    result = 1;
                } else {
                    result = 2;
                }
            } else if (currentFrame == stopAtFrame) {
                stopAtFrame = -1;
                result = 3;
            } else {
                result = 0;
            }
        } else {
            result = 0;
        }
        return result;
    }

    public final boolean isFocusable() {
        return false;
    }

    public final int getMinWidth() {
        return 7;
    }

    public final int getHeight() {
        // paint draws from y + 1 through y + 1 + height, which is height + 2 rows.
        return height + 2;
    }

    public final void setImageRegion(String imageName, int offsetX, int offsetY, boolean flip,
            int srcX0, int srcY0, int srcWidth0, int srcHeight0) {
        this.imageName = imageName;
        this.imageFlip = flip;
        this.imageOffsetX = offsetX;
        this.imageOffsetY = offsetY;
        this.srcX = srcX0;
        this.srcY = srcY0;
        this.srcWidth = srcWidth0;
        this.srcHeight = srcHeight0;
    }

    public final int getThirdWidth() {
        return width;
    }
}
