package renlador.io;

import renlador.listener.ProgressListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This extension of BufferedInputStream can be used to give access to raw
 * bytes as they are read from the input. When recording is enabled using
 * setRecording(boolean), the path supplied using setFilePath(String)
 * is used to capture all raw bytes read from the input.
 *
 * <p>Furthermore, byte[]s can be inserted into the buffer to be consumed by
 * subsequent reads. Reads performed in this manner are not written to the
 * cache output file.</p>
 *
 * <p>A ProgressListener can be registered; it is notified with the total
 * number of bytes that have been read from the input source after each
 * read from the underlying stream.</p>
 *
 */

public class CachingInputStream extends BufferedInputStream
{
    /** Is data currently being written to the cache file ? */
    private boolean recording = false;

    /** The path to which the data read should be recorded */
    private String filePath = "";

    /** Any bytes read, are written to this file */
    private OutputStream fileOutput = null;

    /**
     * Bytes inserted by setBuffer or appendBuffer. They are consumed before the underlying stream
     * and are never recorded.
     */
    private byte[] buffer = null;

    private int bufferPos = 0;

    /**
     * Running count of bytes taken from the underlying stream only, passed to the listener. It is
     * an int, so it overflows after about 2 GB.
     */
    private int bytesRead = 0;

    private ProgressListener listener = null;

    public CachingInputStream(InputStream input)
    {
        super(input);
    }

    protected void finalize() throws Throwable
    {
        // closeFile runs after super.finalize.
        super.finalize();

        // --- Make sure the cache file is closed
        closeFile();
    }

    public void close() throws IOException
    {
        super.close();

        // --- Close the file
        closeFile();
    }

    public long skip(long n) throws IOException
    {
        long skipped = 0,
             skippedBefore = 0;

        // --- When recording, skipped data is also written to the file

        if (recording) {

            // --- Open File
            openFile();

            if (buffer != null && bufferPos < buffer.length) {
                // --- Don't attempt to skip more than the size of the
                //     buffer if there is a buffer
                long skipN = n;

                // With 10 buffered bytes left and n = 25, 10 are taken from the buffer and 15 are
                // then read.
                if (n > buffer.length - bufferPos) skipN = buffer.length - bufferPos;

                bufferPos += skipN;
                skipped += skipN;

            }

            // --- Read the rest so that it gets recorded
            if (skipped < n) {
                byte[] dataStore = new byte[1024];
                int readAmount = 0;
                while (skipped < n) {
                    readAmount = (int)(n - skipped);
                    if (readAmount > dataStore.length) readAmount = dataStore.length;
                    // Skipped bytes are read through read() so that they are recorded and counted.
                    // A stream that keeps returning 0 would keep this loop running.
                    int count = read(dataStore, 0, readAmount);
                    // --- Stop at the end of the stream
                    if (count < 0) break;
                    skipped += count;
                }
            }
        }
        // --- In the default case, bypass the expense of caching
        else {

            if (buffer != null && bufferPos < buffer.length) {
                // --- Don't attempt to skip more than the size of the
                //     buffer if there is a buffer
                long skipN = n;

                if (n > buffer.length - bufferPos) skipN = buffer.length - bufferPos;

                bufferPos += skipN;
                skipped += skipN;
            }

            // --- Skip the rest in the underlying stream
            if (skipped < n) {
                while (skipped < n) {
                    // super.skip can return 0 without reaching the end of the stream, so a single
                    // byte is then read to tell the two cases apart.
                    long s = super.skip(n - skipped);
                    if (s <= 0) {
                        if (super.read() < 0) break;
                        s = 1;
                    }
                    skipped += s;
                }
            }
        }

        return skipped;
    }

    public int read() throws IOException
    {
        if (buffer != null && bufferPos < buffer.length) {
            // Inserted bytes are returned first, without being recorded or counted.
            return (buffer[bufferPos++] & 0xff);
        }
        else {
            byte[] temp = new byte[1];
            int result = 0;
            result = super.read(temp, 0, 1);

            // Throw IOException if interrupted
            if (Thread.currentThread().isInterrupted())
                throw new IOException("The read operation has been interrupted");

            if (result == 1) {
                if (recording) {
                    openFile();
                    fileOutput.write(temp);
                }
                bytesRead++;

                // Progress is reported through onWarning with the cumulative byte count and a null
                // second argument.
                if (listener != null) listener.onWarning(bytesRead, null);

                return temp[0] & 0xff;
            }
            else
                return result;
        }
    }
    
