// Stand-in for Minecraft's Gui (the real game is not available here): holds the screen currently shown.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

public class Gui {
    private @Nullable Screen screen;

    public @Nullable Screen screen() {
        return screen;
    }

    /** Set by Minecraft.setScreenAndShow. */
    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
    }
}
