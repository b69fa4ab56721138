/*
 * Provides string helpers for token replacement and word wrapping, plus a stamp generator for the
 * whole process. replaceAll and wrap depend only on their arguments. nextUniqueStamp keeps the
 * last value it issued in a static field shared by all callers.
 */
package renlador.util;

import java.util.StringTokenizer;

public class TextUtils {

    /**
     * The last stamp handed out, read and written only inside the synchronized nextUniqueStamp.
     */
    private static long lastTimeMillis = 0L;

    public static String replaceAll(String targetStr, String oldToken, String newToken) {
        String str = targetStr;
        // Each pass searches from the start of the already changed string, so text formed by a
        // replacement is matched again: replacing ab with b in aab gives ab and then b.
        int pos = str.indexOf(oldToken);
        while (pos != -1) {
            str = str.substring(0, pos) + newToken + str.substring(pos + oldToken.length());
            pos = str.indexOf(oldToken);
        }
        return str;
    }

    public static String wrap(String target, int width) {
        String retVal = target;

        // Text no longer than width is returned unchanged. Otherwise words split on whitespace are
        // packed into lines whose length stays within width, counting one trailing space per word
        // but not the indent, and every line after the first gets a two-space indent.
        if (target.length() > width) {
            // count1 counts the words already held in newLine, and count2 counts the lines emitted
            // so far, which decides whether a line is indented.
            int count1 = 0;
            int count2 = 0;
            String line = "";
            String newLine = "";
            String lastLine = "";
            String fullStr = "";

            // For example aaa bbb ccc with width 8 gives the line aaa bbb with its trailing space,
            // a newline, then two spaces and ccc with its trailing space.
            StringTokenizer tokens = new StringTokenizer(target);
            while (tokens.hasMoreTokens()) {
                lastLine = newLine;
                String next = tokens.nextToken();
                newLine += next + " ";
                if (newLine.length() > width) {
                    if (count1 > 0) {
                        if (count2 > 0) {
                            fullStr += "  " + lastLine + "\n";
                        } else {
                            fullStr += lastLine + "\n";
                        }
                        count2++;
                        newLine = next + " ";
                        count1 = 0;
                    } else {
                        // Here newLine was empty, so this single word is longer than width and
                        // gets a line to itself. count1 drops to -1 so the increment below puts it
                        // back to 0.
                        if (count2 > 0) {
                            fullStr += "  " + next + "\n";
                        } else {
                            fullStr += next + "\n";
                        }
                        count2++;
                        newLine = "";
                        count1--;
                    }
                }
                count1++;
            }

            // The words still held after the last token form the final line, without a trailing
            // newline.
            if (newLine.length() > 0) {
                if (count2 > 0) {
                    fullStr += "  " + newLine;
                } else {
                    fullStr += newLine;
                }
                count2++;
            }
            retVal = fullStr;
        }
        return retVal;
    }

    public static synchronized String nextUniqueStamp() {
        // Returns the time in milliseconds as text, moved to one past the previous stamp when the
        // clock has not advanced. Stamps therefore strictly increase within the process, even for
        // calls in the same millisecond or after the clock steps back, and they can run ahead of
        // real time.
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis <= lastTimeMillis)
            currentTimeMillis = lastTimeMillis + 1;
        lastTimeMillis = currentTimeMillis;
        return "" + currentTimeMillis;
    }
}
