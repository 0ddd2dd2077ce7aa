package kold.enchantmenthelper.config;

/**
 * Field names are the JSON keys. Gson builds this class with its initializers, so a key missing
 * from the file keeps the default shown here.
 */
public final class EnchantmentHelperConfig {
    public boolean onlyInAnvilScreen = true;
    public boolean showTooltipsOnBooks = true;

    /** Shows the anvil work penalty line with the text below. */
    public boolean showAnvilUsesLine = true;

    /** Template supports: {WorkPenalty} */
    public String anvilUsesLineText = "Anvil work penalty: {WorkPenalty}";

    /** Shows the repair cost line with the text below. */
    public boolean showRepairCostLine = true;

    /** Template supports: {RepairCost} */
    public String repairCostLineText = "Repair cost: {RepairCost}";

    public boolean showAnvilSidePanels = true;
    public boolean showBookOrderTotalLevels = true;
    public boolean showBookOrderXpUsage = true;
    public boolean showBookOrderFinalWorkPenalty = true;

    /** Color for book merge steps in the anvil path. */
    public ConfigColorPreset anvilPathBookMergeColor = ConfigColorPreset.MAUVE;

    /** Color for steps applied to the item in the anvil path. */
    public ConfigColorPreset anvilPathItemApplyColor = ConfigColorPreset.WHITE;

    /**
     * Loaded through BookOrderStrategyTypeAdapter, while bookPlanningMode uses Gson's default enum
     * handling, where an unknown name reads as null.
     */
    public BookOrderStrategy bookOrderStrategy = BookOrderStrategy.LEAST_MIN_XP;

    /** Whether planning considers the available books in the inventory. */
    public BookPlanningMode bookPlanningMode = BookPlanningMode.VANILLA;

    /** Logs anvil combine steps. */
    public boolean logAnvilCombines = false;

    /** When true, the book order highlights inventory books it uses. */
    public boolean highlightBookOrderInventoryBooks = true;

    /** When true, clicking in the book order fills the anvil slots. */
    public boolean bookOrderClickFillAnvilSlots = false;
}
