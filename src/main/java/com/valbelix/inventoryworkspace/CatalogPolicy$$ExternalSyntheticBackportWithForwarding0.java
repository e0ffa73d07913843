/*
 * Declares an empty public final class with no fields or methods.
 */
package com.valbelix.inventoryworkspace;

public final class CatalogPolicy$$ExternalSyntheticBackportWithForwarding0 {
}
