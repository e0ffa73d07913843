/*
 * Resolves stored theme strings into a display mode, a palette and labels, and remaps fixed color
 * values for light mode, dark mode and the gold palette. Mode and palette are read from separate
 * strings: mode accepts light or dark and treats anything else, null included, as following the
 * phone, while palette is gold only for the exact string gold and classic otherwise. The normal
 * overloads translate classic palette colors, and the subscription overloads translate colors of a
 * dark-styled screen. The gold normal overload falls back to the classic table for colors it does
 * not list, while the gold subscription overload returns such colors unchanged.
 */
package com.valbelix.inventoryworkspace;

public final class CustomerTheme {

    public static final String PHONE = "phone";
    public static final String LIGHT = "light";
    public static final String DARK = "dark";
    public static final String CLASSIC = "classic";
    public static final String GOLD = "gold";

    private CustomerTheme() {}

    public static String mode(String theme) {
        // Calling equals on the constant tolerates null. Null and unknown values, the palette
        // names included, map to PHONE; for example, mode of gold is phone.
        return LIGHT.equals(theme) || DARK.equals(theme) ? theme : PHONE;
    }

    public static String label(String theme) {
        // Default is the label for PHONE, which also covers any unrecognized value, since mode()
        // has already normalized it.
        switch (mode(theme)) {
            case LIGHT:
                return "Light";
            case DARK:
                return "Dark";
            default:
                return "Default";
        }
    }

    public static boolean dark(String theme, boolean systemDark) {
        String mode = mode(theme);
        // && binds tighter than ||, so this reads as DARK, or PHONE with systemDark. LIGHT is
        // never dark.
        return DARK.equals(mode) || PHONE.equals(mode) && systemDark;
    }

    public static int foreground(String theme, boolean dark) {
        // The dark flag is used as given and not derived from theme; theme only picks the palette.
        // In light mode both palettes return the same white, so only the dark-mode result differs.
        boolean gold = GOLD.equals(palette(theme));
        if (gold) {
            return dark ? 0xFF201602 : 0xFFFFFFFF;
        }
        return dark ? 0xFF10251E : 0xFFFFFFFF;
    }

    public static String palette(String theme) {
        // Anything but the exact gold string, null included, selects CLASSIC.
        return GOLD.equals(theme) ? GOLD : CLASSIC;
    }

    public static String paletteLabel(String theme) {
        return GOLD.equals(palette(theme)) ? "Black & Gold" : "Classic";
    }

    // Maps a classic palette color to the one shown in light or dark mode.
    public static int normal(int color, boolean dark) {
        // In light mode only one color changes: normal(0xFF008E9B, false) returns 0xFF007D87, and
        // every other color is returned as is.
        if (!dark) {
            return color == 0xFF008E9B ? 0xFF007D87 : color;
        }
        // Dark mode uses a lookup table in which several source colors share one result.
        // 0xFFB3261E is listed but maps to itself, the same as any unlisted color.
        switch (color) {
            case 0xFF00717E:
                return 0xFF9CDDCA;
            case 0xFF008E9B:
                return 0xFF79C4B7;
            case 0xFF0B1B43:
                return 0xFFF1F6F4;
            case 0xFF3B9469:
                return 0xFF8BD6AB;
            case 0xFF405680:
            case 0xFF56698E:
                return 0xFFB0C2BC;
            case 0xFF607DA4:
            case 0xFF718FA1:
            case 0xFF8D9FB8:
            case 0xFF8EACC0:
            case 0xFF98A5BE:
                return 0xFFA7BBB3;
            case 0xFF8B5D13:
                return 0xFFFFCE86;
            case 0xFFB3261E:
                return 0xFFB3261E;
            case 0xFFB9DFE3:
            case 0xFFE5F5F5:
            case 0xFFE5F5F6:
            case 0xFFE7F8F7:
            case 0xFFE9F6F6:
            case 0xFFEDF7F7:
            case 0xFFEDF8F8:
                return 0xFF28443B;
            case 0xFFC34C55:
                return 0xFFFF9DA5;
            case 0xFFC69528:
                return 0xFFEAC169;
            case 0xFFD9E6E9:
            case 0xFFDDE5EE:
                return 0xFF40514B;
            case 0xFFE1F6E9:
            case 0xFFE1F7EB:
                return 0xFF264335;
            case 0xFFE7EFFF:
            case 0xFFE8EFFE:
                return 0xFF293C44;
            case 0xFFE9EEF5:
            case 0xFFEFF3F9:
            case 0xFFF0F4F9:
            case 0xFFF1F5FA:
            case 0xFFF3F6FA:
            case 0xFFF7F9FC:
            case 0xFFF8FAFC:
                return 0xFF202C27;
            case 0xFFFBFCFE:
                return 0xFF111615;
            case 0xFFFFF0D8:
                return 0xFF48391F;
            case 0xFFFFFFFF:
                return 0xFF1B2422;
            default:
                return color;
        }
    }

