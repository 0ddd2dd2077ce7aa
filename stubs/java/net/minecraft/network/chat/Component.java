// Stand-in for Minecraft's Component (the real game is not available here): styled text built from parts.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, MutableComponent.NO_ARGS);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, MutableComponent.NO_ARGS);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args.clone());
    }

    static MutableComponent empty() {
        return literal("");
    }

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    /** The whole text, each part in its own style; siblings inherit the parent's style. */
    FormattedCharSequence getVisualOrderText();
}
