/*
 * Holds candidate format names in insertion order without duplicates; remove and removeAllExcept
 * narrow the set, and contains queries it.
 */
package beldetia.formats.recognizer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The format names still in the running while an input is being recognized.
 */
public class RecognizerList {

    private final Set<String> formats;

    public RecognizerList(String... formats) {
        this.formats = new LinkedHashSet<String>(Arrays.asList(formats));
    }

    public void remove(String format) {
        formats.remove(format);
    }

    public void removeAllExcept(String format) {
        for (Iterator<String> it = formats.iterator(); it.hasNext();) {
            // Removing through the iterator avoids a concurrent modification error. If the named
            // format is absent, the list ends up empty.
            if (!Objects.equals(it.next(), format)) {
                it.remove();
            }
        }
    }

    public boolean contains(String format) {
        return formats.contains(format);
    }

}
