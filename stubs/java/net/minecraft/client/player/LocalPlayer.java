// Stand-in for Minecraft's LocalPlayer (the real game is not available here): the player on this client.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer() {
    }
}
