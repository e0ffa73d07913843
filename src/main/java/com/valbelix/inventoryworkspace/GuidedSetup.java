/*
 * A step machine for the guided setup tour that keeps the current step as one int and moves it
 * only when the UI reports the action expected at that step. start chooses the first step from
 * what is already configured. event moves forward, cancelDialog moves back when a dialog is
 * dismissed, and restore with recoverDialog maps a saved in-dialog step back to the screen that
 * reopens that dialog. The numbering is not in tour order: PROFILE_SAVE (21) comes between PROFILE
 * and NAME, and DONE (20) ends the tour, so several checks single out PROFILE_SAVE.
 */
package com.valbelix.inventoryworkspace;

/** Pure step machine for the guided setup tour. */
public final class GuidedSetup {
    /**
     * The ranges 6–9 (stock), 10–12 (browse and cart line) and 13–15 (cart and sale) are tested
     * with <= comparisons in event, recoverDialog and chapter, so renumbering these constants
     * changes their behaviour.
     */
    public static final int OFF = -1, STORE = 0, PROFILE = 1, NAME = 2, UNIT = 3, PRICE = 4, SAVE = 5, STOCK = 6, DONE = 20,
            STOCK_QUANTITY = 7, STOCK_REVIEW = 8, STOCK_APPLY = 9, BROWSE = 10, CART_QUANTITY = 11, CART_ADD = 12,
            CART = 13, SALE_REVIEW = 14, SALE_CONFIRM = 15, INVOICE = 16, SALES = 17, RANGE = 18, REPORT = 19,
            PROFILE_SAVE = 21;
    /**
     * OFF (-1) means no tour is running.
     */
    private int step = OFF;

    public int step() { return step; }

    public void start(boolean storeSaved, boolean teachCurrency, boolean teachInventory) {
        // For example, if the store is saved, currency is not taught and inventory is taught, the
        // tour starts at NAME. If nothing is to be taught, it goes straight to SALES.
        step = !storeSaved ? STORE : teachCurrency ? PROFILE : teachInventory ? NAME : SALES;
    }

    public void stop() { step = OFF; }

    public void restore(int value) {
        // Negative values and values of DONE or above become OFF, except PROFILE_SAVE. For
        // example, 20 restores as OFF, 21 as PROFILE_SAVE, and 8 becomes STOCK through
        // recoverDialog.
        step = value < 0 || value >= DONE && value != PROFILE_SAVE ? OFF : value;
        recoverDialog();
    }

    /**
     * OFF and DONE both count as inactive, while PROFILE_SAVE counts as active despite being above
     * DONE.
     */
    public boolean active() { return step >= 0 && (step < DONE || step == PROFILE_SAVE); }

    /**
     * A step inside a dialog falls back to the step whose screen opens that dialog, e.g.
     * STOCK_REVIEW becomes STOCK and INVOICE becomes CART.
     */
    public void recoverDialog() {
        if (step >= STOCK_QUANTITY && step <= STOCK_APPLY) step = STOCK;
        if (step == CART_QUANTITY || step == CART_ADD) step = BROWSE;
        if (step == SALE_CONFIRM) step = SALE_REVIEW;
        if (step == INVOICE) step = CART;
        if (step == RANGE) step = SALES;
        if (step == REPORT) step = SALES;
    }

    public void cancelDialog(String dialog) {
        // Cancelling the stock-review dialog backs up one step to STOCK_QUANTITY, while cancelling
        // the stock dialog drops to STOCK. An unknown dialog name, or a step that does not match,
        // leaves the step unchanged. dialog must not be null.
        if (dialog.equals("stock-review") && step == STOCK_APPLY) step = STOCK_QUANTITY;
        else if (dialog.equals("stock") && step >= STOCK_QUANTITY && step <= STOCK_APPLY) step = STOCK;
        else if (dialog.equals("cart-line") && (step == CART_QUANTITY || step == CART_ADD)) step = BROWSE;
        else if (dialog.equals("sale") && step == SALE_CONFIRM) step = SALE_REVIEW;
        else if (dialog.equals("range") && step == RANGE) step = SALES;
    }

    /**
     * The first matching branch wins. At STOCK_QUANTITY, "stock-review" jumps straight to
     * STOCK_APPLY. "product" from any of NAME through SAVE goes to STOCK, so skipping the unit or
     * price hints still advances. An unexpected action leaves the step as it is.
     */
    public boolean event(String action) {
        int next = step;
        if (step == STORE && action.equals("store")) next = PROFILE;
        else if (step == PROFILE && action.equals("currency")) next = PROFILE_SAVE;
        else if (step == PROFILE_SAVE && action.equals("profile")) next = NAME;
        else if (step == NAME && action.equals("name")) next = UNIT;
        else if (step == UNIT && action.equals("unit")) next = PRICE;
        else if (step == PRICE && action.equals("price")) next = SAVE;
        else if (step >= NAME && step <= SAVE && action.equals("product")) next = STOCK;
        else if (step == STOCK && action.equals("stock-open")) next = STOCK_QUANTITY;
        else if (step == STOCK_QUANTITY && action.equals("stock-quantity")) next = STOCK_REVIEW;
        else if ((step == STOCK_QUANTITY || step == STOCK_REVIEW) && action.equals("stock-review")) next = STOCK_APPLY;
        else if (step >= STOCK && step <= STOCK_APPLY && action.equals("stock")) next = BROWSE;
        else if (step == BROWSE && action.equals("cart-open")) next = CART_QUANTITY;
        else if (step == CART_QUANTITY && action.equals("cart-quantity")) next = CART_ADD;
        else if (step >= BROWSE && step <= CART_ADD && action.equals("cart-added")) next = CART;
        else if (step == CART && action.equals("cart-review")) next = SALE_REVIEW;
        else if ((step == CART || step == SALE_REVIEW) && action.equals("sale-review")) next = SALE_CONFIRM;
        else if (step == CART && action.equals("invoice")) next = INVOICE;
        else if (step >= CART && step <= SALE_CONFIRM && action.equals("sale")) next = INVOICE;
        else if (step == INVOICE && action.equals("invoice-closed")) next = SALES;
        else if (step == SALES && action.equals("range")) next = RANGE;
        else if ((step == SALES || step == RANGE) && action.equals("report")) next = REPORT;
        else if (step == REPORT && action.equals("report-closed")) next = DONE;
        // Returns true only when the step actually changed.
        if (next == step) return false;
        step = next;
        return true;
    }

    /**
     * Both flags are checked before event runs, so unless both are true the step stays at PROFILE
     * and the result is false.
     */
    public boolean currencyChosen(boolean carried, boolean modeSet) {
        return carried && modeSet && event("currency");
    }

    public String chapter() {
        // OFF (-1) also falls here, so no tour reports chapter 1. DONE (20) passes every check and
        // reports chapter 5.
        if (step <= PROFILE || step == PROFILE_SAVE) return "1 / 5 · Store setup";
        if (step <= STOCK_APPLY) return "2 / 5 · Inventory & stock";
        if (step <= SALE_CONFIRM) return "3 / 5 · Sales cart";
        if (step == INVOICE) return "4 / 5 · Sales invoice";
        return "5 / 5 · Sales report";
    }
}
