/*
 * Holds the app's dynamic-receiver permission name as a constant in a nested permission class.
 */
package com.valbelix.inventoryworkspace;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.valbelix.inventoryworkspace.customer.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
