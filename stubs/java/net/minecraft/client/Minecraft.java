// Stand-in for Minecraft's Minecraft client class (the real game is not available here): the client singleton, its screen and its task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.Nullable;

public class Minecraft implements Executor {
    private static volatile @Nullable Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable MultiPlayerGameMode gameMode;

    private final Window window;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** The newest client becomes the instance. */
    public Minecraft(Window window) {
        this.window = window;
        instance = this;
    }

    public static Minecraft getInstance() {
        Minecraft mc = instance;
        if (mc == null) {
            throw new IllegalStateException("the client has not been created");
        }
        return mc;
    }

    public Window getWindow() {
        return window;
    }

    /** Removes the old screen, then shows and lays out the new one; null shows no screen. */
    public void setScreenAndShow(@Nullable Screen screen) {
        Screen old = gui.screen();
        if (old != null) {
            old.removed();
        }
        gui.setScreen(screen);
        if (screen != null) {
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** The window changed size: the open screen is laid out afresh at the new GUI size. */
    public void resizeDisplay() {
        Screen screen = gui.screen();
        if (screen != null) {
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Queues the task for the client thread; any thread may call this. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: END_CLIENT_TICK listeners, then the queued tasks. */
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
