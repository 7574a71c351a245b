package beldetia.marvin.io.formats.cdx;

/**
 * Numbers of the binary CDX format named by the CDX classes: header, object types and property tags.
 */
public interface CDXConstants {

    /**
     * Signature at the start of every binary CDX file.
     */
    String CDX_SIGNATURE = "VjCD0100";
    /**
     * Length of the binary CDX header; the first token follows it.
     */
    int CDX_HEADER_LENGTH = 28;

    /**
     * Object type of the document, the root of the tree.
     */
    int CDX_OBJ_DOCUMENT = 0x8000;
    /**
     * Object type of a text.
     */
    int CDX_OBJ_TEXT = 0x8006;
    /**
     * Type of the font table object (CDXML fonttable).
     */
    int CDX_OBJ_FONT_TABLE = 0x0100;
    /**
     * Type of a font in the font table (CDXML font).
     */
    int CDX_OBJ_FONT = 0x0101;
    /**
     * Type of a style run of a text (CDXML s).
     */
    int CDX_OBJ_STYLE_RUN = 0x0102;

    /**
     * Property tag of the string of a text.
     */
    int CDX_PROP_TEXT = 0x0700;
}
