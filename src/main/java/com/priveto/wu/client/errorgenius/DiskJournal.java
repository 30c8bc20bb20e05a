/*
 * Keeps an on-disk copy of the breadcrumbs for the current spawn session in
 * active-spawn-journal/<sessionId>/breadcrumbs.jsonl under the output root. onSpawnBegin picks the
 * target file, flushSnapshot rewrites that file whole from a list, and onSpawnFinish clears the
 * target so later flushes do nothing. All three methods are synchronized because they share the
 * two path fields. I/O failures are logged and never thrown to the caller.
 */
package com.priveto.wu.client.errorgenius;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DiskJournal {
    private static final Logger LOGGER = Logger.getLogger(DiskJournal.class.getName());

    private final Path journalRoot;
    private Path activeSessionDir;
    private Path activeJournalFile;

    public DiskJournal(Path outputRoot) {
        this.journalRoot = outputRoot.resolve("active-spawn-journal");
    }

    public synchronized void onSpawnBegin(String sessionId) {
        try {
            Files.createDirectories(journalRoot);
            // The session id is used directly as a directory name under the journal root.
            activeSessionDir = journalRoot.resolve(sessionId);
            Files.createDirectories(activeSessionDir);
            activeJournalFile = activeSessionDir.resolve("breadcrumbs.jsonl");
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to create spawn journal directory", e);
            // Clearing both paths on failure makes flushSnapshot a no-op until a later
            // onSpawnBegin succeeds.
            activeSessionDir = null;
            activeJournalFile = null;
        }
    }

    public synchronized void onSpawnFinish() {
        activeSessionDir = null;
        activeJournalFile = null;
    }

    public synchronized void flushSnapshot(List<Breadcrumb> breadcrumbs) {
        if (activeJournalFile == null) {
            return;
        }
        if (breadcrumbs == null) {
            return;
        }

        // The temp file sits beside the journal, for example breadcrumbs.jsonl.tmp, so the move
        // below stays within one directory.
        Path tempFile = activeJournalFile.resolveSibling(activeJournalFile.getFileName() + ".tmp");
        boolean written = false;
        try {
            // This only sizes the buffer: 10 breadcrumbs give max(256, 640) = 640 chars, and any
            // list of 4 or fewer starts at 256.
            StringBuilder out = new StringBuilder(Math.max(256, breadcrumbs.size() * 64));
            for (Breadcrumb breadcrumb : breadcrumbs) {
                out.append(breadcrumb.toJsonLine()).append('\n');
            }
            Files.write(tempFile, out.toString().getBytes(StandardCharsets.UTF_8));
            // The flag is set only after the temp file is fully written, so the fallback below
            // never moves a partial file over the journal.
            written = true;
            // If the filesystem cannot do an atomic move, the IOException it throws leads to the
            // catch, which retries as a plain replace.
            Files.move(tempFile, activeJournalFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to flush spawn breadcrumb journal", e);
            try {
                // Falls back to a non-atomic replace, but only of a whole temp file: after a failed
                // write the journal keeps its last good snapshot.
                if (written) {
                    Files.move(tempFile, activeJournalFile, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException ignored) {
                // Best-effort only.
            }
        }
    }
}
