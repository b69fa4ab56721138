package renlador.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * You can interrupt the read operations on the target InputStream
 */
public class InterruptibleInputStream extends InputStream {

    /** Instance of the InputStream to be wrapped */
    private InputStream wrapped = null;

    /**
     * Wraps the InputStream provided
     *
     * @param target InputStream to be wrapped by this class, must not be
     *          null
     */
    public InterruptibleInputStream(InputStream target) {
        // Stores the target as given. A null target fails on the first call.
        wrapped = target;
    }

    /**
     * Returns the wrapped InputStream
     *
     * @return Wrapped InputStream
     */
    public InputStream getWrapped() {
        return wrapped;
    }

    /**
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        int n = -1;

        // with interrupt capabilities
        n = wrapped.read();
        // isInterrupted leaves the flag set, so every later read also fails.
        if (Thread.currentThread().isInterrupted())
            throw new IOException("The read operation has been interrupted");

        return n;
    }

    /**
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] b) throws IOException {
        int n = -1;

        // with interrupt capabilities
        n = wrapped.read(b);
        if (Thread.currentThread().isInterrupted())
            throw new IOException("The read operation has been interrupted");

        return n;
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int n = -1;

        // with interrupt capabilities
        n = wrapped.read(b, off, len);
        if (Thread.currentThread().isInterrupted())
            throw new IOException("The read operation has been interrupted");

        return n;
    }

    // @see java.io.InputStream#available()
    public int available() throws IOException {
        // Calls that do not read delegate directly and never check for interruption.
        return wrapped.available();
    }

    // @see java.io.InputStream#close()
    public void close() throws IOException {
        wrapped.close();
    }

    // @see java.io.InputStream#mark(int)
    public void mark(int readlimit) {
        wrapped.mark(readlimit);
    }

    // @see java.io.InputStream#markSupported()
    public boolean markSupported() {
        return wrapped.markSupported();
    }

    // @see java.io.InputStream#reset()
    public void reset() throws IOException {
        wrapped.reset();
    }

    // @see java.io.InputStream#skip(long)
    public long skip(long n) throws IOException {
        return wrapped.skip(n);
    }

} // InterruptibleInputStream
