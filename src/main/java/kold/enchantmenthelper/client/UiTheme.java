package kold.enchantmenthelper.client;

/**
 * Shared dimensions, insets, and colors for Enchantment Helper panels.
 */
public final class UiTheme {
    private UiTheme() {
    }

    /** Default spacing unit for insets and gaps inside dialogs. */
    public static final int SPACE = 5;

    /** Thickness of the outer framed-box border (top / right / bottom / left). */
    public static final int BORDER_PX = 1;

    /**
     * Border grey of the side panels, PixelCheckbox and PixelOnOffSwitch.
     */
    public static final int BORDER_ARGB = 0xFF505050;

    /** Semi-transparent dark panel background. */
    public static final int PANEL_BG_ARGB = 0xD0101010;

    /** Semi-transparent fill for nested boxes inside a {@link #PANEL_BG_ARGB} frame. */
    public static final int INNER_BOX_BG_ARGB = 0xD8222222;

    /**
     * Fully opaque, unlike the D0 and D8 alpha of the panel and inner-box fills.
     */
    public static final int INNER_BOX_BORDER_ARGB = 0xFF3A3A3A;

    /** Inset of nested box fills relative to their outer border. */
    public static final int INNER_BOX_INSET = 3;

    /**
     * Fully opaque grey for secondary text.
     */
    public static final int TEXT_MUTED_ARGB = 0xFF888888;
}
