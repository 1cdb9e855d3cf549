/*
 * Tees an input stream: each byte a caller reads is also written to a second output stream, so the
 * data can be kept while it is consumed.
 */
package de.greenrobot.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies every byte read from the stream to another stream. */
public class RepeaterInputStream extends FilterInputStream {
    private final OutputStream copyTo;

    public RepeaterInputStream(InputStream in, OutputStream copyTo) {
        super(in);
        this.copyTo = copyTo;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // -1 marks the end of the stream and is not a byte, so it is never copied.
        if (b != -1) {
            copyTo.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int n = super.read(buffer, offset, count);
        // n is -1 at the end of the stream and may be 0 for a zero-length request, so only bytes
        // actually read are copied.
        if (n > 0) {
            copyTo.write(buffer, offset, n);
        }
        return n;
    }
}
