package kold.enchantmenthelper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Hovering a plan step highlights its books; with the fill checkbox on, clicking it fills the anvil. */
class HoverAndFillTest {
    @Test
    void hoverHighlightsAndClickFillsOrRefuses() {
        // The Unbreaking book is dropped outside the window before its step is hovered and clicked.
        String out = GameSession.run("give diamond_sword 1 damage=203", "give enchanted_book 1 sharpness=5",
                "give enchanted_book 1 unbreaking=3", "xp 30", "anvil", "click 168 202", "click 187 107",
                "click 125 116", "click 115 173", "click 120 201", "wait 500", "move 360 140", "frame fills",
                "click 187 107", "click 168 202", "click 468 61", "click 360 140", "inv",
                "click 204 202", "click 240 30", "move 360 156", "frame", "click 360 156", "click 468 61", "close");
        assertTrue(out.contains("fill 178,194 194,210 #33FFFF00"), out);
        assertTrue(out.contains("> click 360 140\nsound minecraft:ui.button.click"), out);
        assertTrue(out.contains("slot 0 @187,107: Diamond Sword x1\nslot 1 @236,107: Enchanted Book x1 [Sharpness V]"), out);
        assertTrue(out.contains("\"The books for this step are not in your inventory.\""), out);
        assertTrue(out.contains("> click 360 156\nsound minecraft:entity.villager.no"), out);
    }

    @Test
    void aMergeStepFillsOnlyTheSlotStillEmpty() {
        // Inventory-book mode plans "Sharpness IV + Sharpness IV"; one of them is put in slot 0 by hand first.
        String out = GameSession.run("give diamond_sword 1 damage=204", "give enchanted_book 1 sharpness=4",
                "give enchanted_book 1 sharpness=4", "give enchanted_book 1 unbreaking=3", "xp 30", "anvil",
                "click 300 60", "click 168 202", "click 187 107", "click 125 116", "click 113 172", "click 120 201",
                "wait 500", "click 187 107", "click 168 202", "click 186 202", "click 187 107", "click 468 61",
                "click 360 150", "inv", "click 468 61", "click 300 60", "close");
        assertTrue(out.contains("> click 360 150\nsound minecraft:ui.button.click"), out);
        assertTrue(out.contains("slot 0 @187,107: Enchanted Book x1 [Sharpness IV]\nslot 1 @236,107: Enchanted Book x1 [Sharpness IV]"), out);
    }
}
