package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.HashMap;

/**
 * A dictionary of named superatom groups.
 */
public class DefaultDictionary {
    private final HashMap<String, SuperatomSgroup> groups = new HashMap<String, SuperatomSgroup>();

    /**
     * The group of that name, null when absent.
     */
    public SuperatomSgroup get(String name) {
        return groups.get(name);
    }

    public void put(String name, SuperatomSgroup group) {
        // A name already present is replaced. Keys are case-sensitive, so "A" and "a" are separate
        // entries.
        groups.put(name, group);
    }
}
