// Stand-in for Minecraft's AbstractContainerScreen (the real game is not available here): a screen showing a container menu's slots, clicks go to the game mode.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    private static final int LABEL_COLOR = 0xFF404040;

    protected final T menu;
    private final Inventory playerInventory;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
        this.playerInventoryTitle = Component.translatable("container.inventory");
    }

    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    @Override
    protected void init() {
        super.init();
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Closing the container (Escape) hands the menu's items back to the player, as the game does. */
    @Override
    public void onClose() {
        menu.removed(playerInventory);
        super.onClose();
    }

    /** Widgets, labels, each slot's item, then the carried stack under the mouse. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, title, leftPos + titleLabelX, topPos + titleLabelY, LABEL_COLOR, false);
        graphics.text(font, playerInventoryTitle, leftPos + 8, topPos + imageHeight - 94, LABEL_COLOR, false);
        for (Slot slot : menu.slots) {
            if (slot.hasItem()) {
                graphics.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
            }
        }
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            graphics.item(carried, mouseX - 8, mouseY - 8);
        }
    }

    /** Widgets first; then a left/right click on a slot picks up or puts down, and a click outside the window drops the carried stack. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (event.button() != 0 && event.button() != 1) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        Slot slot = getSlotAt(event.x(), event.y());
        int slotId;
        if (slot != null) {
            slotId = menu.slots.indexOf(slot);
        } else if (isOutside(event.x(), event.y()) && !menu.getCarried().isEmpty()) {
            slotId = AbstractContainerMenu.SLOT_CLICKED_OUTSIDE;
        } else {
            return false;
        }
        if (mc.gameMode != null && mc.player != null) {
            mc.gameMode.handleContainerInput(menu.containerId, slotId, event.button(), ContainerInput.PICKUP, mc.player);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** The slot whose 16 x 16 icon, plus its 1 px frame, is under the point. */
    public @Nullable Slot getSlotAt(double x, double y) {
        for (Slot slot : menu.slots) {
            double sx = leftPos + slot.x;
            double sy = topPos + slot.y;
            if (x >= sx - 1 && x < sx + 17 && y >= sy - 1 && y < sy + 17) {
                return slot;
            }
        }
        return null;
    }

    private boolean isOutside(double x, double y) {
        return x < leftPos || y < topPos || x >= leftPos + imageWidth || y >= topPos + imageHeight;
    }
}
