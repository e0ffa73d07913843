package com.valbelix.inventoryworkspace;

/** Build flavor constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.valbelix.inventoryworkspace.customer";
    public static final boolean CUSTOMER = true;
    public static final boolean WEBSITE_EARLY_ACCESS = true;

    public static final String ORIGIN = "https://api.service.example";
}
