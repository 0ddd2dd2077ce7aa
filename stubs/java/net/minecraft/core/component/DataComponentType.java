// Stand-in for Minecraft's DataComponentType (the real game is not available here): the typed key of one item data component.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
