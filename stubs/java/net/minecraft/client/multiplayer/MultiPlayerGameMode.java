// Stand-in for Minecraft's MultiPlayerGameMode (the real game is not available here): sends container clicks to the open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    /** Applies the click to the open container's menu; a click for any other container id is dropped, as the server would. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen instanceof AbstractContainerScreen<?> containerScreen) {
            AbstractContainerMenu menu = containerScreen.getMenu();
            if (menu.containerId == containerId) {
                menu.clicked(slotId, button, input, player);
            }
        }
    }
}
