package kold.enchantmenthelper.client;

import static kold.enchantmenthelper.client.TestStacks.book;
import static kold.enchantmenthelper.client.TestStacks.ench;
import static kold.enchantmenthelper.client.TestStacks.repairCost;
import static kold.enchantmenthelper.client.TestStacks.sword;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.Window;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import kold.enchantmenthelper.EnchantmentHelperMod;
import kold.enchantmenthelper.config.BookOrderStrategy;
import kold.enchantmenthelper.config.BookPlanningMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The book order the right panel shows, built the way Generate builds it (AnvilEnchantmentDrawer.startBookOrderPlanning). */
class AnvilEnchantOrderPlannerTest {
    private final LocalPlayer player = new LocalPlayer();
    private final AnvilMenu menu = new AnvilMenu(1, player.getInventory());

    @AfterEach
    void resetPlanningMode() {
        EnchantmentHelperMod.config().bookPlanningMode = BookPlanningMode.VANILLA;
    }

    /** Picks as "path", level pairs, in left-panel row order. */
    private static List<PlannedEnchant> picks(Object... idLevelPairs) {
        List<PlannedEnchant> out = new ArrayList<>();
        for (int i = 0; i < idLevelPairs.length; i += 2) {
            out.add(new PlannedEnchant(ench((String) idLevelPairs[i]), (Integer) idLevelPairs[i + 1]));
        }
        return out;
    }

    /** Generate: context from the player and menu; in inventory-book mode the player's books are the starters. */
    private List<String> generate(ItemStack tool, List<PlannedEnchant> planned, BookOrderStrategy strategy) {
        ItemStack baseCopy = tool.copy();
        BookOrderPlayerContext ctx = BookOrderPlayerContext.from(player, menu);
        List<ItemStack> starters = AnvilEnchantOrderPlanner.startingHypotheticalBooksForPlan(baseCopy, planned);
        List<ItemStack> override = null;
        if (ctx.planningMode() == BookPlanningMode.INVENTORY_BOOKS && !starters.isEmpty()) {
            override = InventoryBooksForPlan.pickBooksCoveringHypotheticals(player, menu, starters);
            if (override == null) {
                return List.of(Component.translatable("enchantmenthelper.anvil_path.inventory_cannot_cover").getString());
            }
        }
        var panel = AnvilEnchantOrderPlanner.buildPanelLines(baseCopy, ctx, List.copyOf(planned), strategy, override);
        List<String> lines = new ArrayList<>();
        panel.summary().forEach(c -> lines.add(c.getString()));
        panel.scrollBody().stream().map(l -> l.line().getString())
            .filter(s -> !s.equals(AnvilEnchantOrderPlanner.BOOK_ORDER_VGAP_MARKER)).forEach(lines::add);
        return lines;
    }

    /**
     * Sweeping Edge II, Fire Aspect II and Unbreaking I on a new sword. Applying one by one costs 4 + 5 + 4 = 13
     * levels (40 + 55 + 40 XP); merging Unbreaking into one of the others first costs 1 + 4 + 7 = 12 levels
     * (7 + 40 + 91 XP). Least XP takes the first, fewest levels the second.
     */
    @Test
    void theTwoStrategiesChooseDifferentOrders() {
        List<PlannedEnchant> planned = picks("sweeping_edge", 2, "fire_aspect", 2, "unbreaking", 1);

        List<String> leastXp = generate(sword(), planned, BookOrderStrategy.LEAST_MIN_XP);
        assertEquals(List.of("Total levels: 13", "XP: 135 to 247 points", "Final work penalty: 3", "Apply to item"), leastXp.subList(0, 4));
        assertEquals(List.of("4 levels (40 XP)", "5 levels (55 XP)", "4 levels (40 XP)"), costLines(leastXp));

        List<String> fewestLevels = generate(sword(), planned, BookOrderStrategy.LEAST_TOTAL_LEVELS);
        assertEquals(List.of("Total levels: 12", "XP: 138 to 216 points", "Final work penalty: 2", "Merge books"), fewestLevels.subList(0, 4));
        assertEquals(List.of("1 levels (7 XP)", "4 levels (40 XP)", "7 levels (91 XP)"), costLines(fewestLevels));
        assertEquals("Apply to item", fewestLevels.get(6));
    }

    private static List<String> costLines(List<String> lines) {
        return lines.stream().filter(s -> s.contains(" levels (")).toList();
    }

    /** Sharpness V on a sword with repair cost 63 costs 5 + 63 = 68: refused in survival, planned in creative. */
    @Test
    void stepsOfFortyLevelsOrMoreAreOnlyPlannedInCreative() {
        ItemStack worked = repairCost(sword(), 63);
        assertEquals(List.of(Component.translatable("enchantmenthelper.anvil_path.no_valid_order").getString()),
            generate(worked, picks("sharpness", 5), BookOrderStrategy.LEAST_MIN_XP));
        player.setInfiniteMaterials(true);
        String xp = NumberFormat.getIntegerInstance().format(11978); // 4.5*68^2 - 162.5*68 + 2220, grouped per locale
        assertEquals(List.of("Total levels: 68", "XP: " + xp + " to " + xp + " points", "Final work penalty: 7",
            "Apply to item", "1. Sharpness V", "68 levels (" + xp + " XP)"),
            generate(worked, picks("sharpness", 5), BookOrderStrategy.LEAST_MIN_XP));
    }

    /** In inventory-book mode two Sharpness III books (inventory and anvil) can make IV, used as they are, but not V. */
    @Test
    void inventoryBooksPlanWithTheBooksCarried() {
        Minecraft mc = new Minecraft(new Window(960, 540, 2));
        mc.level = new ClientLevel();
        mc.player = player;
        EnchantmentHelperMod.config().bookPlanningMode = BookPlanningMode.INVENTORY_BOOKS;
        player.getInventory().add(book("sharpness", 3));
        menu.getSlot(1).set(book("sharpness", 3));

        assertEquals(4, BookOrderPlayerContext.from(player, menu).inventoryEnchantMaxLevels().get(ench("sharpness").unwrapKey().orElseThrow()));
        // III on the new sword (3), then III + III on it makes IV (4 + 1 for the prior work).
        assertEquals(List.of("Total levels: 8", "XP: 82 to 112 points", "Final work penalty: 2",
            "Apply to item", "1. Sharpness III", "3 levels (27 XP)", "2. Sharpness III", "5 levels (55 XP)"),
            generate(sword(), picks("sharpness", 4), BookOrderStrategy.LEAST_TOTAL_LEVELS));
        assertEquals(List.of("The books in your inventory can't make the chosen levels."),
            generate(sword(), picks("sharpness", 5), BookOrderStrategy.LEAST_TOTAL_LEVELS));
        // Without starter books (as the panel's replay calls it) the planner checks the merged maximum itself.
        var panel = AnvilEnchantOrderPlanner.buildPanelLines(sword(), BookOrderPlayerContext.from(player, menu),
            picks("sharpness", 5), BookOrderStrategy.LEAST_TOTAL_LEVELS, null);
        assertEquals("Your books can't make Sharpness V (best level: 4).", panel.scrollBody().get(0).line().getString());
    }
}
