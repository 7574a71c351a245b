package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;

/**
 * A rectangle holding styled text, set as markup through the "text" attribute.
 */
public class MTextBox extends MRectangle {
    private static final long serialVersionUID = 1L;

    /**
     * The document stays empty until a "text" attribute arrives.
     */
    private MTextDocument document = new MTextDocument("");
    private boolean autoSize;
    private int cursorPos;

    public MTextBox() {
    }

    /**
     * Keeps the attribute; "text" markup is also parsed into the text document.
     */
    @Override
    public void setAttribute(String key, String value) {
        super.setAttribute(key, value);
        if ("text".equals(key)) {
            // Each "text" value replaces the whole document. Other keys leave it alone.
            document = new MTextDocument(value);
        }
    }

    public MTextDocument getTextDocument() {
        return document;
    }

    /**
     * The plain text without markup.
     */
    public String getText() {
        return document.getPlainText();
    }

    public void setCursorPos(int pos, boolean select) {
        cursorPos = pos;
    }

    /**
     * The attributes of the character at the cursor position.
     */
    public MTextAttributes getCurrentTextAttributes(int mask) {
        MTextAttributes a = new MTextAttributes();
        // Sections ascend by position, so the last one starting at or before the cursor wins.
        // Sections at 0 and 2 with the cursor at 3 give the second. An empty document or a cursor
        // before the first section gives defaults.
        for (int i = 0; i < document.getSectionCount() && document.getSection(i).getPosition() <= cursorPos; i++) {
            a = document.getSection(i).getAttributes();
        }
        return a;
    }

    public void setAutoSize(boolean b) {
        autoSize = b;
    }

    /**
     * Transforms the points by t in place.
     */
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        for (int i = 0; i < getPointCount(); i++) {
            t.transform(getPoint(i).getLocation());
        }
    }
}
