/*
 * Hooks the end of every Screen's removed callback and, only when the screen is an anvil screen,
 * notifies AnvilEnchantmentDrawer that the anvil was closed.
 */
package kold.enchantmenthelper.mixin.client;

import kold.enchantmenthelper.client.AnvilEnchantmentDrawer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public class ScreenMixin {
    @Inject(method = "removed", at = @At("TAIL"))
    private void enchantmenthelper$onAnvilClosed(CallbackInfo ci) {
        // Casting through Object is needed because this mixin class is not itself declared as a
        // Screen subtype.
        if ((Object) this instanceof AnvilScreen) {
            AnvilEnchantmentDrawer.onAnvilScreenClosed();
        }
    }
}
