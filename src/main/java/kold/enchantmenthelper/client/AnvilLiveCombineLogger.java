/*
 * Called on each anvil screen tick. When logging is enabled and both input slots hold items with a
 * valid simulated combine, it logs one formatted block. The static last signature and cost stop
 * the same pair from being logged again on every tick. Any state where nothing can be logged
 * clears that memory, so putting the same items back logs again.
 */
package kold.enchantmenthelper.client;

import java.util.Optional;

import kold.enchantmenthelper.EnchantmentHelperMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Logs each new simulated vanilla combine when both anvil inputs are filled, so you can
 * see costs before clicking.
 */
public final class AnvilLiveCombineLogger {
    private static String lastLoggedSignature = "";
    /**
     * Integer.MIN_VALUE cannot equal a real cost, so the first valid combine after a reset always
     * logs.
     */
    private static int lastLoggedCost = Integer.MIN_VALUE;

    private AnvilLiveCombineLogger() {
    }

    public static void onAnvilScreenTick(AnvilScreen screen) {
        if (!EnchantmentHelperMod.config().logAnvilCombines) {
            lastLoggedSignature = "";
            lastLoggedCost = Integer.MIN_VALUE;
            return;
        }
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        AnvilMenu menu = screen.getMenu();
        ItemStack left = menu.getSlot(0).getItem();
        ItemStack right = menu.getSlot(1).getItem();
        if (left.isEmpty() || right.isEmpty()) {
            lastLoggedSignature = "";
            lastLoggedCost = Integer.MIN_VALUE;
            return;
        }
        String sig = AnvilCombineLogHelper.pairSignature(left, right);
        Optional<AnvilMergeSimulator.MergeResult> sim = AnvilMergeSimulator.simulate(left, right, player);
        if (sim.isEmpty()) {
            lastLoggedSignature = "";
            lastLoggedCost = Integer.MIN_VALUE;
            return;
        }
        int cost = sim.get().cost();
        // A tick is skipped only when both the signature and the cost match; the same stacks with
        // a different simulated cost still log.
        if (sig.equals(lastLoggedSignature) && cost == lastLoggedCost) {
            return;
        }
        lastLoggedSignature = sig;
        lastLoggedCost = cost;
        long xp = EnchantOrderStepXp.experienceForMergeLevelCost(cost);
        String block = AnvilCombineLogHelper.formatLiveCombineBlock(left, right, cost, xp, sim.get().result());
        EnchantmentHelperMod.LOGGER.info(block);
    }
}
