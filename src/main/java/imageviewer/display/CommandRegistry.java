package imageviewer.display;

import java.util.Hashtable;

/**
 * The image position of each series, by series UID.
 */
public class CommandRegistry extends Hashtable<String, Command> {
}
