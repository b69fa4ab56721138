package renlador.io;

import renlador.util.TextUtils;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Static helpers for file deletion, stream copying, chunked big-endian array I/O and file-name
 * escaping.
 */
public class FileUtils
{
    /**
     * Gives the 128 KB size of the copy buffer. Each call to copyStream allocates its own buffer
     * of this size, so concurrent copies on different threads do not share data.
     */
    private static byte[] buffer = new byte[128 * 1024];

    /** Deletes a file or directory. Any subdirectory is deleted. */
    public static boolean deleteRecursively(File file)
    {
        // A null file gets past this check but then throws NullPointerException at file.delete()
        // below.
        if (file != null && file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            String[] children = file.list();
            // list() returns null if the directory cannot be read; such a directory is skipped.
            for (int loop = 0; children != null && loop < children.length; loop++)
                deleteRecursively(new File(file, children[loop]));
        }
        // Children are deleted first because a directory can only be deleted once it is empty. The
        // result reflects only this last delete.
        return file.delete();
    }

    public static boolean copyToFile(InputStream inStream, File outFile)
    {
        boolean success = true;
        try {
            BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStream(outFile));
            // If copyStream throws or fails, close() is still reached; only an exception from
            // opening or closing skips it.
            success = copyStream(inStream, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Reads the bytes from the input stream and writes them to the output
     * stream.
     */
    public static boolean copyStream(InputStream in, OutputStream out)
    {
        boolean success = true;
        try {
            // --- Now read
            byte[] buffer = new byte[FileUtils.buffer.length];
            int count = 0;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
    * Returns an array of File objects representing the files under the
    * supplied Directory. If recurse is set to true, the files in all
    * subdirectories will also be included. If no files exist, the array is
    * returned empty.
    */
    public static File[] listFiles(File directory, boolean recurse)
    {
        return listFilesFiltered(directory, recurse, true, false);
    }

    /**
     * Returns an array of File objects representing the subfile objects under
     * the supplied Directory. If recurse is set to true, all subdirectories
     * will also be searched. If no files are found matching the filter the
     * array is returned empty.
     */
    public static File[] listFilesFiltered(File directory, boolean recurse,
            boolean getFiles, boolean getDirs)
    {
        Vector files = new Vector();

        // --- Do we have a directory?
        if (!directory.isDirectory()) return new File[0];

        // --- Inspect all files below the directory
        collectFiles(directory, files, recurse, getFiles, getDirs);
        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);
        return fileArray;
    }

    /**
    * Private method to collect a list of all subfiles under a directory. This
    * should not be called directly by other classes - use listFiles() and
    * listFilesFiltered() instead.
    *
    * Note that files included in the result may include directories.
    */
    private static void collectFiles(File directory, Vector files,
            boolean recurse, boolean getFiles, boolean getDirs)
    {
        // --- Are we passed a directory?
        if (!directory.isDirectory()) return;

        // listFiles() returns null for an unreadable directory, which is then skipped.
        File[] children = directory.listFiles();
        for (int loop = 0; children != null && loop < children.length; loop++) {
            // A directory's contents are added before the directory itself when both recurse and
            // getDirs are set.
            if (children[loop].isDirectory()) {
                // --- Include files under subdirectories ?
                if (recurse) {
                    collectFiles(children[loop], files, recurse, getFiles,
                            getDirs);
                }
                // --- Include the subdirectory in the list ?
                if (getDirs) files.addElement(children[loop]);
            } else if (children[loop].isFile() && getFiles) {
                files.addElement(children[loop]);
            }
        }
    }

    /**
     * Fill the byte array with bytes from the InputStream, reading no more than
     * buflen bytes per call, and return the number of bytes read.
     * A single InputStream.read(byte[]) may return only part of the buffer.
     * @param byteBuffer byte array to return read bytes
     * @param inStream the InputStream to read from
     * @param buflen the maximum number of bytes to read per call
     * @return the real number of bytes read, maybe less than the byte array size
     * @throws IOException if an I/O error occurs
     */
    public static int readBytes(byte[] byteBuffer, InputStream inStream,
            int buflen) throws IOException
    {
        int bytesRead = 0,
            numberOfBytes = byteBuffer.length,
            readNr = 0,
            readv = 0;

        while (bytesRead < numberOfBytes) {
            // Each read asks for at most buflen bytes. With length 10 and buflen 4, the reads
            // request 4, 4 and then 2 bytes.
            if ((numberOfBytes - bytesRead) > buflen)
                readNr = buflen;
            else
                readNr = numberOfBytes - bytesRead;
            readv = inStream.read(byteBuffer, bytesRead, readNr);
            // A short or ended stream stops the loop, so the result can be smaller than
            // byteBuffer.length.
            if (readv <= 0) break;
            bytesRead += readv;
        }
        return bytesRead;
    }

    /**
     * Fill the short array with big-endian values from the InputStream, reading
     * no more than buflen bytes per call, and return the number of bytes read.
     */
    public static int readShorts(short[] shortBuffer, InputStream inStream,
            int buflen) throws IOException
    {
        int bytesRead = 0,
            numberOfBytes = shortBuffer.length * 2,
            readNr = 0,
            pos = 0;
        int readv = 0;
        byte[] readBuffer = new byte[buflen];

        while (bytesRead < numberOfBytes) {
            if ((numberOfBytes - bytesRead) > buflen)
                readNr = buflen;
            else
                readNr = numberOfBytes - bytesRead;

            readv = inStream.read(readBuffer, 0, readNr);
            if (readv <= 0) break;
            while (readv % 2 != 0 && readv < readNr) {
                int more = inStream.read(readBuffer, readv, readNr - readv);
                if (more <= 0) break;
                readv += more;
            }
            pos = bytesRead / 2;
            // An odd count is topped up to a whole short; a lone byte left at the end of the
            // stream is not decoded. buflen should be even.
            for (int loop = 0; loop + 1 < readv; loop += 2) {
                // Big-endian: the bytes 0x12, 0x34 become 0x1234.
                shortBuffer[pos++] = (short)(((readBuffer[loop] << 8) & 0xff00) |
                        (readBuffer[loop + 1] & 0xff));
            }

            bytesRead += readv;
        }
        return bytesRead;
    }

    public static int readInts(int[] intBuffer, InputStream inStream, int buflen)
            throws IOException
    {
        int bytesRead = 0,
            numberOfBytes = intBuffer.length * 4,
            readNr = 0,
            pos = 0;
        int readv = 0;
        byte[] readBuffer = new byte[buflen];

        while (bytesRead < numberOfBytes) {
            if ((numberOfBytes - bytesRead) > buflen)
                readNr = buflen;
            else
                readNr = numberOfBytes - bytesRead;

            readv = inStream.read(readBuffer, 0, readNr);
            if (readv <= 0) break;
            while (readv % 4 != 0 && readv < readNr) {
                int more = inStream.read(readBuffer, readv, readNr - readv);
                if (more <= 0) break;
                readv += more;
            }
            // As with the shorts, a read is topped up to whole ints; trailing bytes at the end of
            // the stream are not decoded. buflen should be a multiple of 4.
            pos = bytesRead / 4;
            for (int loop = 0; loop + 3 < readv; loop += 4) {
                intBuffer[pos++] = ((readBuffer[loop] << 24) &
                  0xff000000) | ((readBuffer[loop + 1] << 16) &
                  0x00ff0000) | ((readBuffer[loop + 2] << 8) &
                  0x0000ff00) | (readBuffer[loop + 3] & 0x000000ff);
            }
            bytesRead += readv;
        }
        return bytesRead;
    }

    /**
     * write the byte array to OutputStream. Writes buflen on each pass
     * @param buffer byte array to write
     * @param output the OutputStream to write to
     * @param buflen the maximum number of bytes to write in each pass
     * @return the real number of bytes written
     * @throws IOException if an I/O error occurs
     */
    public static int writeBytes(byte buffer[], OutputStream output, int buflen)
            throws IOException
    {
        int j = buffer.length,
            k = 0,
            m = 0,
            outLen = 0;

        while (k < j) {
            if ((j - k) > buflen)
                outLen = buflen;
            else
                outLen = j - k;
            output.write(buffer, k, outLen);
            k = k + outLen;
        }
        // Always returns buffer.length. m is never used.
        return k;
    }

    public static int writeShorts(short buffer[], OutputStream output, int buflen)
            throws IOException
    {
        int j = buffer.length * 2,
            k = 0,
            m = 0,
            outLen = 0;
        byte[] outBuffer = new byte[buflen];

        while (k < j) {
            if ((j - k) > buflen)
                outLen = buflen;
            else
                outLen = j - k;
            m = k / 2;
            // Two bytes are emitted per short, so an odd buflen makes the final chunk's loop index
            // run past outLen.
            for (int loop = 0; loop < outLen;) {
                outBuffer[loop++] = (byte)((buffer[m] >> 8) & 255);
                outBuffer[loop++] = (byte)(buffer[m] & 255);
                m++;
            }
            // The result counts bytes written, which is twice the number of shorts.
            output.write(outBuffer, 0, outLen);
            k = k + outLen;
        }
        return k;
    }

    public static int writeInts(int[] buffer, OutputStream output, int buflen)
            throws IOException
    {
        int j = buffer.length * 4,
            k = 0,
            m = 0,
            outLen = 0;
        byte[] outBuffer = new byte[buflen];

        while (k < j) {
            if ((j - k) > buflen)
                outLen = buflen;
            else
                outLen = j - k;
            m = k / 4;
            // Four bytes per int, high byte first. buflen must be a multiple of 4 or the chunks no
            // longer line up with whole ints.
            for (int loop = 0; loop < outLen;) {
                outBuffer[loop++] = (byte)((buffer[m] >> 24) & 255);
                outBuffer[loop++] = (byte)((buffer[m] >> 16) & 255);
                outBuffer[loop++] = (byte)((buffer[m] >> 8) & 255);
                outBuffer[loop++] = (byte)(buffer[m] & 255);
                m = m + 1;
            }
            output.write(outBuffer, 0, outLen);
            k = k + outLen;
        }
        return k;
    }

    /**
    * Replaces any characters which are not valid in a filename with their
    * percent-escaped equivalents. An empty name becomes "{EMPTY}".
    *
    * Invalid characters are \/:*?"<>|
    */
    public static String sanitizeName(final String name)
    {
        String sanitizedName = name;

        // A null name throws NullPointerException. "{EMPTY}" stands in for the empty name so that
        // a file name is never blank.
        if (sanitizedName.length() == 0) {
            sanitizedName = "{EMPTY}";
        } else {
            // Each replacement adds only '%' and hex digits, none of which is replaced later, so
            // the order of replacements does not matter. "%" itself is not escaped, so the mapping
            // cannot always be reversed.
            sanitizedName =
                TextUtils.replaceAll(sanitizedName,
                        "\\", "%5C");
            sanitizedName =
                TextUtils.replaceAll(sanitizedName, "/",
                        "%2F");
            sanitizedName =
                TextUtils.replaceAll(sanitizedName, ":",
                        "%3A");
            sanitizedName =
                TextUtils.replaceAll(sanitizedName, "*",
                        "%2A");
            sanitizedName =
                TextUtils.replaceAll(sanitizedName, "?",
                        "%3F");
            sanitizedName =
                TextUtils.replaceAll(sanitizedName, "\"",
                        "%22");
            sanitizedName =
                TextUtils.replaceAll(sanitizedName, "<",
                        "%3C");
            sanitizedName =
                TextUtils.replaceAll(sanitizedName, ">",
                        "%3E");
            sanitizedName =
                TextUtils.replaceAll(sanitizedName, "|",
                        "%7C");
        }

        return sanitizedName;
    }
}
