// Stand-in for Minecraft's client main (the real game is not available here): a windowless client driven by typed commands, one a line.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import com.mojang.blaze3d.platform.Window;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.gui.GuiGraphicsExtractor.Fill;
import net.minecraft.client.gui.GuiGraphicsExtractor.Scissor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Span;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.gui.GuiGraphicsExtractor.TooltipBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.Nullable;

/**
 * Each line is echoed as "> line" and run; then one client tick runs and the open screen is drawn
 * (unprinted), as the running game draws every frame. A click or scroll first moves the mouse and
 * draws a frame there. Errors print "error: ..." and the next line runs. GUI coordinates (480 x 270).
 */
public final class Main {
    private static final Item.TooltipContext TOOLTIP_CONTEXT = new Item.TooltipContext() {
    };
    private static final TooltipFlag TOOLTIP_FLAG = new TooltipFlag() {
    };

    private final Minecraft mc;
    private final LocalPlayer player;
    private final PrintStream out;
    private int mouseX;
    private int mouseY;
    private int nextContainerId = 1;

    private Main(PrintStream out) {
        this.out = out;
        this.mc = new Minecraft(new Window(960, 540, 2));
        mc.level = new ClientLevel();
        // Each sound the player plays is printed as a line "sound <id>", so a script's output
        // shows it.
        mc.player = player = new LocalPlayer() {
            @Override
            public void playSound(SoundEvent sound, float volume, float pitch) {
                super.playSound(sound, volume, pitch);
                out.println("sound " + sound.location());
            }
        };
        mc.gameMode = new MultiPlayerGameMode();
        KeyMapping.all().forEach(KeyMapping::reset);
    }

