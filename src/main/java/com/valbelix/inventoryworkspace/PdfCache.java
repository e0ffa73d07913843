/*
 * Keeps generated PDF reports in a shared-reports directory under a given authority directory.
 * file resolves a path for a new report, valid limits names to a lowercase UUID followed by .pdf,
 * and cleanup prunes old reports. Both file and cleanup refuse to act unless shared-reports
 * resolves canonically directly inside the authority directory.
 */
package com.valbelix.inventoryworkspace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public final class PdfCache {
    private PdfCache() { }

    public static void cleanup(File authorityDir, long now) {
        File dir = new File(authorityDir, "shared-reports");
        try {
            // An unresolvable or redirected directory ends cleanup quietly, so nothing outside the
            // authority directory is deleted.
            if (!dir.getCanonicalFile().getParentFile().equals(authorityDir.getCanonicalFile()))
                return;
        } catch (IOException ignored) { return; }
        File[] files = dir.listFiles();
        if (files == null)
            return;
        // Newest first, so the retained count fills with the most recent reports.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified)
                .reversed());
        int retained = 0;
        for (File file : files) {
            if (!valid(file.getName()) || !file.isFile())
                continue;
            // Keep at most 19 of the newest reports younger than one day.
            if (now - file.lastModified() > 86400000L
                    || retained >= 19) {
                // A report's .scope companion file is removed only after the report itself has
                // been deleted.
                if (file.delete())
                    new File(dir, file.getName() + ".scope").delete();
            } else {
                retained++;
            }
        }
    }

    public static File file(File authorityDir, String name) throws IOException {
        if (!valid(name))
            throw new FileNotFoundException("Invalid PDF name.");
        File dir = new File(authorityDir, "shared-reports");
        if (!dir.exists() && !dir.mkdirs())
            throw new IOException("Report cache unavailable.");
        if (!dir.getCanonicalFile().getParentFile().equals(
                authorityDir.getCanonicalFile()))
            throw new FileNotFoundException("Invalid report directory.");
        File out = new File(dir, name);
        // A second canonical check rejects a name that resolves to somewhere other than directly
        // inside dir.
        if (!out.getCanonicalFile().getParentFile().equals(
                dir.getCanonicalFile()))
            throw new FileNotFoundException("Invalid PDF path.");
        return out;
    }

    public static boolean valid(String name) {
        return name != null && name.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-"
                        + "[a-f0-9]{12}\\.pdf");
    }
}
