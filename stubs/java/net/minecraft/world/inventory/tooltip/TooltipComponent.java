// Stand-in for Minecraft's TooltipComponent (the real game is not available here): an image shown inside a tooltip (none here).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
