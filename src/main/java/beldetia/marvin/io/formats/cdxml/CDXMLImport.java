/*
 * Reads CDXML input by turning its XML DOM into the same CDXObject tree the binary CDX importer
 * builds, then passing that tree to CDXObjectReader to fill a Molecule or MDocument. processFile
 * parses the stored stream with a builder from one shared factory that has external entities
 * switched off. It then walks the elements recursively with parseElement, copying attributes into
 * properties and mapping known element names to numeric object types. initMolImport must store a
 * stream before readMol or readDocument is called, and each read parses the stream again and
 * replaces root.
 */
package beldetia.marvin.io.formats.cdxml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.cdx.CDXConstants;
import beldetia.marvin.io.formats.cdx.CDXObject;
import beldetia.marvin.io.formats.cdx.CDXObjectReader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// CDXMLImport class imports CDXML files

/**
 * Import a Molecule in CDXML format.
 *
 *
 */
public class CDXMLImport extends MolImportModule implements CDXConstants {

    MolInputStream inputStream;
    /**
     * Tree from the latest processFile call; its top object has type CDX_OBJ_DOCUMENT.
     */
    CDXObject root;

    /**
     * Copies the attributes of the node into the object and builds the
     * linked list of child objects from the known child elements.
     */
    private void parseElement(Node cur, CDXObject object) {
        // Only elements reach this method, because the root is the document element and the loop
        // below recurses only for matched element names; DOM returns attributes only for elements,
        // so attrs is not null here.
        NamedNodeMap attrs = cur.getAttributes();
        for(int i = 0; i < attrs.getLength(); i++)
        {
            Node attr = attrs.item(i);
            // The values yes and no, in any case, are stored as the strings true and false, and
            // any other value is stored unchanged; setProperty lowercases the attribute name used
            // as the key.
            if (attr.getNodeValue().equalsIgnoreCase("yes"))
            {
                object.setProperty(attr.getNodeName(), "true");
            }else if (attr.getNodeValue().equalsIgnoreCase("no"))
                {
                    object.setProperty(attr.getNodeName(), "false");
                }else
                {
                    object.setProperty(attr.getNodeName(), attr.getNodeValue());
                }

           // An id attribute is kept both as a property and as the numeric id; Integer.parseInt
           // throws NumberFormatException for a value that is not a decimal integer, and nothing
           // here catches it.
           if (attr.getNodeName().toLowerCase().equals("id"))
           {
               object.ID(Integer.parseInt(attr.getNodeValue()));
           }
        }
       
       // Children are chained as a doubly linked list: last is the object being filled, and curobj
       // is its next slot, created ahead of time on every pass.
       NodeList children = cur.getChildNodes();
       CDXObject last = new CDXObject();
       for(int i=0; i<children.getLength(); i++){
           Node Childcur=children.item(i);
           String type=Childcur.getNodeName();
           // The parent is set before last is typed, so every object that ends up filled in the
           // chain points back to this object.
           last.setParent(object);

           CDXObject curobj = new CDXObject();
           // Linking happens before the name check, so when a node is not matched, such as a
           // whitespace text node, that pass's curobj is dropped and the next pass overwrites
           // last's next pointer.
           last.setNext(curobj);
           curobj.setPrev(last);
           // Because last is reused until a matched element fills it, the first child ends up
           // being the first matched element; if no child is matched, it is an object left at type
           // 0 with no properties.
           if (!object.hasChild())
           {
               object.setFirstChild(last);
           }
           // unknown elements leave the current object in place for the next child
           if (type.equalsIgnoreCase("b"))
           {
               // Each matched name, compared without regard to case, sets a type, recurses into
               // the child with last as its object, and then moves last to the prepared curobj.
               last.setType(32773);
               parseElement(Childcur, last);
               last = curobj;
           }else if (type.equalsIgnoreCase("altgroup"))
           {
               last.setType(32778);
               parseElement(Childcur, last);
               last = curobj;
           }else if (type.equalsIgnoreCase("border"))
           {
               last.setType(32800);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("bracketedgroup"))
           {
               last.setType(32791);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("bracketattachment"))
           {
               last.setType(32792);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("crossingbond"))
           {
               last.setType(32793);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("chemicalproperty"))
           {
               last.setType(32806);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("constraint"))
           {
               last.setType(32802);
               parseElement(Childcur, last);
               last = curobj;
           }           
           else if (type.equalsIgnoreCase("color"))
           {
               last.setType(769);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("colortable"))
           {
               last.setType(768);
               parseElement(Childcur, last);
               last = curobj;
           }
            else if (type.equalsIgnoreCase("curve"))
           {
               last.setType(32776);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("crossreference"))
           {
               last.setType(32788);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("fragment"))
           {
               last.setType(32771);
               parseElement(Childcur, last);
               last = curobj;
           }     
           else if (type.equalsIgnoreCase("fonttable"))
           {
               last.setType(CDX_OBJ_FONT_TABLE);
               parseElement(Childcur, last);
               last = curobj;
           }           
            else if (type.equalsIgnoreCase("font"))
           {
               last.setType(CDX_OBJ_FONT);
               parseElement(Childcur, last);
               last = curobj;
           }           
           else if (type.equalsIgnoreCase("geometry"))
           {
               last.setType(32801);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("graphic"))
           {
               last.setType(32775);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("group"))
           {
               last.setType(32770);
               parseElement(Childcur, last);
               last = curobj;
           } 
            else if (type.equalsIgnoreCase("n"))
           {
               last.setType(32772);
               parseElement(Childcur, last);
               last = curobj;
           } 
            else if (type.equalsIgnoreCase("objecttag"))
           {
               last.setType(32785);
               parseElement(Childcur, last);
               last = curobj;
           } 
           else if (type.equalsIgnoreCase("page"))
           {
               last.setType(32769);
               parseElement(Childcur, last);
               last = curobj;
           }           
           else if (type.equalsIgnoreCase("s"))
           {
               // The style run's text is stored under Text before its attributes are copied, so an
               // attribute with that same name would overwrite it.
               last.setType(CDX_OBJ_STYLE_RUN);
               last.setProperty("Text", Childcur.getTextContent());
               parseElement(Childcur, last);
               last = curobj;
           }     
           else if (type.equalsIgnoreCase("scheme"))
           {
               last.setType(32781);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("sequence"))
           {
               last.setType(32787);
               parseElement(Childcur, last);
               last = curobj;
           }           
           else if (type.equalsIgnoreCase("spectrum"))
           {
               last.setType(32784);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("splitter"))
           {
               last.setType(32789);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("step"))
           {
               last.setType(32782);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("t"))
           {
               last.setType(CDX_OBJ_TEXT);
               // getTextContent joins the text of all descendants, so a t object's Text holds the
               // text of every s run inside it, and each s child also gets its own Text during the
               // recursion.
               last.appendProperty("Text", Childcur.getTextContent());
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("table"))
           {
               last.setType(32790);
               parseElement(Childcur, last);
               last = curobj;
           }           
           else if (type.equalsIgnoreCase("tlcplate"))
           {
               last.setType(32797);
               parseElement(Childcur, last);
               last = curobj;
           }     
           else if (type.equalsIgnoreCase("tlclane"))
           {
               last.setType(32798);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("tlcspot"))
           {
               last.setType(32799);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("templategrid"))
           {
               last.setType(32779);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("rlogic"))
           {
               last.setType(32809);
               parseElement(Childcur, last);
               last = curobj;
           }
           else if (type.equalsIgnoreCase("rlogicitem"))
           {
               last.setType(32810);
               parseElement(Childcur, last);
               last = curobj;
           }
       }
                
    }