    public int read(byte[] buff) throws IOException
    {
        if(buff == null)
            throw new NullPointerException("The supplied buffer is NULL");
        
        int buffLen = buff.length;
        int result = 0;
        int done = 0;
        
        while(done < buffLen) {
            // Buffered bytes are always copied starting at index 0 of buff, not at done. They
            // overwrite earlier data if the buffer is used after a stream read.
            if (buffer != null && bufferPos < buffer.length) {
                result = 0;
                int ii = 0;
                while (ii < buffLen && bufferPos < buffer.length) {
                    buff[ii++] = buffer[bufferPos++];
                    ++result;
                }
            } else {
                int off = 0;
                int toRead = buffLen - done;
                // Each underlying read is capped at 1 MB, so the progress listener fires at least
                // once per MB.
                if(toRead > 1048576)
                    toRead = 1048576;
                result = super.read(buff, done, toRead);

                // Throw IOException if interrupted
                if (Thread.currentThread().isInterrupted())
                    throw new IOException("The read operation has been interrupted");

                if (recording && result > 0) {
                    openFile();
                    fileOutput.write(buff, done, result);
                }
                if (result > 0) {
                    bytesRead += result;

                    if (listener != null) listener.onWarning(bytesRead, null);
                }
            }
            // A stream read that returns 0 leaves done unchanged and the loop repeats.
            if(result != -1) {
                done += result;
            } else {
                // Returns -1 only if nothing at all was read. Otherwise the partial count is
                // returned.
                if(done == 0)
                    done = -1;
                break;
            }
        }
        return done;
    }
    
    public int read(byte[] buff, int offs, int len) throws IOException
    {
        if(buff == null)
            throw new NullPointerException("The supplied buffer is NULL");

        // Compares against len only, not offs + len.
        if(buff.length < len)
            throw new IOException("Buffer is too short to contain the requested number of bytes");
        
        int result = 0;
        int done = 0;
        
        while(done < len) {
            if (buffer != null && bufferPos < buffer.length) {
                result = 0;
                int ii = 0;
                while (ii < len && bufferPos < buffer.length) {
                    // Buffered bytes are placed at offs + ii, which ignores done.
                    buff[ii + offs] = buffer[bufferPos++];
                    ++result;
                    ++ii;
                }
            }
            else {
                int toRead = len - done;
                if(toRead > 1048576)
                    toRead = 1048576;
                result = super.read(buff, done + offs, toRead);

                // Throw IOException if interrupted
                if (Thread.currentThread().isInterrupted())
                    throw new IOException("The read operation has been interrupted");

                if (recording && result > 0) {
                    openFile();
                    fileOutput.write(buff, done + offs, result);
                }
                if (result > 0) {
                    bytesRead += result;

                    if (listener != null) listener.onWarning(bytesRead, null);
                }
            }
            if (result != -1) {
                done += result;
            } else {
                if(done == 0)
                    done = -1;
                break;
            }
        }
        
        return done;        
    }

    public boolean hasBuffered(int data)
    {
        // True when at least data bytes are still left in the inserted buffer.
        if (buffer != null && (buffer.length - bufferPos) >= data) {
            return true;
        }

        return false;
    }

    /**
     * Advances beyond data (skipping) that has been buffered so it will not be
     * obtained from the InputStream's data array or read from the source.
     */
    public void advance(int numberOfBytes)
    {
        // No bounds check. Going past the end makes the buffer count as empty.
        bufferPos += numberOfBytes;
    }

    public void setBuffer(byte[] buffer)
    {
        // Replaces the whole inserted buffer, discarding any unread bytes.
        this.buffer = buffer;
        bufferPos = 0;
    }

    public void appendBuffer(byte[] data, int length)
    {
        // The null/empty check looks at data, but it is length that decides how many bytes are
        // copied.
        if (data == null || data.length == 0) return;

        byte[] oldBuffer = buffer;

        if (oldBuffer != null)
            buffer = new byte[oldBuffer.length + length];
        else
            buffer = new byte[length];

        int x = 0;

        if (oldBuffer != null) {
            for (; x < oldBuffer.length; x++) {
                buffer[x] = oldBuffer[x];
            }
        }

        for (int y = 0; y < length; y++) {
            buffer[x++] = data[y];
        }
    }
    
    public void setRecording(boolean val)
    {
        recording = val;
    }
    
    public void setFilePath(String path)
    {
        filePath = path;
    }
    
    /**
     * Opens the cache file for writing if it is not already open, replacing
     * any existing file and creating missing parent directories.
     */
    public void openFile() throws FileNotFoundException
    {
        if (fileOutput != null) return;

        File oFile = new File(filePath);
        // The existing file is deleted so recording starts from empty.
        if (oFile.exists()) oFile.delete();
        
        String parent = oFile.getParent();
        if (parent != null) {
            File dirs = new File(parent);
            if (!dirs.exists()) dirs.mkdirs();
        }
        
        // Opened once and reused until the stream is closed.
        fileOutput = new FileOutputStream(filePath);
    }

    /**
     * This method should be called when data is finished being written to close
     * the output file.
     */
    public void closeFile() throws IOException
    {
        if (fileOutput != null) {
            // fileOutput is not reset to null afterwards, so a later openFile keeps the closed
            // stream.
            fileOutput.close();
        }
    }

    /**
     * Can be called to register a ProgressListener to receive update events
     * for data as it is read from the InputStream.
     */
    public void setListener(ProgressListener listener)
    {
        this.listener = listener;
    }
}