    /**
     * The game's main parses launch options and opens a window; this one ignores its arguments and
     * reads commands from standard input as UTF-8.
     */
    public static void main(String[] args) {
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    public static void run(BufferedReader in, PrintStream out) {
        Main game = new Main(out);
        try {
            // Lines are stripped, and blank ones are skipped, so they neither echo nor tick;
            // reading stops at end of input.
            for (String line; (line = in.readLine()) != null;) {
                line = line.strip();
                if (!line.isEmpty()) {
                    game.step(line);
                }
            }
        } catch (IOException e) {
            out.println("error: reading commands: " + e);
        }
        out.flush();
    }

    private void step(String line) {
        out.println("> " + line);
        Screen before = mc.gui.screen();
        try {
            // A line starting with "#" is echoed and still ticks and draws, but runs no command.
            if (!line.startsWith("#")) {
                command(line);
            }
            mc.tick();
            render();
        } catch (CommandError e) {
            out.println("error: " + e.getMessage());
        } catch (RuntimeException | Error e) {
            out.println("exception: " + e);
            StackTraceElement[] trace = e.getStackTrace();
            for (int i = 0; i < Math.min(8, trace.length); i++) {
                out.println("  at " + trace[i]);
            }
        }
        // The change is reported even when the command failed, and screens are compared by
        // identity, so a new screen object is reported even if it has the same class and title.
        Screen after = mc.gui.screen();
        if (after != before) {
            out.println("screen: " + (after == null ? "none" : after.getClass().getSimpleName() + " \"" + after.getTitle().getString() + "\""));
        }
    }

    private void command(String line) {
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "give" -> give(a);
            case "xp" -> {
                player.experienceLevel = num(a, 1);
                out.println("xp level " + player.experienceLevel);
            }
            case "creative" -> {
                boolean on = switch (arg(a, 1)) {
                    case "on" -> true;
                    case "off" -> false;
                    default -> throw new CommandError("creative on|off");
                };
                player.setInfiniteMaterials(on);
                out.println("creative " + (on ? "on" : "off"));
            }
            case "anvil" -> {
                Inventory inv = player.getInventory();
                mc.setScreenAndShow(new AnvilScreen(new AnvilMenu(nextContainerId++, inv), inv, Component.translatable("container.repair")));
            }
            case "mods" -> openModConfig();
            case "bind" -> {
                String name = arg(a, 1);
                KeyMapping mapping = KeyMapping.all().stream().filter(k -> k.getName().equals(name)).findFirst()
                        .orElseThrow(() -> new CommandError("no key mapping " + name + "; known: "
                                + KeyMapping.all().stream().map(KeyMapping::getName).toList()));
                mapping.setKey(num(a, 2));
                out.println("bound " + mapping.getName() + " to " + mapping.getKey());
            }
            case "key" -> {
                int code = num(a, 1);
                Screen screen = mc.gui.screen();
                // A key the screen uses (e.g. typing) does not reach the key mappings.
                if (screen == null || !screen.keyPressed(new KeyEvent(code))) {
                    KeyMapping.click(code);
                }
            }
            case "click" -> {
                move(a);
                render();
                // The button is the optional third argument after the coordinates, left (0) by
                // default.
                boolean handled = screen().mouseClicked(new MouseButtonEvent(mouseX, mouseY, a.length > 3 ? num(a, 3) : 0), false);
                if (!handled) {
                    out.println("(not handled)");
                }
            }
            case "scroll" -> {
                move(a);
                render();
                if (!screen().mouseScrolled(mouseX, mouseY, 0, parseDouble(arg(a, 3)))) {
                    out.println("(not handled)");
                }
            }
            case "move" -> move(a);
            case "type" -> {
                Screen screen = screen();
                // Everything after "type" is typed, inner spaces included: "type a b" sends a, a
                // space, then b.
                for (char c : line.substring(4).strip().toCharArray()) {
                    screen.charTyped(c);
                }
            }
            case "frame" -> frame(a.length > 1 && a[1].equals("fills"));
            case "tooltip" -> tooltip(num(a, 1));
            case "close" -> {
                if (mc.gui.screen() != null) {
                    mc.gui.screen().onClose();
                }
            }
            case "wait" -> {
                try {
                    Thread.sleep(num(a, 1));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "inv" -> inventory();
            case "window" -> {
                mc.getWindow().setWindowed(num(a, 1), num(a, 2));
                mc.resizeDisplay();
                out.println("window " + a[1] + "x" + a[2] + ", GUI " + mc.getWindow().getGuiScaledWidth() + "x" + mc.getWindow().getGuiScaledHeight());
            }
            default -> throw new CommandError("unknown command " + a[0]
                    + " (give xp creative anvil mods bind key click scroll move type frame tooltip close wait inv window)");
        }
    }

    /** give <item id> [count] [enchantment=level,...] [repair_cost=N] [damage=N] */
    private void give(String[] a) {
        Identifier id = id(arg(a, 1));
        Item item = BuiltInRegistries.ITEM.getValue(id);
        // An id that the registry resolves to a different item (its key differs from the id)
        // counts as unknown.
        if (item == null || !id.equals(BuiltInRegistries.ITEM.getKey(item))) {
            throw new CommandError("unknown item " + id);
        }
        int count = 1;
        Integer repairCost = null;
        Integer damage = null;
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        Registry<Enchantment> registry = mc.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // Each argument after the id is tested in this order: repair_cost=, damage=, then any
        // other word containing "=" as a comma list of enchantment=level, else the count; a later
        // count replaces an earlier one.
        for (int i = 2; i < a.length; i++) {
            if (a[i].startsWith("repair_cost=")) {
                repairCost = parseInt(a[i].substring("repair_cost=".length()));
            } else if (a[i].startsWith("damage=")) {
                damage = parseInt(a[i].substring("damage=".length()));
            } else if (a[i].contains("=")) {
                for (String pair : a[i].split(",")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length != 2) {
                        throw new CommandError("expected enchantment=level, got " + pair);
                    }
                    Holder<Enchantment> holder = registry.get(id(kv[0]))
                            .orElseThrow(() -> new CommandError("unknown enchantment " + kv[0]));
                    enchantments.set(holder, parseInt(kv[1]));
                }
            } else {
                count = parseInt(a[i]);
            }
        }
        ItemStack stack = new ItemStack(item, count);
        // The count is checked against this stack's own maximum, so a sword allows only 1.
        if (count < 1 || count > stack.getMaxStackSize()) {
            throw new CommandError("count must be 1.." + stack.getMaxStackSize());
        }
        EnchantmentHelper.setEnchantments(stack, enchantments.toImmutable());
        if (repairCost != null) {
            stack.set(DataComponents.REPAIR_COST, repairCost);
        }
        if (damage != null) {
            stack.set(DataComponents.DAMAGE, damage);
        }
        Inventory inv = player.getInventory();
        int free = -1;
        // The loop stops at the first empty slot, and that index is the one the report prints.
        for (int i = 0; i < inv.getContainerSize() && free < 0; i++) {
            free = inv.getItem(i).isEmpty() ? i : -1;
        }
        if (free < 0 || !inv.add(stack)) {
            throw new CommandError("inventory full");
        }
        out.println("gave " + describe(inv.getItem(free)) + " -> inv " + free);
    }

    /** Opens the config screen of the first mod offering one, with the current screen as parent, as ModMenu's list does. */
    private void openModConfig() {
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            ConfigScreenFactory<?> factory = api.getModConfigScreenFactory();
            Screen screen = factory == null ? null : factory.create(mc.gui.screen());
            if (screen != null) {
                mc.setScreenAndShow(screen);
                return;
            }
        }
        throw new CommandError("no mod offers a config screen");
    }