    public static int normal(int color, boolean dark, String palette) {
        // The argument goes through palette(), so null or an unknown string selects the classic
        // table. Example: normal(0xFFFFFFFF, true, gold) gives 0xFF24211C, while classic gives
        // 0xFF1B2422.
        if (!GOLD.equals(palette(palette))) {
            return normal(color, dark);
        }
        switch (color) {
            case 0xFF00717E:
                return dark ? 0xFFEDC976 : 0xFF745500;
            case 0xFF008E9B:
                return dark ? 0xFFE4BA60 : 0xFF806000;
            case 0xFF0B1B43:
                return dark ? 0xFFF7F1E3 : 0xFF282217;
            case 0xFF405680:
            case 0xFF56698E:
                return dark ? 0xFFD0C5AF : 0xFF655943;
            case 0xFFB9DFE3:
            case 0xFFE5F5F5:
            case 0xFFE5F5F6:
            case 0xFFE7EFFF:
            case 0xFFE7F8F7:
            case 0xFFE8EFFE:
            case 0xFFE9EEF5:
            case 0xFFE9F6F6:
            case 0xFFEDF7F7:
            case 0xFFEDF8F8:
            case 0xFFEFF3F9:
            case 0xFFF0F4F9:
            case 0xFFF1F5FA:
            case 0xFFF3F6FA:
            case 0xFFF7F9FC:
            case 0xFFF8FAFC:
                return dark ? 0xFF302A1F : 0xFFF4EAD4;
            case 0xFFD9E6E9:
            case 0xFFDDE5EE:
                return dark ? 0xFF5B5140 : 0xFFDED2BA;
            case 0xFFFBFCFE:
                return dark ? 0xFF11100E : 0xFFFFFAF0;
            case 0xFFFFFFFF:
                return dark ? 0xFF24211C : 0xFFFFFDF7;
            default:
                // Colors with no gold entry use the classic mapping; for example, 0xFF3B9469 in
                // dark mode becomes 0xFF8BD6AB.
                return normal(color, dark);
        }
    }

