/*
 * Root of the settings menu: two buttons lead to the tooltip and anvil pages, and a footer button
 * saves and returns to the screen that was open before. Edits live in the mod's shared config.
 * Leaving by Save writes them, Escape or any other removal reloads them from storage, and moving
 * to a sub-screen keeps them in memory. Two flags tell removed() which of these exits is
 * happening.
 */
package kold.enchantmenthelper.client;

import kold.enchantmenthelper.EnchantmentHelperMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class EnchantmentHelperRootScreen extends Screen {
	private static final int BUTTON_W = 200;
	private static final int ROW = 24;
	private static final int CONTENT_GAP_BELOW_HEADER = 10;

	private final Screen gameParent;
	private HeaderAndFooterLayout layout;

	/**
	 * Set just before leaving by Save or Escape, so that removed() does not reload the config a
	 * second time.
	 */
	private boolean closeHandled;

	/** {@code removed()} is called when opening a sub-screen; keep latest edits in memory. */
	private boolean openingSubScreen;

	public EnchantmentHelperRootScreen(Screen gameParent) {
		super(Component.translatable("enchantmenthelper.settings.root_title"));
		this.gameParent = gameParent;
	}

	private void closeToGame() {
		EnchantmentHelperMod.saveConfig();
		closeHandled = true;
		Minecraft.getInstance().setScreenAndShow(gameParent);
	}

	private void openTooltipOptions() {
		openingSubScreen = true;
		Minecraft mc = Minecraft.getInstance();
		// The sub-screen is given the original game screen as its parent, not this root; it builds
		// a fresh root itself when it closes.
		mc.setScreenAndShow(new EnchantmentHelperTooltipOptionsScreen(gameParent));
	}

	private void openAnvilOptions() {
		openingSubScreen = true;
		Minecraft mc = Minecraft.getInstance();
		mc.setScreenAndShow(new EnchantmentHelperAnvilOptionsScreen(gameParent));
	}

	@Override
	public void removed() {
		if (openingSubScreen) {
			openingSubScreen = false;
			super.removed();
			return;
		}
		if (!closeHandled) {
			// Any other way out, such as another screen replacing this one, drops unsaved edits by
			// reloading.
			EnchantmentHelperMod.loadConfig();
		}
		super.removed();
	}

	@Override
	public boolean shouldCloseOnEsc() {
		// Escape is handled in keyPressed instead, so the config can be reloaded before closing.
		return false;
	}

	@Override
	protected void init() {
		super.init();
		layout = new HeaderAndFooterLayout(this);
		layout.addTitleHeader(title, font);

		layout.addToFooter(
			Button.builder(
				Component.translatable("enchantmenthelper.settings.save"),
				b -> closeToGame())
				.width(BUTTON_W)
				.build());

		layout.visitWidgets(this::addRenderableWidget);
		layout.arrangeElements();

		// Centres the 200-wide button column; for example, width 400 gives x = 100.
		int cx = width / 2 - BUTTON_W / 2;
		int y = layout.getHeaderHeight() + CONTENT_GAP_BELOW_HEADER;

		addRenderableWidget(
			Button.builder(
				Component.translatable("enchantmenthelper.settings.open_tooltip_options"),
				b -> openTooltipOptions())
				.bounds(cx, y, BUTTON_W, 20)
				.tooltip(Tooltip.create(Component.translatable("enchantmenthelper.settings.open_tooltip_options_tooltip")))
				.build());
		y += ROW;
		addRenderableWidget(
			Button.builder(
				Component.translatable("enchantmenthelper.settings.open_anvil_options"),
				b -> openAnvilOptions())
				.bounds(cx, y, BUTTON_W, 20)
				.tooltip(Tooltip.create(Component.translatable("enchantmenthelper.settings.open_anvil_options_tooltip")))
				.build());
	}

	@Override
	public boolean keyPressed(KeyEvent input) {
		if (input.isEscape()) {
			EnchantmentHelperMod.loadConfig();
			closeHandled = true;
			Minecraft.getInstance().setScreenAndShow(gameParent);
			return true;
		}
		return super.keyPressed(input);
	}
}
