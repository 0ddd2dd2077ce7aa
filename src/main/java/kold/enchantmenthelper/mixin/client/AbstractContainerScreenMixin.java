/*
 * Adds anvil-only behaviour to all container screens; each hook returns at once unless the screen
 * is an AnvilScreen. After init it places a settings button in the top-right corner that opens
 * EnchantmentHelperRootScreen for that anvil. After each render-state pass it draws
 * AnvilEnchantmentDrawer. Before clicks and scrolls it offers the event to the drawer first. The
 * drawer gets the panel's shadowed origin and size on every call, so it always lays itself out
 * against the current panel position.
 */
package kold.enchantmenthelper.mixin.client;

import kold.enchantmenthelper.client.AnvilEnchantmentDrawer;
import kold.enchantmenthelper.client.EnchantmentHelperRootScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public abstract class AbstractContainerScreenMixin {
    /**
     * These mirror the screen's own fields for the container panel's top-left corner and size,
     * read live rather than copied.
     */
    @Shadow protected int leftPos;
    @Shadow protected int topPos;
    @Shadow protected int imageWidth;
    @Shadow protected int imageHeight;

    @Inject(method = "init", at = @At("TAIL"))
    private void enchantmenthelper$anvilSettingsButton(CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not declared as a subtype of the
        // screen it is applied to.
        AbstractContainerScreen<?> _self = (AbstractContainerScreen<?>) (Object) this;
        if (_self instanceof AnvilScreen anvil) {
            Minecraft mc = Minecraft.getInstance();
            Component label = Component.translatable("enchantmenthelper.anvil_gui.settings_button");
            // The button is at least 80 wide, otherwise the label width plus 20 padding: a 70 px
            // label gives 90, a 50 px label gives 70, raised to 80.
            int w = Math.max(80, mc.font.width(label) + 20);
            // Right-aligned 4 px from the screen edge: a screen width of 400 with w 80 puts x at
            // 316.
            int x = _self.width - w - 4;
            int y = 4;

            // addRenderableWidget is protected on Screen, so the invoker cast is used to register
            // the button for both drawing and input.
            ScreenInvoker invoker = (ScreenInvoker) anvil;
            invoker.enchantmenthelper$addRenderableWidget(
                    Button.builder(label, button -> mc.setScreenAndShow(new EnchantmentHelperRootScreen(anvil)))
                            .bounds(x, y, w, 20)
                            .tooltip(Tooltip.create(Component.translatable("enchantmenthelper.anvil_gui.settings_button_tooltip")))
                            .build()
            );
            return;
        }
    }


    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void enchantmenthelper$renderEnchantmentDrawer(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        AbstractContainerScreen<?> _self = (AbstractContainerScreen<?>) (Object) this;
        if (_self instanceof AnvilScreen anvil) {
            // Injected at TAIL so the drawer is drawn after, and so on top of, everything the
            // screen has already emitted.
            AnvilEnchantmentDrawer.render(anvil, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, graphics, mouseX, mouseY);
            return;
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void enchantmenthelper$clickDrawer(MouseButtonEvent mouseButtonEvent, boolean isDoubleClick, CallbackInfoReturnable<Boolean> cir) {
        AbstractContainerScreen<?> _self = (AbstractContainerScreen<?>) (Object) this;
        if (_self instanceof AnvilScreen anvil) {
            // Running at HEAD lets the drawer see the click before slots and widgets; setting a
            // return value cancels the original handler.
            if (AnvilEnchantmentDrawer.handleMouseClicked(anvil, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, mouseButtonEvent)) {
                cir.setReturnValue(true);
            }
            return;
        }
    }



    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void enchantmenthelper$scrollDrawer(double mouseX, double mouseY, double scrollX, double scrollY, CallbackInfoReturnable<Boolean> cir) {
        AbstractContainerScreen<?> _self = (AbstractContainerScreen<?>) (Object) this;
        if (_self instanceof AnvilScreen anvil) {
            // Only the vertical scroll amount is passed on; horizontal scroll is ignored by the
            // drawer.
            if (AnvilEnchantmentDrawer.handleMouseScrolled(anvil, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, mouseX, mouseY, scrollY)) {
                cir.setReturnValue(true);
            }
            return;
        }
    }

}
