// Stand-in for Minecraft's SoundEvents (the real game is not available here): the sounds the mod plays.
package net.minecraft.sounds;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Builds two sounds as fixed objects; the click sound's holder is given an empty tag set.
 */
public final class SoundEvents {
    private static final ResourceKey<Registry<SoundEvent>> REGISTRY =
        ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("sound_event"));

    public static final SoundEvent VILLAGER_NO = new SoundEvent(Identifier.withDefaultNamespace("entity.villager.no"));
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = reference("ui.button.click");

    private SoundEvents() {
    }

    private static Holder.Reference<SoundEvent> reference(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return new Holder.Reference<>(ResourceKey.create(REGISTRY, id), new SoundEvent(id), Set.of());
    }
}
