// Stand-in for Minecraft's Player (the real game is not available here): experience, inventory, game mode and the last sound played.
package net.minecraft.world.entity.player;

import net.minecraft.sounds.SoundEvent;

import org.jetbrains.annotations.Nullable;

public abstract class Player {
    public int experienceLevel;
    /** Progress towards the next level, 0 to 1. */
    public float experienceProgress;

    private final Inventory inventory = new Inventory();
    private boolean infiniteMaterials;
    @Nullable
    private volatile SoundEvent lastSound;

    protected Player() {
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** True in creative mode: anvil uses cost no levels and are never too expensive. */
    public boolean hasInfiniteMaterials() {
        return infiniteMaterials;
    }

    public void setInfiniteMaterials(boolean creative) {
        this.infiniteMaterials = creative;
    }

    /** Nothing is heard here; the sound is only remembered. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        this.lastSound = sound;
    }

    @Nullable
    public SoundEvent lastSound() {
        return lastSound;
    }
}