    public static int subscription(int color, boolean dark, String palette) {
        // Each gold entry picks its light or dark value directly. Example: 0xFF72C8B4 in light
        // mode gives 0xFF806000 here and 0xFF008E9B in the classic table.
        if (!GOLD.equals(palette(palette))) {
            return subscription(color, dark);
        }
        switch (color) {
            case 0xFF10251E:
                return dark ? 0xFF201602 : 0xFFFFFFFF;
            case 0xFF111313:
            case 0xFF111615:
                return dark ? 0xFF11100E : 0xFFFFFAF0;
            case 0xFF16312C:
                return dark ? 0xFF493617 : 0xFFEEE0BD;
            case 0xFF1B1E1D:
            case 0xFF1B2422:
            case 0xFF202A27:
                return dark ? 0xFF24211C : 0xFFFFFDF7;
            case 0xFF20362F:
            case 0xFF213B34:
            case 0xFF29463F:
            case 0xFF2C3B35:
            case 0xFF36544A:
                return dark ? 0xFF3B301C : 0xFFF4EAD4;
            case 0xFF303635:
            case 0xFF32403C:
            case 0xFF383F3C:
            case 0xFF394642:
            case 0xFF41554D:
                return dark ? 0xFF5B5140 : 0xFFDED2BA;
            case 0xFF72C8B4:
                return dark ? 0xFFE4BA60 : 0xFF806000;
            case 0xFF79C4B7:
            case 0xFF8AD8C5:
            case 0xFF8FD9C7:
            case 0xFF91D9CA:
            case 0xFFA8E2D4:
            case 0xFFA9E4D4:
            case 0xFFB6E3D7:
                return dark ? 0xFFE4BA60 : 0xFF806000;
            case 0xFF8E9C96:
            case 0xFF9EAFA9:
            case 0xFFB0BFBA:
            case 0xFFB3C0BB:
            case 0xFFBACBC3:
            case 0xFFBEC7C3:
            case 0xFFC3CFCA:
            case 0xFFC4CDCA:
                return dark ? 0xFFD0C5AF : 0xFF655943;
            case 0xFF9CDDCA:
            case 0xFFE2F6ED:
                return dark ? 0xFFE4BA60 : 0xFF806000;
            case 0xFFD5DFDC:
            case 0xFFE2E9E6:
            case 0xFFF5F7F6:
            case 0xFFFFFFFF:
                return dark ? 0xFFF7F1E3 : 0xFF282217;
            default:
                // Unlike the gold normal overload, unlisted colors are returned unchanged here and
                // are not passed to the classic subscription table.
                return color;
        }
    }

    // Maps colors of the dark-styled subscription screen to light mode; dark mode keeps them.
    public static int subscription(int color, boolean dark) {
        // Example: subscription(0xFF111615, false) returns 0xFFFBFCFE, while with dark true the
        // same color comes back unchanged.
        if (!dark) {
            switch (color) {
                case 0xFF10251E:
                    return 0xFFFFFFFF;
                case 0xFF111313:
                case 0xFF111615:
                    return 0xFFFBFCFE;
                case 0xFF16312C:
                    return 0xFFD9EEE7;
                case 0xFF1B1E1D:
                case 0xFF1B2422:
                case 0xFF202A27:
                    return 0xFFFFFFFF;
                case 0xFF20362F:
                case 0xFF213B34:
                case 0xFF29463F:
                case 0xFF2C3B35:
                case 0xFF36544A:
                    return 0xFFE4F4EF;
                case 0xFF303635:
                case 0xFF32403C:
                case 0xFF383F3C:
                case 0xFF394642:
                case 0xFF41554D:
                    return 0xFFD6E2DD;
                case 0xFF72C8B4:
                    return 0xFF008E9B;
                case 0xFF79C4B7:
                case 0xFF8AD8C5:
                case 0xFF8FD9C7:
                case 0xFF91D9CA:
                case 0xFFA8E2D4:
                case 0xFFA9E4D4:
                case 0xFFB6E3D7:
                    return 0xFF007A79;
                case 0xFF8E9C96:
                case 0xFF9EAFA9:
                case 0xFFB0BFBA:
                case 0xFFB3C0BB:
                case 0xFFBACBC3:
                case 0xFFBEC7C3:
                case 0xFFC3CFCA:
                case 0xFFC4CDCA:
                    return 0xFF56698E;
                case 0xFF9CDDCA:
                    return 0xFF007D87;
                case 0xFFD5DFDC:
                case 0xFFE2E9E6:
                    return 0xFF263C4A;
                case 0xFFE2F6ED:
                    return 0xFF007D87;
                case 0xFFF5F7F6:
                case 0xFFFFFFFF:
                    return 0xFF0B1B43;
                default:
                    return color;
            }
        }
        return color;
    }
}
