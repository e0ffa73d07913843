package com.valbelix.inventoryworkspace;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Checks cancellation on every PDF write and reruns the access check after each 64 KiB written. */
public final class GuardedPdfStream extends OutputStream {
    private final OutputStream output;
    private final Runnable access;
    private final BooleanSupplier cancelled;
    private final byte[] buffer = new byte[8192];
    public long bytes;
    private int sinceCheck;
    private int used;
    public int checks;

    /**
     * Runs the access check once before any byte is accepted.
     */
    public GuardedPdfStream(OutputStream output, Runnable access, BooleanSupplier cancelled) {
        this.output = output;
        this.access = access;
        this.cancelled = cancelled;
        check();
    }

    private void check() {
        if (cancelled.getAsBoolean()) throw new CancellationException();
        access.run();
        checks++;
        sinceCheck = 0;
    }

    private void flushBuffer() throws IOException {
        if (used > 0) {
            chunk(buffer, 0, used);
            used = 0;
        }
    }

    @Override public void flush() throws IOException {
        flushBuffer();
        output.flush();
        check();
    }

    /**
     * Cancellation is tested on every chunk. The access check reruns before the write that follows
     * 64 KiB; for example, eight full 8192-byte chunks reach 65,536 and the ninth write triggers
     * it.
     */
    private void chunk(byte[] data, int offset, int length) throws IOException {
        if (cancelled.getAsBoolean()) throw new InterruptedIOException("Cancelled.");
        if (sinceCheck >= 65_536) check();
        output.write(data, offset, length);
        sinceCheck += length;
        bytes += length;
    }

    /**
     * Single bytes are only buffered and are not counted in bytes until 8192 of them fill the
     * buffer or a flush or close happens.
     */
    @Override public void write(int value) throws IOException { buffer[used++] = (byte) value; if (used == buffer.length) flushBuffer(); }

    @Override public void write(byte[] data, int offset, int length) throws IOException {
        // Written this way so offset plus length cannot overflow int.
        if (offset < 0 || length < 0 || offset > data.length - length) throw new IndexOutOfBoundsException();
        // Buffered single bytes go out first to keep the output order.
        flushBuffer();
        while (length > 0) {
            int part = Math.min(length, buffer.length);
            chunk(data, offset, part);
            offset += part;
            length -= part;
        }
    }

    /** Writes the buffered single bytes, then closes the wrapped stream. */
    @Override public void close() throws IOException {
        try { flushBuffer(); } finally { output.close(); }
    }
}
