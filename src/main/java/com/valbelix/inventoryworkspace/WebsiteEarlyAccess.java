/*
 * Reports a build-time flag, so the switch cannot change while the app runs.
 */
package com.valbelix.inventoryworkspace;

/** Website early-access switch: while on, ads and in-app plan purchase stay hidden. */
final class WebsiteEarlyAccess {
    private WebsiteEarlyAccess() {}

    static boolean enabled() { return BuildConfig.WEBSITE_EARLY_ACCESS; }
}
