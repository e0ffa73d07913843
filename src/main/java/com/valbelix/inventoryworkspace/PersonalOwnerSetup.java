/*
 * Holds a setup token and the identity it was issued for, with empty strings meaning no setup.
 * begin issues a fresh random UUID token, restore reloads a saved pair only when it belongs to the
 * current identity, and active requires that identity to still match.
 */
package com.valbelix.inventoryworkspace;

import java.util.UUID;

/** Tracks a personal store setup token bound to the signed-in identity. */
public final class PersonalOwnerSetup {
    private String binding = "";
    private String token = "";

    public void begin(String bindingIdentity) {
        if (bindingIdentity == null || bindingIdentity.isEmpty())
            throw new IllegalArgumentException(
                    "Sign in before setting up your own store.");
        binding = bindingIdentity;
        token = UUID.randomUUID().toString();
    }
    public void restore(String bindingIdentity, String tokenValue,
                        String currentBinding) {
        // Clearing first means rejected input leaves no setup rather than the earlier one; 36 is
        // the length of a UUID string.
        end();
        if (bindingIdentity == null || tokenValue == null
                || tokenValue.length() != 36 || bindingIdentity.isEmpty()
                || !bindingIdentity.equals(currentBinding)) return;
        binding = bindingIdentity;
        token = tokenValue;
    }
    public void end() { binding = ""; token = ""; }
    public boolean present() { return !token.isEmpty(); }
    public boolean active(String currentBinding) {
        return present() && !binding.isEmpty()
                && binding.equals(currentBinding);
    }
    public String binding() { return binding; }
    public String token() { return token; }
}
