// Stand-in for Minecraft's Window (the real game is not available here): a window of a given size with an integer GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private final int guiScale;

    /** Size in screen pixels; 960 x 540 at GUI scale 2 gives a 480 x 270 GUI. */
    public Window(int width, int height, int guiScale) {
        if (width <= 0 || height <= 0 || guiScale <= 0) {
            throw new IllegalArgumentException("bad window " + width + "x" + height + " @" + guiScale);
        }
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** The window is resized to this many screen pixels. */
    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }
}
