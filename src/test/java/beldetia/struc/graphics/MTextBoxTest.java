package beldetia.struc.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import org.junit.jupiter.api.Test;

/** Checks that text box markup is parsed into plain text and attribute sections. */
class MTextBoxTest {

    @Test
    void parsesMarkupIntoSections() {
        MTextBox box = new MTextBox();
        box.setAttribute("text", "{bold,font=SansSerif,size=8.0,fg=#ff0000}NH"
                + "{subL=-1,scale=0.7,dy=-0.4,nobold,font=SansSerif,size=8.0,fg=#000000}2");
        MTextDocument doc = box.getTextDocument();
        assertEquals("NH2", box.getText());
        assertEquals("NH2", doc.getPlainText());
        assertEquals(2, doc.getSectionCount());

        MTextDocument.Section first = doc.getSection(0);
        assertEquals(0, first.getPosition());
        assertTrue(doc.getAttrFont(first.getAttributes()).isBold());
        assertEquals(new Color(0xff0000), first.getAttributes().getForeground());
        assertEquals(0, first.getAttributes().getSubLevel());

        MTextDocument.Section second = doc.getSection(1);
        assertEquals(2, second.getPosition());
        assertFalse(doc.getAttrFont(second.getAttributes()).isBold());
        assertEquals(-1, second.getAttributes().getSubLevel());
        assertEquals(Color.BLACK, second.getAttributes().getForeground());

        box.setCursorPos(1, false);
        assertEquals(new Color(0xff0000), box.getCurrentTextAttributes(1023).getForeground());
        box.setCursorPos(2, false);
        assertEquals(Color.BLACK, box.getCurrentTextAttributes(1023).getForeground());
    }
}
