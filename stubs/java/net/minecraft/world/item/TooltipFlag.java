// Stand-in for Minecraft's TooltipFlag (the real game is not available here): whether advanced tooltips are on (unused here).
package net.minecraft.world.item;

public interface TooltipFlag {
}
