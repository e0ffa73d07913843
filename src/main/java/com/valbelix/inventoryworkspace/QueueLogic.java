/*
 * Status and revision rules for queued changes: applied and duplicate both count as applied, while
 * conflict and rejected hold back dependent changes.
 */
package com.valbelix.inventoryworkspace;

public final class QueueLogic {
    private QueueLogic() {
    }

    public static boolean applied(String status) {
        return "applied".equals(status) || "duplicate".equals(status);
    }

    public static boolean holdsDependents(String status) {
        return "conflict".equals(status) || "rejected".equals(status);
    }

    public static boolean mayProjectReceipt(boolean hasActiveForkOrBlocker) {
        return !hasActiveForkOrBlocker;
    }

    /**
     * Rejects negative revisions and Long.MAX_VALUE, whose increment would overflow.
     */
    public static long nextRevision(long currentRevision) {
        if (currentRevision < 0 || currentRevision == Long.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid record revision.");
        }
        return currentRevision + 1;
    }
}