    /**
     * Parses the whole stream and rebuilds the root tree, with type CDX_OBJ_DOCUMENT for the
     * document element.
     */
    public void processFile() throws MolFormatException, IOException {
        // Builds a fresh tree on each call; an earlier root is replaced, not extended.
        Document doc = parseDocument();
        Element rootElement = doc.getDocumentElement();
        // The document element is parsed into an object that already has its type, so its
        // attributes and children land directly on root.
        root = new CDXObject(CDX_OBJ_DOCUMENT);
        parseElement(rootElement, root);
    }


    /** Creates Document object from the input stream */
    private Document parseDocument() throws IOException, MolFormatException {
        try {
            // Parses the stored stream; ParserConfigurationException and SAXException are
            // rewrapped as MolFormatException, while an IOException from the stream passes through
            // unchanged.
            return getDocumentBuilder().parse(inputStream);
        } catch (ParserConfigurationException cEx) {
            throw new MolFormatException(cEx);
        } catch (SAXException sEx) {
            throw new MolFormatException(sEx);
        }
    }
    
    // Create a DocumentBuilderFactory
    private static DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

    static {
        // Do not resolve external entities
        disableFeature("http://xml.org/sax/features/external-general-entities");
        disableFeature("http://xml.org/sax/features/external-parameter-entities");
    }

    /**
     * A parser that does not know the feature throws ParserConfigurationException, which is
     * ignored so that the static initializer still completes and the feature keeps the parser's
     * default.
     */
    private static void disableFeature(String feature) {
        try {
            docBuilderFactory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
    }

    /** Creates a DocumentBuilder used to parse Documents. */
    private static synchronized DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        // Synchronized because all callers share one static factory, and DocumentBuilderFactory
        // instances need not support use from several threads at once; each call still gets its
        // own builder.
        return docBuilderFactory.newDocumentBuilder();
    }

    /**
     * Initializes this CDXMLImport with a MolInputStream.
     */

    public void initMolImport(MolInputStream in) throws MolFormatException, IOException {
        inputStream = in;
    }

    /**
     * Initializes this CDXMLImport with a MolInputStream and String.
     */

    public void initMolImport(MolInputStream in, String format) {
        // The format argument is ignored; only the stream is stored.
        inputStream = in;
    }

    /**
     * Reads a Molecule in CDXML format.
     *
     * @return true if molecule is imported, otherwise false or exception.
     */
    @Override
    public boolean readMol(Molecule mol)throws MolFormatException, IOException {
     	mol.clearForImport("cdx");
        // Offsets taken before and after processFile bracket the bytes consumed by the XML parse.
        mol.setStartPosition(inputStream.getFilePointer());

        processFile();

        CDXObjectReader reader = new CDXObjectReader();

        reader.readMol(root, mol);
        mol.setEndPosition(inputStream.getFilePointer());
        // This method has no false path; failures arrive only as exceptions from the calls above.
        return true;
    }

    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     *
     * @return this importer able to read in Documents
     */
    @Override
    public boolean isDocumentImporter() {
        return true;
    }

    @Override
    public MDocument readDocument(MDocument mdoc) throws IOException {
        // Parses the stream again through processFile, so root is rebuilt rather than reused from
        // an earlier readMol.
        processFile();

        CDXObjectReader reader = new CDXObjectReader();

        return reader.readDocument(root, mdoc);
    }

}
