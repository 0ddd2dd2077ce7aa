package kold.enchantmenthelper.config;

/**
 * How the book order is planned.
 */
public enum BookPlanningMode {
    /** Only vanilla anvil rules. */
    VANILLA,
    /** Also consider enchanted books from the inventory. */
    INVENTORY_BOOKS
}