    /** Draws the open screen at the mouse position, as the running game does every frame. */
    private GuiGraphicsExtractor render() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        Screen screen = mc.gui.screen();
        if (screen != null) {
            screen.extractRenderState(g, mouseX, mouseY, 0f);
        }
        return g;
    }

    private void frame(boolean fills) {
        Screen screen = screen();
        GuiGraphicsExtractor g = render();
        out.println("frame " + screen.getClass().getSimpleName() + " mouse " + mouseX + "," + mouseY);
        for (Drawn d : g.drawn()) {
            switch (d) {
                case Text t -> out.println("text " + t.x() + "," + t.y() + " " + spans(t)
                        + (t.scale() == 1f ? "" : " scale " + t.scale()));
                case GuiGraphicsExtractor.Item i -> out.println("item " + i.x() + "," + i.y() + " \"" + i.name() + "\" x" + i.count());
                case Fill f when fills -> out.println("fill " + f.x0() + "," + f.y0() + " " + f.x1() + "," + f.y1() + " " + hex(f.argb()));
                case Scissor s when fills -> out.println(s.enabled() ? "scissor " + s.x0() + "," + s.y0() + " " + s.x1() + "," + s.y1() : "scissor off");
                default -> {
                }
            }
        }
        TooltipBox tip = g.tooltip();
        if (tip != null) {
            out.println("tooltip " + tip.x() + "," + tip.y() + " " + tip.width() + "x" + tip.height() + ":");
            tip.lines().forEach(t -> out.println("  " + spans(t)));
        }
    }

    /**
     * The slot's stack as a tooltip shows it: name, enchantments, then the lines mods add. With no
     * container screen open, the slot is an inventory slot (as the inventory screen shows it).
     */
    private void tooltip(int slotId) {
        ItemStack stack;
        if (mc.gui.screen() instanceof AbstractContainerScreen<?> screen) {
            AbstractContainerMenu menu = screen.getMenu();
            if (slotId < 0 || slotId >= menu.slots.size()) {
                throw new CommandError("no slot " + slotId);
            }
            stack = menu.getSlot(slotId).getItem();
        } else {
            Inventory inv = player.getInventory();
            if (slotId < 0 || slotId >= inv.getContainerSize()) {
                throw new CommandError("no inventory slot " + slotId);
            }
            stack = inv.getItem(slotId);
        }
        if (stack.isEmpty()) {
            out.println("tooltip slot " + slotId + ": empty");
            return;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        for (Object2IntMap.Entry<Holder<Enchantment>> e : EnchantmentHelper.getEnchantmentsForCrafting(stack).entrySet()) {
            lines.add(Enchantment.getFullname(e.getKey(), e.getIntValue()));
        }
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, TOOLTIP_CONTEXT, TOOLTIP_FLAG, lines);
        out.println("tooltip slot " + slotId + ":");
        lines.forEach(l -> out.println("  " + l.getString()));
    }

    /** With a container open: its non-empty slots with screen positions (slot centre) and the carried stack; else the inventory. */
    private void inventory() {
        boolean any = false;
        if (mc.gui.screen() instanceof AbstractContainerScreen<?> screen) {
            AbstractContainerMenu menu = screen.getMenu();
            Inventory inv = player.getInventory();
            for (int i = 0; i < menu.slots.size(); i++) {
                Slot slot = menu.slots.get(i);
                if (slot.hasItem()) {
                    String invIndex = slot.container == inv ? " (inv " + slot.getContainerSlot() + ")" : "";
                    // Adding 8 to the slot's corner gives the centre of its 16 px icon, ready to
                    // use in a click command.
                    out.println("slot " + i + invIndex + " @" + (screen.getGuiLeft() + slot.x + 8) + "," + (screen.getGuiTop() + slot.y + 8)
                            + ": " + describe(slot.getItem()));
                    any = true;
                }
            }
            if (!menu.getCarried().isEmpty()) {
                out.println("carried: " + describe(menu.getCarried()));
                any = true;
            }
        } else {
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (!inv.getItem(i).isEmpty()) {
                    out.println("inv " + i + ": " + describe(inv.getItem(i)));
                    any = true;
                }
            }
        }
        if (!any) {
            out.println("empty");
        }
    }

    /** "Diamond Sword x1 [Sharpness V, Unbreaking III] rc=3" */
    private static String describe(ItemStack stack) {
        StringBuilder sb = new StringBuilder(stack.getHoverName().getString()).append(" x").append(stack.getCount());
        StringJoiner ench = new StringJoiner(", ", " [", "]").setEmptyValue("");
        for (Object2IntMap.Entry<Holder<Enchantment>> e : EnchantmentHelper.getEnchantmentsForCrafting(stack).entrySet()) {
            ench.add(Enchantment.getFullname(e.getKey(), e.getIntValue()).getString());
        }
        sb.append(ench);
        int rc = stack.getOrDefault(DataComponents.REPAIR_COST, 0);
        return rc > 0 ? sb.append(" rc=").append(rc).toString() : sb.toString();
    }

    private static String spans(Text t) {
        StringJoiner sj = new StringJoiner(" + ");
        for (Span s : t.spans()) {
            sj.add("\"" + s.text() + "\" " + hex(s.argb()));
        }
        return sj.toString();
    }

    private static String hex(int argb) {
        return String.format("#%08X", argb);
    }

    private void move(String[] a) {
        mouseX = num(a, 1);
        mouseY = num(a, 2);
    }

    private Screen screen() {
        Screen screen = mc.gui.screen();
        if (screen == null) {
            throw new CommandError("no screen open");
        }
        return screen;
    }

    private static String arg(String[] a, int i) {
        if (i >= a.length) {
            throw new CommandError("missing argument " + i + " of " + a[0]);
        }
        return a[i];
    }

    private static int num(String[] a, int i) {
        return parseInt(arg(a, i));
    }

    private static int parseInt(String s) {
        return (int) parse(s, false);
    }

    private static double parseDouble(String s) {
        return parse(s, true);
    }

    /**
     * Integers go through Integer.parseInt, so "1.5" is rejected as a count but accepted as a
     * scroll amount.
     */
    private static double parse(String s, boolean fraction) {
        try {
            return fraction ? Double.parseDouble(s) : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new CommandError("not a number: " + s);
        }
    }

    private static Identifier id(String s) {
        try {
            return Identifier.parse(s);
        } catch (IllegalArgumentException e) {
            throw new CommandError("bad id " + s);
        }
    }

    /** A bad command line, as opposed to a failure inside the game or a mod. */
    private static final class CommandError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        CommandError(String message) {
            // No stack trace is filled in, since step prints only the message of a CommandError.
            super(message, null, false, false);
        }
    }
}
