/*
 * A node of a tree built from CDX or CDXML content, holding a numeric type, an id and a map of
 * properties. Each node links to its siblings through prev and next, to its first child and to its
 * parent. Readers set these links one by one, and nothing here keeps them consistent with each
 * other. String property keys are trimmed and lowercased on every put and lookup, so names match
 * without regard to case, while other keys are used as they are.
 */
package beldetia.marvin.io.formats.cdx;

import java.util.HashMap;

public class CDXObject {
    private CDXObject prev = null;
    private CDXObject next = null;
    private CDXObject firstChild = null;
    /**
     * Becomes true on the first setFirstChild call, even when null is passed, and is never reset
     * to false.
     */
    private boolean hasChildren = false;
    private CDXObject parent = null;
    private int type = 0;
    private final HashMap properties = new HashMap();
    /**
     * Stays -1 until an id is set, so ID() returns "-1" for an object without one.
     */
    private int id = -1;

    /**
     * Constructor
     */
    public CDXObject() {
    }

    /**
     * Constructor
     */
    public CDXObject(int type) {
        this.type = type;
    }

    /**
     * Constructor
     */
    public CDXObject(int type, CDXObject prev) {
        this.prev = prev;
        this.type = type;
    }

    public String ID() {
        return Integer.toString(id);
    }
    public void ID(int id) {
        this.id = id;
    }
    public int getID() {
        return id;
    }
    public void setID(int id) {
        ID(id);
    }

    public CDXObject Next () {
        return next;
    }
    public CDXObject Prev () {
        return prev;
    }
    public void setNext (CDXObject next) {
        this.next = next;
    }

    public void setPrev (CDXObject prev) {
        this.prev = prev;
    }

    public void setFirstChild(CDXObject firstChild) {
        hasChildren = true;
        this.firstChild = firstChild;
    }

    public CDXObject firstChild () {
        return firstChild;
    }

    public boolean hasChild() {
        return hasChildren;
    }

    public CDXObject Parent()
    {
        return parent;
    }

    public void setParent (CDXObject parent)
    {
        this.parent = parent;
    }

    public void setType (int type)
    {
        this.type = type;
    }

    public int Type() {
        return type;
    }
    public Object Prop(Object idx)
    {
        return Property(idx);
    }

    /**
     * Gives the same result as Property, since both return null for an absent key.
     */
    public Object getProperty(Object key) {
        if (this.hasProp(key)) {
            return this.Property(key);
        }
        return null;
    }

    public Object Property(Object prop){
        if (prop instanceof String){
            String s = (String)prop;
            // For example, the keys " Text " and "TEXT" both look up the stored key "text".
            if (properties.containsKey(s.trim().toLowerCase())){
                return properties.get(s.trim().toLowerCase());
            }else
            {
                return null;
            }
        }else
        {
            if (properties.containsKey(prop))
            {
                return properties.get(prop);
            }else
            {
                return null;
            }
        }

    }

    public boolean hasProp(Object prop){
        if (prop instanceof String){
            String s = (String)prop;
            if (properties.containsKey(s.trim().toLowerCase())){
                return true;
            }else
            {
                return false;
            }
        }else
        {
            if (properties.containsKey(prop))
            {
                return true;
            }else
            {
                return false;
            }
        }

    }

    public void setProperty (Object prop, Object s)
    {
        if (prop instanceof String)
        {
            String p = (String)prop;
            properties.put(p.trim().toLowerCase(), s);
        }else
        {
            properties.put(prop, s);
        }
    }

    public void appendProperty(Object prop, String s)
    {
        if (this.hasProp(prop))
        {
            // The existing value must be a String; any other type stored under this key makes this
            // cast throw ClassCastException.
            String val = (String)this.getProperty(prop);
            val = val + s;
            setProperty(prop, val);
        }else
        {
            this.setProperty(prop,s);
        }

    }

    public String toString () {
        String out = "";

        if (this.parent != null)
        {
            // With a parent, the type and the parent's type print in hex along with the id, for
            // example 255 prints as ff; without a parent, the type prints in decimal and the id is
            // left out.
            out = out + "Type: " + Integer.toHexString(type) + " Id: " + id + " Parent: " + Integer.toHexString(this.parent.type) + "\n";
        }else
        {
            out = out + "Type: " + type + " Parent: null" + "\n";
        }
        Object[] keys = this.properties.keySet().toArray();
        // Walks a snapshot of the keys and prints each key with its value, separated by spaces.
        for(int i = 0; i < this.properties.size(); i++)
        {
           out = out + keys[i] + ": " + this.properties.get(keys[i]) + " ";
        }
        return out + "\n";
    }
}
