/*
 * Converts a tree of CDXObject nodes into an RgMolecule, whose root may become an RxnMolecule,
 * together with the lines, shapes, text boxes and brackets of an MDocument. readMol drives two
 * walks over the page children: the first (readPage and its helpers) only collects facts such as
 * arrow count, reaction step id lists, atom maps, text bounds and which fragments are to be read
 * as text; the second (readRgroupRoot and its helpers) builds atoms, bonds, s-groups and graphics
 * from those facts. objectsById ties the walks together, mapping CDX ids first to CDXObjects and
 * later to the MolAtom or MolBond built for them, so atoms must be read before the bonds and
 * brackets that name them. Every coordinate goes through scaleCoordinate with the bondLengthScale
 * set in readMol, and y values are negated on the way in. After the second walk, bracket
 * attachments become s-groups from smallest to largest, and superatom groups marked as terminus or
 * residue are resolved.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.IntVector;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.core.util.GeomUtil;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.peptide.ResidueRecognizer;
import beldetia.struc.BondType;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.NoFreeAttachmentPointException;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.atomutil.LeavingAtomUtil;
import beldetia.util.StringUtil;

import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class CDXObjectReader implements CDXConstants {
	/**
	 * Maps the id of a text record, or of an R-group built by readRgroupOrAlternative, to its text
	 * followed by four bounding box numbers in raw CDX units, e.g. "R1 100 200 300 400";
	 * findRgroupNumber and maxRgroupNumber parse these strings, and a non-empty map makes
	 * readNodeGroup test every fragment for R-group membership.
	 */
	private final HashMap<String, Object> boundsById = new HashMap<String, Object>();
	/**
	 * Fragment ids listed as reactants by reaction steps; null until a step lists any, and trimmed
	 * of non-chemical fragments after the first walk. productIds and aboveArrowIds work the same
	 * way and give positions 1 and 2 in readNodeGroup and readReactionComponent.
	 */
	private IntVector reactantIds = null;
	private IntVector productIds = null;
	private List<Integer> aboveArrowIds = null;
	/**
	 * CDX atom id to atom map number, filled by readReactionStep; applied to the atoms at the end
	 * of readMol only when multipleArrows stays false.
	 */
	private Map<String, Integer> atomMapping = null;
	/**
	 * Once true, the document is read as separate pieces instead of one reaction: arrows are drawn
	 * as plain lines, no RxnMolecule root is made and reaction positions are ignored.
	 */
	private boolean multipleArrows = false;
	/**
	 * Counts reaction steps that name reactants or products; a later step with reactants sets
	 * multipleArrows, and a depth of exactly 1 lets readMol build a reaction.
	 */
	private int reactionStepDepth = 0;
	/**
	 * Number of Line graphics with an arrow type that countArrow accepts; the first one's ends go
	 * into arrowEnds.
	 */
	private int arrowCount = 0;
	private int bracketCount = 0;
	/**
	 * Parallel arrays filled by readBracket: the number of bracketed object ids and the bracket
	 * attachment object itself. Their fixed length of 100 caps how many bracket attachments one
	 * read can record.
	 */
	private final int[] bracketSizes = new int[100];
	private final CDXObject[] bracketObjects = new CDXObject[100];
	/**
	 * Shared id registry. The first walk stores CDXObjects such as fragments and groups; the
	 * second stores the MolAtom or MolBond built for each node or bond, and the connection point
	 * resolvers map point and fragment ids to neighbouring atoms, so lookups cast to whatever the
	 * caller expects at that stage.
	 */
	private final HashMap<String, Object> objectsById = new HashMap<String, Object>();
	private double bondLengthScale; // for converting CDX coordinates to MarvinSketch coordinates
	/**
	 * LineWidth from the root object, in raw CDX units; readGraphic scales it into the arrow head
	 * width.
	 */
	private double lineWidth = 0.0;
	/**
	 * Set when an anonymous alternative group with fragments becomes an R-group, so readMol
	 * arranges the R-groups at the end.
	 */
	private boolean hasRgroups = false;
	/**
	 * Index 0 is black and 1 is white; colors from the file start at index 2, and color properties
	 * of objects index straight into this array.
	 */
	private Color[] colorTable = null;
	/**
	 * Font objects from the font table by id, looked up through the font property of style runs.
	 */
	private final HashMap<String, CDXObject> fontsById = new HashMap<String, CDXObject>();
	/**
	 * Every graphic seen by countArrow in the first walk, by id, so the second walk can resolve
	 * the bracket graphics that bracket attachments name.
	 */
	private final HashMap<String, CDXObject> graphicsById = new HashMap<String, CDXObject>();
	/**
	 * External connection points recorded while positions are not being calculated; readNodeGroup
	 * turns each into an R-group attachment point on its atom and then clears the map.
	 */
	private final Map<String, CDXObject> connectionPoints = new HashMap<String, CDXObject>();
	Vector<String> reactionArrowIds;
	/**
	 * True when the root object carries FromCDX; it changes where the font and color tables come
	 * from and how style run sizes and text slices are computed.
	 */
	private boolean fromCdx = false;
	/**
	 * Counts fragments for which shouldInterpret returned true in the first walk; a non-zero value
	 * lets a single arrow without reaction steps make a reaction.
	 */
	private int componentCount;
	/**
	 * Version parsed from CreationProgram; it stays 0.0 when it can't be parsed, which keeps the
	 * arrow-side heuristic in readNodeGroup off.
	 */
	private double creatorVersion = 0.0;
	private CreationProgram creationProgram;
	/**
	 * Document that receives text boxes, brackets and atom or bond set colors; set in readMol
	 * before either walk.
	 */
	private MDocument document;
	/**
	 * Scaled ends of the first arrow's bounding box, passed to RxnMolecule.determineType to place
	 * fragments on a side of the arrow.
	 */
	private final DPoint3[] arrowEnds = new DPoint3[2];
	/**
	 * Bracket graphics by graphic id; readSgroup removes those it uses as s-group brackets, and
	 * readMol draws the rest as plain brackets.
	 */
	private Map<String, MBracket> brackets = new TreeMap<String, MBracket>();
	/**
	 * Superatom groups whose node had ExternalConnectionType Terminus, expanded and merged into
	 * their neighbour by resolveSuperatoms.
	 */
	private List<SuperatomSgroup> terminusGroups = new ArrayList<SuperatomSgroup>();
	/**
	 * Residue superatom groups and their dictionary names are appended together in readAtom, so
	 * index i of one list matches index i of the other.
	 */
	private List<SuperatomSgroup> peptideGroups = new ArrayList<SuperatomSgroup>();
	private final List<ResidueRecognizer.DictionaryName> dictionaryNames = new ArrayList<ResidueRecognizer.DictionaryName>();
	private boolean hasIssues;
	private boolean hasColoredBonds;
	/**
	 * Next free atom set number for styled or colored atoms; readAtomLabel and readAtomColor give
	 * it to atoms whose set number is still 0 and then increment it.
	 */
	private int nextSetSeq = 1;

	/**
	 * Creator prefixes recognised by readMol; only the first one enables the arrow-side heuristic
	 * in readNodeGroup.
	 */
	private enum CreationProgram {
		ChemDraw,
		CS_CDX_driver
	}

	/**
	 * First-walk reader for a type 32770 group: registers the group's id, then sends fragments to
	 * readFragment, graphics to countArrow, steps to readReactionStep and text records to
	 * readTextRecord, recursing into nested 32770 groups. It only collects state; atoms and bonds
	 * are built later by readReactionComponent.
	 */
	private void readFragmentChildren(CDXObject parentObject, Molecule parentMol, double originX, double originY)
					throws MolFormatException {
		objectsById.put(parentObject.ID(), parentObject);
		CDXObject child = parentObject.firstChild();
		while (child != null) {
			switch (child.Type()) {
				case 32771:
					readFragment(child, parentMol, originX, originY);
					child = child.Next();
					break;
				case 32775:
					countArrow(child, parentMol, originX, originY);
					child = child.Next();
					break;
				case 32782:
					readReactionStep(child, parentMol);
					child = child.Next();
					break;
				case 32778:
					readTextRecord(child, parentMol, originX, originY);
					child = child.Next();
					break;
				case 32770:
					readFragmentChildren(child, parentMol, originX, originY);
					child = child.Next();
					break;
				default:
					child = child.Next();
					break;
			}
		}
	}

	/**
	 * First-walk reader for a fragment: registers its id in objectsById, which
	 * removeNonChemicalIds relies on, counts arrows and recurses into nested groups and fragments.
	 * childCount counts only children of the five listed types, so a fragment whose only counted
	 * child is one type 32772 node has childCount 1, the case shouldInterpret examines.
	 */
	private void readFragment(CDXObject fragmentObject, Molecule parentMol, double originX, double originY)
					throws MolFormatException {
		objectsById.put(fragmentObject.ID(), fragmentObject);
		CDXObject child = fragmentObject.firstChild();
		int childCount = 0;
		while (child != null) {
			switch (child.Type()) {
				case 32775:
					childCount++;
					countArrow(child, parentMol, originX, originY);
					break;
				case 32770:
					childCount++;
					readFragmentChildren(child, parentMol, originX, originY);
					break;
				case 32771:
					childCount++;
					readFragment(child, parentMol, originX, originY);
					break;
				case 32772:
				case 32773:
					childCount++;
					break;
			}
			child = child.Next();
		}
		// A fragment counts as a component unless shouldInterpret marks it as text.
		if (shouldInterpret(fragmentObject, childCount)) {
			componentCount++;
		}
	}

	/**
	 * Decides whether a lone-node fragment is read as text instead of chemistry. The test runs
	 * only when the fragment's parent is not a type 32772 node, it has exactly one counted child
	 * and its first child is a 32772 node; otherwise the answer is true. A false answer is also
	 * stored as CXN_InterpretChemically False, which readNodeGroup and removeNonChemicalIds read
	 * later and markMappedFragments may reset.
	 */
	private boolean shouldInterpret(CDXObject fragmentObject, int childCount) {
		boolean interpret = true;
		if (fragmentObject.Parent().Type() != 32772 && childCount == 1) {
			CDXObject firstChild = fragmentObject.firstChild();
			if (firstChild.Type() == 32772) {
				String nodeType = (String)firstChild.getProperty("NodeType");
				if ("Fragment".equals(nodeType) || "Nickname".equals(nodeType)) {
					String text = getNodeText(firstChild);
					// Example: a node whose text is R40000 exceeds 0x7ffe and makes the fragment
					// text, while R1 keeps it chemical, as does any text that is not R followed by
					// digits.
					if (text != null && "R".equals(text.substring(0, 1)) && StringUtil.isNumeric(text.substring(1)) &&
							Integer.parseInt(text.substring(1)) > 0x7ffe) {
						fragmentObject.setProperty("CXN_InterpretChemically", "False");
						interpret = false;
					}
				} else if ("Unspecified".equals(nodeType)) {
					fragmentObject.setProperty("CXN_InterpretChemically", "False");
					interpret = false;
				} else if ("ElementList".equals(nodeType)) {
					CDXObject text = findTextChild(firstChild);
					if (text != null) {
						String t = (String)text.getProperty("Text");
						// A label written in square brackets, starting with [ and ending with ],
						// makes the fragment text.
						if ("[".equals(t.substring(0, 1)) && "]".equals(t.substring(t.length() - 1))) {
							fragmentObject.setProperty("CXN_InterpretChemically", "False");
							interpret = false;
						}
					}
				}
			}
		}
		return interpret;
	}

	/**
	 * Goes two levels down, into the node's first child's children, and takes the first text child
	 * of the last type 32772 grandchild; returns null when no such grandchild exists or it has no
	 * text child.
	 */
	private String getNodeText(CDXObject node) {
		CDXObject textNode = null;
		for (CDXObject child = node.firstChild().firstChild(); child != null; child = child.Next()) {
			if (child.Type() == 32772) {
				textNode = findTextChild(child);
			}
		}
		return (textNode != null) ? (String)textNode.getProperty("Text") : null;
	}

	/**
	 * Returns the first child of type CDX_OBJ_TEXT, or null when there is none or the node has no
	 * children.
	 */
	private CDXObject findTextChild(CDXObject node) {
		CDXObject text = node.firstChild();
		while (text != null && text.Type() != CDX_OBJ_TEXT) {
			text = text.Next();
		}
		return text;
	}

	/**
	 * First-walk reader for a text record: stores the text of its first text child plus its raw
	 * BoundingBox under the record's id in boundsById, e.g. "R1 100 200 300 400", which later
	 * decides R-group membership, and walks nested 32770 groups.
	 */
	private void readTextRecord(CDXObject textObject, Molecule parentMol, double originX, double originY)
					throws MolFormatException {
		String bounds = (String)textObject.getProperty("BoundingBox");
		CDXObject textElem = textObject.firstChild();
		while (textElem != null && textElem.Type() != CDX_OBJ_TEXT) {
			textElem = textElem.Next();
		}
		final String text = (String)textElem.getProperty("Text");
		boundsById.put(textObject.ID(), text + " " + bounds);
		CDXObject child = textObject.firstChild();
		while (child != null) {
			switch (child.Type()) {
				case 32770:
					readFragmentChildren(child, parentMol, originX, originY);
					break;
			}
			child = child.Next();
		}
	}

	private void addGroupRectangle(CDXObject text, Molecule molecule, double originX, double originY) {
		MDocument document = molecule.getDocument();
		if (document == null) {
			document = new MDocument(molecule);
		}
		String groupFrame = null;
		if (text.hasProp("GroupFrame")) {
			groupFrame = (String)text.Prop("GroupFrame");
		} else if (text.hasProp("BoundingBox")) {
			groupFrame = (String)text.Prop("BoundingBox");
		}
		if (groupFrame != null) {
			String[] array = groupFrame.split(" ");
			MRectangle rectangle = new MRectangle(
					new MPoint(scaleCoordinate(Double.parseDouble(array[0]), originX), scaleCoordinate(-Double.parseDouble(array[1]), originY)),
					new MPoint(scaleCoordinate(Double.parseDouble(array[2]), originX), scaleCoordinate(-Double.parseDouble(array[3]), originY))
			);
			document.addObject(rectangle);
		}
	}

	/**
	 * First-walk graphic handler: every graphic is registered in graphicsById, but only Line
	 * graphics with no ArrowType or one of six named types count as arrows. The first such arrow
	 * fixes arrowEnds, scaled and with y negated like atom coordinates so they can be compared
	 * with atom positions; any later one sets multipleArrows.
	 */
	private void countArrow(CDXObject graphic, Molecule parentMol, double originX, double originY) {
		graphicsById.put(graphic.ID(), graphic);
		String graphicType = (String)graphic.getProperty("GraphicType");
		if ("Line".equals(graphicType)) {
			String arrowType = (String)graphic.getProperty("ArrowType");
			if (arrowType == null || arrowType.equals("FullHead") || arrowType.equals("HalfHead") || arrowType.equals("Hollow")
					|| arrowType.equals("Resonance") || arrowType.equals("Equilibrium") || arrowType.equals("RetroSynthetic")) {
				++arrowCount;
				if (arrowCount == 1) {
					String[] array = ((String)graphic.getProperty("BoundingBox")).split(" ");
					final DPoint3 first = new DPoint3(scaleCoordinate(Double.parseDouble(array[0]), originX),
							scaleCoordinate(-Double.parseDouble(array[1]), originY), 0.0D);
					final DPoint3 second = new DPoint3(scaleCoordinate(Double.parseDouble(array[2]), originX),
							scaleCoordinate(-Double.parseDouble(array[3]), originY), 0.0D);
					arrowEnds[0] = first;
					arrowEnds[1] = second;
				} else {
					multipleArrows = true;
				}
			}
		}
	}

	/**
	 * Maps a raw CDX value into output units as origin + coord * bondLengthScale. With BondLength
	 * 30, bondLengthScale is 1.54 / 30 = 0.0513, so x = 60 at origin 0 gives 3.08, two output bond
	 * lengths. Callers negate y before the call and pass origin 0 to scale a plain length.
	 */
	private double scaleCoordinate(double coord, double origin) {
		return origin + coord * bondLengthScale;
	}

	/**
	 * Builds one bond from its B and E ids, which are looked up in objectsById, so readNodeGroup
	 * reads all atoms of a fragment before any bond. Property readers run after the bond is added;
	 * readBondOrder must come before readBondDisplay, which only handles bonds that are type 1 or
	 * 2 at that point.
	 */
	private void readBond(final CDXObject bondObject, final Molecule parentMol, final boolean calculatePositions) throws MolFormatException {
		Object startAtom = objectsById.get(bondObject.getProperty("B"));
		Object endAtom = objectsById.get(bondObject.getProperty("E"));
		if (startAtom == null || endAtom == null) { // bond is to or from an external connection point
			// A missing end may be a connection point resolved before its neighbouring atom was
			// read; resolving every point of the fragment again refills objectsById before the
			// second lookup.
			resolveConnectionPoints(bondObject.Parent(), calculatePositions);
			startAtom = objectsById.get(bondObject.getProperty("B"));
			endAtom = objectsById.get(bondObject.getProperty("E"));
		}
		String crossingWarning = (String)bondObject.getProperty("Warning");
		if (crossingWarning != null && crossingWarning.startsWith("There are two separate bonds that connect this pair of atoms.")) {
			throw new MolFormatException("Error in file. Two bonds between an atom pair are prohibited. Bond ID: " + bondObject.getID());
		}
		// If either end is still unknown, reading fails. When both ends resolve to the same atom,
		// as for the bond joining a connection point to the atom it stands for, no bond is made.
		if (startAtom == null || endAtom == null) {
			throw new MolFormatException("Error in file. Can't read bond " + bondObject.getID());
		} else if (startAtom == endAtom) {
			return;
		}

		MolAtom startMolAtom = null;
		MolAtom endMolAtom = null;
		if (startAtom instanceof MolAtom) {
			startMolAtom = (MolAtom)startAtom;
		}
		if (endAtom instanceof MolAtom) {
			endMolAtom = (MolAtom)endAtom;
		}
		MolBond bond = new MolBond(startMolAtom, endMolAtom);
		// Adding a bond to a superatom with no free attachment point throws; an attachment point
		// is then added on the group's first atom and the add is retried once.
		try {
			parentMol.add(bond);
		} catch (NoFreeAttachmentPointException e) {
			SuperatomSgroup group = e.getAtom().getSgroup();
			group.addAttachmentPoint(group.getAtom(0));
			parentMol.add(bond);
		}

		readCrossingBonds(bondObject, bond);
		readBondOrder(bondObject, bond);
		readBondDisplay(bondObject, bond);
		readBondTopology(bondObject, bond);
		readReactionParticipation(bondObject, bond);
		readBondStereo(bondObject, bond);
		readBondColor(bondObject, bond);
		// Registered after all properties are read, so readSgroup and BondOrdering lookups find
		// the finished bond.
		objectsById.put(bondObject.ID(), bond);
	}

	/**
	 * Color indexes above 3 are stored as the bond's set number, so the bond set equals the color
	 * table index and applyBondColors later gives set i the color colorTable[i]. Lower indexes and
	 * non-numeric values leave the bond alone.
	 */
	private void readBondColor(CDXObject bondObject, MolBond bond) {
		if (bondObject.hasProp("color")) {
			try {
				int colorIndex = Integer.parseInt((String)bondObject.getProperty("color"));
				if (colorIndex > 3) {
					hasColoredBonds = true;
					bond.setSetSeq(colorIndex);
				}
			} catch (NumberFormatException e) {
			}
		}
	}

	private void readCrossingBonds(CDXObject bondObject, MolBond bond) {
		// Registers the bond as a crossing bond of an s-group whose node lists it in its BondOrdering.
		String bondId = bondObject.ID();
		Object begin = bondObject.getProperty("B");
		Object end = bondObject.getProperty("E");
		CDXObject sibling = bondObject.Parent().firstChild();
		// Each sibling whose id matches the bond's begin or end and whose built object is an
		// SgroupAtom gets the bond registered as one of its crossing bonds.
		final Object endAtom = objectsById.get(end);
		final Object beginAtom = objectsById.get(begin);
		while (sibling != null) {
			if (begin.equals(sibling.ID()) && beginAtom instanceof SgroupAtom) {
				setCrossingBond(bond, bondId, sibling);
			} else if (end.equals(sibling.ID()) && endAtom instanceof SgroupAtom) {
				setCrossingBond(bond, bondId, sibling);
			}
			sibling = sibling.Next();
		}
	}

	/**
	 * The bond's position in the sibling's BondOrdering list, counted from 1, becomes its crossing
	 * bond index in that group: with BondOrdering "12 15 18", bond 15 is crossing bond 2. A bond
	 * not in the list, or a missing list, is ignored.
	 */
	private void setCrossingBond(MolBond bond, String bondId, CDXObject sibling) {
		String bondOrdering = (String)sibling.getProperty("BondOrdering");
		if (bondOrdering != null) {
			String[] array = bondOrdering.split(" ");
			for (int j = 0; j < array.length; ++j) {
				if (bondId.equals(array[j])) {
					SgroupAtom startAtom = (SgroupAtom)objectsById.get(sibling.ID());
					startAtom.getSgroup().setCrossingBond(j + 1, bond);
					break;
				}
			}
		}
	}

	private void readBondStereo(CDXObject bondObject, MolBond bond) {
		if (bondObject.hasProp("BS")) {
			final String bondStereo = (String)bondObject.getProperty("BS");
			// Z and E set the double bond stereo bits within mask 448; "N" leaves them unchanged.
			if (bondStereo.equals("Z")) {
				bond.setFlags(64, 448);
			} else if (bondStereo.equals("E")) {
				bond.setFlags(128, 448);
			} else if (bondStereo.equals("N")) {
			}
		}
	}

	/**
	 * Each participation value sets a different multiple of 4096 inside mask 61440, from 1 * 4096
	 * for ReactionCenter up to 7 * 4096 for Unmapped; unknown values leave those bits unchanged.
	 */
	private void readReactionParticipation(CDXObject bondObject, MolBond bond) {
		if (bondObject.hasProp("RxnParticipation")) {
			String reactionParticipation = (String)bondObject.getProperty("RxnParticipation");
			if (reactionParticipation.equals("ReactionCenter")) {
				bond.setFlags(4096, 61440);
			} else if (reactionParticipation.equals("MakeOrBreak")) {
				bond.setFlags(8192, 61440);
			} else if (reactionParticipation.equals("ChangeType")) {
				bond.setFlags(12288, 61440);
			} else if (reactionParticipation.equals("MakeAndChange")) {
				bond.setFlags(16384, 61440);
			} else if (reactionParticipation.equals("NotReactionCenter")) {
				bond.setFlags(20480, 61440);
			} else if (reactionParticipation.equals("NoChange")) {
				bond.setFlags(24576, 61440);
			} else if (reactionParticipation.equals("Unmapped")) {
				bond.setFlags(28672, 61440);
			}
		}
	}

	/**
	 * Chain and Ring set different values inside mask 3072; RingOrChain and unknown values change
	 * nothing. The comparison ignores case.
	 */
	private void readBondTopology(CDXObject bondObject, MolBond bond) {
		if (bondObject.hasProp("Topology")) {
			String topology = (String)bondObject.getProperty("Topology");
			if (topology.equalsIgnoreCase("Chain")) {
				bond.setFlags(2048, 3072);
			} else if (topology.equalsIgnoreCase("Ring")) {
				bond.setFlags(1024, 3072);
			} else if (topology.equalsIgnoreCase("RingOrChain")) {
			}
		}
	}

	/**
	 * Display styles apply only to single bonds, plus the Wavy style on double bonds. The End
	 * variants set the same flag as the Begin ones and then swap the bond, so the wedge always
	 * starts at the bond's first atom. A Dot display turns the bond into type 0, overriding the
	 * order just read.
	 */
	private void readBondDisplay(CDXObject bondObject, MolBond bond) {
		if (bond.getType() == 1 && bondObject.hasProp("Display")) {
			final String display = (String)bondObject.getProperty("Display");
			if (display.equals("WedgeBegin") || display.indexOf("Hollow") > -1) {
				bond.setFlags(16, 48);
			} else if (display.equals("WedgeEnd")) {
				bond.setFlags(16, 48);
				bond.swap();
			} else if (display.equals("Bold")) {
				bond.setFlags(1073741824, 1073741824);
			} else if (display.equals("WedgedHashBegin")) {
				bond.setFlags(32, 48);
			} else if (display.equals("WedgedHashEnd")) {
				bond.setFlags(32, 48);
				bond.swap();
			} else if (display.equals("Hash") || display.equals("Dash")) {
				bond.setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
			} else if (display.indexOf("Wavy") > -1) {
				bond.setFlags(48, 48);
			} else if (display.equals("Dot")) {
				bond.setType(0);
			}
		} else if (bond.getType() == 2 && bondObject.hasProp("Display")
				&& ((String)bondObject.getProperty("Display")).equals("Wavy")) {
			bond.setFlags(192, 448);
		}
	}

    /**
     * Parses Order into a bond type; without Order the bond is single. A whole order is used as
     * read, a fractional one is multiplied by ten, and a space-separated list is summed and
     * multiplied by ten. So "2" gives type 2, "1.5" and "0.5 1" give 15 and type 4, "2.5" gives 25
     * and type 6, "3.5" gives 35 and type 7, "1 2" gives 30 and type 5, while "1 1" gives 20 and
     * falls to type 0.
     */
    private void readBondOrder(CDXObject bondObject, MolBond bond) {
        if (bondObject.hasProp("Order")) {
			String sOrder = (String)bondObject.getProperty("Order");
			try {
				final String[] fractionalOrder = sOrder.split(" ");
				double mOrder = 0.0;
				if (fractionalOrder.length == 1) {
					mOrder = Double.parseDouble(sOrder);
				} else {
					for (int i = 0; i < fractionalOrder.length; ++i) {
						double d = Double.parseDouble(fractionalOrder[i]);
						mOrder += d;
					}
					mOrder *= 10.0;
				}
				int order = (int)mOrder;
				// Fractional orders are scaled by ten, e.g. 1.5 becomes 15.
				if (order != mOrder) {
					order = (int)(mOrder * 10.0);
				}
				switch (order) {
					case 1:
					case 2:
					case 3:
						bond.setType(order);
						break;
					case 15:
						bond.setType(4);
						// An order of 15 becomes type 5 when Display2 is Dash, unless Display is
						// also Dash, in which case type 4 is kept.
						if (bondObject.hasProp("Display2") && bondObject.getProperty("Display2").equals("Dash")) {
							final String display = (String)bondObject.getProperty("Display");
							if (display != null && display.equals("Dash")) {
								break;
							}
							bond.setType(5);
						}
						break;
					case 25:
						bond.setType(6);
						break;
					case 30:
						bond.setType(5);
						break;
					case 35:
						bond.setType(7);
						break;
					default:
						bond.setType(0);
						break;
				}
			} catch (NumberFormatException e) {
				// The bond order is not a number but a text.
				if (sOrder.equals("dative")) {
					bond.setType(9);
				} else if (sOrder.equals("ionic")) {
					bond.setType(9);
				} else if (sOrder.equals("hydrogen")) {
					bond.setType(9);
				} else if (sOrder.equals("threecenter")) {
					bond.setType(9);
				} else {
					bond.setType(0);
				}
			}
		} else {
			bond.setType(1);
		}
    }

	private void resolveConnectionPoints(CDXObject parentNode, boolean calculatePositions) {
		// External connection points are nodes joined to the structure by a bond; each point is
		// mapped to the atom on the other end of its bond.
		boolean first = true;
		// firstID remembers the first point matched to a bond; at the end the parent node's own id
		// is mapped to that point's atom. An empty firstID means no point was matched, and the
		// parent id is left alone.
		String firstID = "";
		CDXObject connectionPoint = parentNode.firstChild();
		while (connectionPoint != null) {
			if (connectionPoint.Type() == 32772) {
				if (!connectionPoint.hasProp("NodeType")) {
					connectionPoint = connectionPoint.Next();
					continue;
				}
				final String nodeType = (String)connectionPoint.getProperty("NodeType");
				if (nodeType.equals("ExternalConnectionPoint")){
					CDXObject sibling = parentNode.firstChild();
					while (sibling != null) {
						if (sibling.Type() == 32773) {
							if (sibling.getProperty("B").equals(connectionPoint.ID())) {
								// If the atom at the other end has not been read yet, objectsById
								// returns null and null is stored for the point.
								objectsById.put(connectionPoint.ID(), objectsById.get(sibling.getProperty("E")));
								if (first) {
									first = false;
									firstID = connectionPoint.ID();
								}
								// When positions are not being calculated, the order of the bond
								// joining the point, 1 if absent, is kept on the point as
								// ConnectionPointOrder, and the point is saved for readNodeGroup
								// to turn into an R-group attachment point.
								if (!calculatePositions) {
									String order = (String)sibling.getProperty("Order");
									if (order == null) {
										order = "1";
									}
									connectionPoint.setProperty("ConnectionPointOrder", order);
									connectionPoints.put(connectionPoint.ID(), connectionPoint);
								}
							} else if (sibling.getProperty("E").equals(connectionPoint.ID())) {
								objectsById.put(connectionPoint.ID(), objectsById.get(sibling.getProperty("B")));
								if (first) {
									first = false;
									firstID = connectionPoint.ID();
								}
								if (!calculatePositions) {
									String order = (String)sibling.getProperty("Order");
									if (order == null) {
										order = "1";
									}
									connectionPoint.setProperty("ConnectionPointOrder", order);
									connectionPoints.put(connectionPoint.ID(), connectionPoint);
								}
							}
						}
						sibling = sibling.Next();
					}
				}
			}
			connectionPoint = connectionPoint.Next();
		}
		if (!firstID.isEmpty()) {
			objectsById.put(parentNode.ID(), objectsById.get(firstID));
		}
	}

	/**
	 * Single-point form of resolveConnectionPoints, called from readAtom while nodes are still
	 * being read: the point's id is mapped to the atom at the other end of each bond naming it,
	 * the last such bond winning, and the bond order is recorded the same way. The neighbouring
	 * atom may not be in objectsById yet, in which case null is stored and readBond later resolves
	 * the fragment again.
	 */
	private void resolveNodeConnectionPoints(CDXObject connectionPoint, boolean calculatePositions) {
		CDXObject sibling = connectionPoint.Parent().firstChild();
		while (sibling != null) {
			if (sibling.Type() == 32773) {
				if (sibling.getProperty("B").equals(connectionPoint.ID())) {
					objectsById.put(connectionPoint.ID(), objectsById.get(sibling.getProperty("E")));
					if (!calculatePositions) {
						String order = (String)sibling.getProperty("Order");
						if (order == null) {
							order = "1";
						}
						connectionPoint.setProperty("ConnectionPointOrder", order);
						connectionPoints.put(connectionPoint.ID(), connectionPoint);
					}
				} else if (sibling.getProperty("E").equals(connectionPoint.ID())) {
					objectsById.put(connectionPoint.ID(), objectsById.get(sibling.getProperty("B")));
					if (!calculatePositions) {
						String order = (String)sibling.getProperty("Order");
						if (order == null) {
							order = "1";
						}
						connectionPoint.setProperty("ConnectionPointOrder", order);
						connectionPoints.put(connectionPoint.ID(), connectionPoint);
					}
				}
			}
			sibling = sibling.Next();
		}
	}

	/**
	 * Second-walk graphic reader: turns lines, brackets, rectangles, ovals, orbitals, symbols and
	 * arcs into document objects. Objects go to the document of the reaction or of the molecule,
	 * and a fresh MDocument is made when there is none. Brackets are only stored here; readMol
	 * adds them after readSgroup has taken the ones belonging to s-groups. Unknown graphic types
	 * are ignored.
	 */
	private void readGraphic(CDXObject graphicObject, Molecule molecule, double originX, double originY) {
		String[] array;
		Molecule rgRoot = null;
		RxnMolecule reaction = null;
		MDocument doc;
		if (molecule instanceof RgMolecule) {
			rgRoot = ((RgMolecule)molecule).getRoot();
			reaction = (RxnMolecule)rgRoot;
			doc = reaction.getDocument();
		} else if (molecule instanceof RxnMolecule) {
			reaction = (RxnMolecule)molecule;
			doc = reaction.getDocument();
		} else {
			doc = molecule.getDocument();
		}
		if (doc == null) {
			doc = new MDocument(molecule);
		}
		String graphicType = (String)graphicObject.getProperty("GraphicType");
		if (graphicType == null) {
			graphicType = "Undefined";
		}
		// The first two box numbers are the head and the last two the tail; both an MPolyline and
		// an MRArrow are built, and which one is kept depends on whether the line becomes the
		// reaction arrow.
		if (graphicType.equals("Line")) {
			array = ((String)graphicObject.getProperty("BoundingBox")).split(" ");
			final MPoint head = new MPoint(scaleCoordinate(Double.parseDouble(array[0]), originX),
					scaleCoordinate(-Double.parseDouble(array[1]), originY));
			final MPoint tail = new MPoint(scaleCoordinate(Double.parseDouble(array[2]), originX),
					scaleCoordinate(-Double.parseDouble(array[3]), originY));
			final MPolyline graphicLine = new MPolyline(tail, head);
			final MRArrow arrowLine = new MRArrow(tail, head);
			final String arrowType = (String)graphicObject.getProperty("ArrowType");
			// A line with no head is always drawn as a plain polyline.
			if (arrowType == null || arrowType.equals("NoHead")) {
				doc.addObject(graphicLine);
				return;
			}
			if (arrowType.equals("FullHead") || arrowType.equals("Hollow")) {
				arrowLine.setType(0);
				graphicLine.setArrow(true);
				graphicLine.setArrowLength(MPolyline.HEAD, 6.0D / 10);
				graphicLine.setArrowWidth(MPolyline.HEAD, 4.0D / 10);
			} else if (arrowType.equals("HalfHead")) {
				arrowLine.setType(0);
				graphicLine.setArrow(true);
				graphicLine.setArrowFlags(MPolyline.HEAD, 2);
				graphicLine.setArrowLength(MPolyline.HEAD, 6.0D / 10);
				graphicLine.setArrowWidth(MPolyline.HEAD, 4.0D / 10);
			} else if (arrowType.equals("Resonance")) {
				arrowLine.setType(1);
				graphicLine.setArrow(true);
				graphicLine.setArrowLength(MPolyline.HEAD, 6.0D / 10);
				graphicLine.setArrowWidth(MPolyline.HEAD, 4.0D / 10);
				graphicLine.setArrowLength(0, 6.0D / 10);
				graphicLine.setArrowWidth(0, 4.0D / 10);
				graphicLine.setAttribute("tailFlags", "1");
			} else if (arrowType.equals("Equilibrium")) {
				graphicLine.setArrowFlags(MPolyline.HEAD, 16);
				arrowLine.setType(3);
				graphicLine.setArrow(true);
				graphicLine.setArrowLength(MPolyline.HEAD, 1.5D / 10);
				graphicLine.setArrowWidth(MPolyline.HEAD, 2.0D / 10);
				graphicLine.setArrowLength(0, 1.5D / 10);
				graphicLine.setArrowWidth(0, 2.0D / 10);
				graphicLine.setAttribute("tailFlags", "1");
			} else if (arrowType.equals("RetroSynthetic")) {
				graphicLine.setArrowFlags(MPolyline.HEAD, 8);
				graphicLine.setArrowFlags(0, 1);
				arrowLine.setType(2);
				graphicLine.setArrow(true);
				graphicLine.setArrowLength(MPolyline.HEAD, 0.14D);
				graphicLine.setArrowWidth(MPolyline.HEAD, 2.0D / 10);
				graphicLine.setArrowLength(0, 0.14D);
				graphicLine.setArrowWidth(0, 2.0D / 10);
			}
			// HeadSize is a percentage of the line width: with LineWidth 1 and HeadSize 500 the
			// width is 5 raw units, then scaled by bondLengthScale. Without HeadSize the factor is
			// ten line widths.
			String headSize = (String)graphicObject.getProperty("HeadSize");
			if (headSize == null) {
				arrowLine.setArrowWidth(MPolyline.HEAD, scaleCoordinate(lineWidth * 10.0, 0.0D));
				arrowLine.setArrowLength(MPolyline.HEAD, 8.0D / 10);
			} else {
				arrowLine.setArrowWidth(MPolyline.HEAD, scaleCoordinate(lineWidth * Double.parseDouble(headSize) / 100.0, 0.0D));
				arrowLine.setArrowLength(MPolyline.HEAD, 8.0D / 10);
			}
			// Only a single arrow in a reaction becomes the reaction arrow; with several arrows or
			// no reaction the line is drawn as a polyline.
			if (multipleArrows || reaction == null) {
				doc.addObject(graphicLine);
			} else {
				reaction.setReactionArrow(arrowLine);
			}
		} else if (graphicType.equals("Bracket")) {
			array = ((String)graphicObject.getProperty("BoundingBox")).split(" ");
			final MPoint begin = new MPoint(scaleCoordinate(Double.parseDouble(array[0]), originX),
					scaleCoordinate(-Double.parseDouble(array[1]), originY));
			final MPoint beginEnd = new MPoint(scaleCoordinate(Double.parseDouble(array[2]), originX),
					scaleCoordinate(-Double.parseDouble(array[3]), originY));
			final MBracket bracket = new MBracket(begin, beginEnd);
			// Brackets are held back in the map until readMol knows which of them form s-group
			// pairs.
			bracket.setType(bracketType((String)graphicObject.getProperty("BracketType")));
			brackets.put(graphicObject.ID(), bracket);
		} else if (graphicType.equals("Rectangle")) {
			array = ((String)graphicObject.getProperty("BoundingBox")).split(" ");
			String rectangleType = (String)graphicObject.getProperty("RectangleType");
			if (rectangleType == null) {
				rectangleType = "Plain";
			}
			final MPoint begin = new MPoint(scaleCoordinate(Double.parseDouble(array[0]), originX),
					scaleCoordinate(-Double.parseDouble(array[1]), originY));
			final MPoint beginEnd = new MPoint(scaleCoordinate(Double.parseDouble(array[2]), originX),
					scaleCoordinate(-Double.parseDouble(array[3]), originY));
			// beginOrigin is the box centre, used as the centre for the optional 3D axis points.
			final MPoint beginOrigin = new MPoint((begin.getLocation().x + beginEnd.getLocation().x) / 2.0,
					(begin.getLocation().y + beginEnd.getLocation().y) / 2.0);
			MRectangle rectangle;
			if (rectangleType.indexOf("RoundEdge") > -1) {
				rectangle = new MRoundedRectangle();
				((MRoundedRectangle)rectangle).setCornersRadius(0.3D, 0.3D);
			} else {
				rectangle = new MRectangle();
			}
			// Axis points, present only when both MajorAxisEnd3D and MinorAxisEnd3D exist,
			// describe a possibly rotated rectangle and take precedence over the box corners.
			final MPoint[] points = readAxisPoints(graphicObject, beginOrigin, originX, originY);
			if (points != null) {
				rectangle.setPoints(points);
			} else {
				rectangle.setCorners(begin, beginEnd);
			}
			String foregroundColorIndex = (String)graphicObject.getProperty("color");
			// Index 3 is the default line color, and a Filled rectangle uses it as background even
			// when the object has no color property.
			int colorIndex = 3;
			if (foregroundColorIndex != null) {
				colorIndex = Integer.parseInt(foregroundColorIndex);
                rectangle.setColor(colorTable[colorIndex]);
			}
			if (rectangleType.indexOf("Filled") > -1) {
				rectangle.setBackground(colorTable[colorIndex]);
			} else {
				String backgroundColorIndex = (String)graphicObject.getProperty("bgcolor");
				if (backgroundColorIndex != null) {
					int bgColorIndex = Integer.parseInt(backgroundColorIndex);
					rectangle.setBackground(colorTable[bgColorIndex]);
				}
			}
			if (rectangleType.indexOf("Bold") > -1) {
				rectangle.setThickness(0.2D);
			}
			doc.addObject(rectangle);
		} else if (graphicType.equals("Oval")) {
			String ovalType = (String)graphicObject.getProperty("OvalType");
			if (ovalType == null) {
				ovalType = "";
			}
			// Circle ovals are drawn from centre and radius; other ovals use the axis points when
			// present.
			boolean drawEllipse = ovalType.indexOf("Circle") >= 0;
			addOval(graphicObject, molecule, originX, originY, doc, graphicType, drawEllipse, ovalType);
		} else if (graphicType.equals("Orbital")) {
			String orbitalType = (String)graphicObject.getProperty("OrbitalType");
			if (orbitalType == null) {
				orbitalType = "";
			}
			boolean drawEllipse = false;
			boolean drawOrbital = false;
			// Orbital types starting with s become circles, those starting with oval use the axis
			// points, and every other orbital type is not drawn.
			if (orbitalType.startsWith("s")) {
				drawOrbital = true;
				drawEllipse = true;
			} else if (orbitalType.startsWith("oval")) {
				drawOrbital = true;
			}
			if (drawOrbital) {
				addOval(graphicObject, molecule, originX, originY, doc, graphicType, drawEllipse, orbitalType);
			}
		} else if (graphicType.equals("Symbol")) {
			String symbolType = (String)graphicObject.getProperty("SymbolType");
			if (symbolType == null) {
				symbolType = "LonePair";
			}
			// Absolute marks the whole molecule as absolute stereo, Relative changes nothing, and
			// a symbol without SymbolType is treated as LonePair.
			if (symbolType.equals("Absolute")) {
				molecule.setAbsStereo(true);
			} else if (symbolType.equals("Relative")) {
			} else if (symbolType.equals("LonePair")) {
				CDXObject style = (CDXObject)graphicObject.getProperty("represent");
				if (style != null) {
					// When the represent object's attribute is 1058, the atom named by its object
					// property gets its electron property raised by one per symbol, so two such
					// symbols on an atom with 0 give 2.
					switch (Integer.parseInt((String)style.getProperty("attribute"))) {
						case 1058:
							MolAtom atom = (MolAtom)objectsById.get(style.getProperty("object"));
							if (atom != null) {
								int count = atom.getElectronProp();
								++count;
								atom.setElectronProp(count);
							}
							break;
					}
				}
			}
		} else if (graphicType.equals("Arc")) {
			// An arc replaced by another graphic takes its box from that graphic when it is a
			// sibling; otherwise its own BoundingBox is used.
			CDXObject superseding;
			String supersedingId = (String)graphicObject.getProperty("SupersededBy");
			superseding = null;
			if (supersedingId != null) {
				superseding = graphicObject.Parent().firstChild();
				// The loop skips children until the superseding one, which, if found, supplies the
				// bounding box.
				while (superseding != null && !superseding.ID().equals(supersedingId)) {
					superseding = superseding.Next();
				}
			}
			String boundingBox = null;
			if (superseding == null) {
				boundingBox = (String)graphicObject.getProperty("BoundingBox");
			} else {
				boundingBox = (String)superseding.getProperty("BoundingBox");
			}

			array = boundingBox.split(" ");
			final MPoint begin = new MPoint(scaleCoordinate(Double.parseDouble(array[0]), originX),
					scaleCoordinate(-Double.parseDouble(array[1]), originY));
			final MPoint beginEnd = new MPoint(scaleCoordinate(Double.parseDouble(array[2]), originX),
					scaleCoordinate(-Double.parseDouble(array[3]), originY));
			String sAngularSize = (String)graphicObject.getProperty("AngularSize");
			// AngularSize defaults to 90 degrees and is truncated to whole degrees, so 120.7
			// becomes 120.
			int angularSize = 90;
			if (sAngularSize != null) {
				angularSize = (int)Double.parseDouble(sAngularSize);
			}
			DPoint3 d1 = new DPoint3(begin.getLocation());
			DPoint3 d2 = new DPoint3(beginEnd.getLocation());
			// The head is the second corner shifted by the box height in x and the box width in y,
			// measured on absolute values: corners (0, 0) and (2, -1) give dy 1 and dx 2, so the
			// head is at (1, -3).
			double dy = Math.abs(Math.abs(d2.y) - Math.abs(d1.y));
			double dx = Math.abs(Math.abs(d2.x) - Math.abs(d1.x));
			final MPoint tail = new MPoint(d1);
			final MPoint head = new MPoint(d2.x - dy, d2.y - dx);
			final MPolyline arc = new MPolyline(head, tail);
			arc.setArcAngle(angularSize);

			String colorString = (String)graphicObject.getProperty("color");
			if (colorString != null) {
				int index = Integer.parseInt(colorString);
				arc.setColor(colorTable[index]);
			}
			colorString = (String)graphicObject.getProperty("bgcolor");
			if (colorString != null) {
				int index = Integer.parseInt(colorString);
				arc.setBackground(colorTable[index]);
			}

			doc.addObject(arc);
		}
	}

	/**
	 * Builds an ellipse for an oval or orbital. Circles, and ovals without axis points, take the
	 * second box point as the centre and its distance to the first point as the radius: points (0,
	 * 0) and (1, 0) give radius 1 and corners (0, 1) and (2, -1). The ellipse is dropped when all
	 * its points lie within a ring of the parent molecule, so a circle drawn inside a ring adds
	 * nothing.
	 */
	private void addOval(CDXObject graphicObject, Molecule parent, double originX, double originY,
			MDocument doc, String graphicType, boolean drawEllipse, String ovalType) {
		String[] array = ((String)graphicObject.getProperty("BoundingBox")).split(" ");
		MPoint begin = new MPoint(scaleCoordinate(Double.parseDouble(array[0]), originX),
				scaleCoordinate(-Double.parseDouble(array[1]), originY));
		MPoint end = new MPoint(scaleCoordinate(Double.parseDouble(array[2]), originX),
				scaleCoordinate(-Double.parseDouble(array[3]), originY));
		final MEllipse ellipse = new MEllipse();
		// readAxisPoints gets the second box point as the centre here.
		MPoint[] points = readAxisPoints(graphicObject, end, originX, originY);
		if (drawEllipse || points == null) {
			double dx = end.getLocation().x - begin.getLocation().x;
			double dy = end.getLocation().y - begin.getLocation().y;
			double radius = Math.sqrt(Math.pow(end.getLocation().z - begin.getLocation().z, 2.0D)
					+ Math.pow(dx, 2.0D) + Math.pow(dy, 2.0D));
			double beginY = end.getLocation().y + radius;
			double beginX = end.getLocation().x - radius;
			double endY = end.getLocation().y - radius;
			double endX = end.getLocation().x + radius;
			ellipse.setCorners(new MPoint(beginX, beginY),
					new MPoint(endX, endY));
		} else {
			ellipse.setPoints(points);
		}
		String lineColor = (String)graphicObject.getProperty("color");
		// The default line color index is 3, and a Filled oval uses the line color as its
		// background.
		int colorIndex = 3;
		if (lineColor != null) {
			colorIndex = Integer.parseInt(lineColor);
			ellipse.setColor(colorTable[colorIndex]);
		}
		if (ovalType != null && ovalType.indexOf("Filled") > -1) {
			ellipse.setBackground(colorTable[colorIndex]);
		} else {
			String bgColor = (String)graphicObject.getProperty("bgcolor");
			if (bgColor != null) {
				final int bgColorIndex = Integer.parseInt(bgColor);
				ellipse.setBackground(colorTable[bgColorIndex]);
			}
		}
		if (ovalType.indexOf("Bold") > -1) {
			ellipse.setThickness(0.2D);
		}
		if (!arePointsOnRing(ellipse.getPoints(), parent)) {
			doc.addObject(ellipse);
		}
	}

	/**
	 * Returns the four corners of the box spanned by the major and minor axis vectors around
	 * beginOrigin, or null when either axis property is missing, which callers treat as no axis
	 * data. With centre (0, 0), major end (2, 0) and minor end (0, 1), points 0 to 3 are (2, 1),
	 * (2, -1), (-2, -1) and (-2, 1), going around the box.
	 */
	private MPoint[] readAxisPoints(CDXObject graphicObject, MPoint beginOrigin, double originX, double originY) {
		String axis3D = (String)graphicObject.getProperty("MajorAxisEnd3D");
		if (axis3D == null) {
			return null;
		}
		String[] array = axis3D.split(" ");
		MPoint majorAxisEnd = new MPoint(scaleCoordinate(Double.parseDouble(array[0]), originX) - beginOrigin.getLocation().x,
				-scaleCoordinate(Double.parseDouble(array[1]), originY) - beginOrigin.getLocation().y,
				scaleCoordinate(Double.parseDouble(array[2]),0.0D) - beginOrigin.getLocation().z);

		axis3D = (String)graphicObject.getProperty("MinorAxisEnd3D");
		if (axis3D == null) {
			return null;
		}
		array = axis3D.split(" ");
		MPoint minorAxisEnd = new MPoint(scaleCoordinate(Double.parseDouble(array[0]),originX) - beginOrigin.getLocation().x,
				-scaleCoordinate(Double.parseDouble(array[1]),originY) - beginOrigin.getLocation().y,
				scaleCoordinate(Double.parseDouble(array[2]),0.0D) - beginOrigin.getLocation().z);
		// Corners of the parallelogram spanned by the two axis vectors around the centre.

		double x1 = beginOrigin.getLocation().x - majorAxisEnd.getLocation().x - minorAxisEnd.getLocation().x;
		double x2 = beginOrigin.getLocation().x + majorAxisEnd.getLocation().x - minorAxisEnd.getLocation().x;
		double x3 = beginOrigin.getLocation().x - majorAxisEnd.getLocation().x + minorAxisEnd.getLocation().x;
		double x4 = beginOrigin.getLocation().x + majorAxisEnd.getLocation().x + minorAxisEnd.getLocation().x;

		double y1 = beginOrigin.getLocation().y - majorAxisEnd.getLocation().y - minorAxisEnd.getLocation().y;
		double y2 = beginOrigin.getLocation().y + majorAxisEnd.getLocation().y - minorAxisEnd.getLocation().y;
		double y3 = beginOrigin.getLocation().y - majorAxisEnd.getLocation().y + minorAxisEnd.getLocation().y;
		double y4 = beginOrigin.getLocation().y + majorAxisEnd.getLocation().y + minorAxisEnd.getLocation().y;

		double z1 = beginOrigin.getLocation().z - majorAxisEnd.getLocation().z - minorAxisEnd.getLocation().z;
		double z2 = beginOrigin.getLocation().z + majorAxisEnd.getLocation().z - minorAxisEnd.getLocation().z;
		double z3 = beginOrigin.getLocation().z - majorAxisEnd.getLocation().z + minorAxisEnd.getLocation().z;
		double z4 = beginOrigin.getLocation().z + majorAxisEnd.getLocation().z + minorAxisEnd.getLocation().z;

		final MPoint[] points = new MPoint[4];
		points[2] = new MPoint(x1, y1, z1);
		points[1] = new MPoint(x2, y2, z2);
		points[3] = new MPoint(x3, y3, z3);
		points[0] = new MPoint(x4, y4, z4);

		return points;
	}

	/**
	 * Returns the extent of the type 32772 children's p coordinates as "minX minY maxX maxY" in
	 * raw CDX units, the same form as a BoundingBox property. With no such child every value stays
	 * 0, giving "0.0 0.0 0.0 0.0".
	 */
	private String computeBoundingBox(CDXObject basicObject) {
		double minX = 0;
		double minY = 0;
		double maxX = 0;
		double maxY = 0;
		CDXObject node = basicObject.firstChild();
		boolean first = true;
		while (node != null) {
			if (node.Type() == 32772) {
				String coords = (String)node.getProperty("p");
				String[] array = coords.split(" ");
				double x = Double.parseDouble(array[0]);
				double y = Double.parseDouble(array[1]);
				if (first) {
					first = false;
					minX = maxX = x;
					minY = maxY = y;
				} else {
					if (x < minX) {
						minX = x;
					}
					if (x > maxX) {
						maxX = x;
					}
					if (y < minY) {
						minY = y;
					}
					if (y > maxY) {
						maxY = y;
					}
				}
			}
			node = node.Next();
		}
		return minX + " " + minY + " " + maxX + " " + maxY;
	}

	/**
	 * Builds the atom or group for one node by NodeType, which defaults to Element and is inferred
	 * from the children when Unspecified. Most branches register the result in objectsById under
	 * the node's id so bonds can find it; ExternalConnectionPoint nodes only map themselves to a
	 * neighbouring atom, and Fragment or Nickname nodes become superatom groups whose super atom
	 * stands for the node. The molecule becomes 3D when xyz coordinates were found.
	 */
	private void readAtom(CDXObject atomObject, Molecule parentMol, double originX, double originY, boolean calculatePositions)
			throws MolFormatException {
		boolean foundDim3 = false;

		String nodeType;
		if (atomObject.hasProp("NodeType")) {
			nodeType = (String)atomObject.getProperty("NodeType");
		} else {
			nodeType = "Element";
		}
        if (nodeType.equals("Unspecified")) {
            nodeType = inferNodeType(atomObject);
        }
		if (nodeType.equals("Element") || nodeType.equals("LinkNode")) {
			MolAtom atom = readElementAtom(atomObject);
			objectsById.put(atomObject.ID(), atom);
			// Coordinates are set before the atom joins the molecule; readAtomProperties sets them
			// again and reports whether xyz was present.
			readAtomCoordinates(atomObject, atom, originX, originY, foundDim3);
			parentMol.add(atom);
			readAtomLabel(atomObject, atom);
			foundDim3 = readAtomProperties(atomObject, atom, originX, originY);
		} else if (nodeType.equals("ElementList")) {
			MolAtom atom = readElementListAtom(atomObject);
			objectsById.put(atomObject.ID(), atom);
			parentMol.add(atom);
			readAtomLabel(atomObject, atom);
			foundDim3 = readAtomProperties(atomObject, atom, originX, originY);
		} else if (nodeType.equals("ExternalConnectionPoint")) {
			resolveNodeConnectionPoints(atomObject, calculatePositions);
		} else if (nodeType.equals("Unspecified")) {
			// Nodes still Unspecified after inference, such as a * label or a node with no
			// children, become * atoms.
			MolAtom atom = new MolAtom(MolAtom.numOf("*"));
			parentMol.add(atom);
			readAtomLabel(atomObject, atom);
			foundDim3 = readAtomProperties(atomObject, atom, originX, originY);
			objectsById.put(atomObject.ID(), atom);
		} else if (nodeType.equals("GenericNickname")) {
			MolAtom atom = readGenericNicknameAtom(atomObject);
			parentMol.add(atom);
			readAtomLabel(atomObject, atom);
			foundDim3 = readAtomProperties(atomObject, atom, originX, originY);
			objectsById.put(atomObject.ID(), atom);
		} else if (nodeType.equals("NamedAlternativeGroup")) {
			MolAtom atom = readRgroupAtom(atomObject);
			objectsById.put(atomObject.ID(), atom);
			parentMol.add(atom);
			readAtomLabel(atomObject, atom);
			foundDim3 = readAtomProperties(atomObject, atom, originX, originY);
		} else if (nodeType.equals("MultiAttachment") || nodeType.equals("VariableAttachment")) {
			// The attachment atoms must already be in objectsById; the node's id then stands for
			// the group's central atom.
			MulticenterSgroup group = readMulticenterSgroup(atomObject, parentMol, nodeType);
			objectsById.put(atomObject.ID(), group.getCentralAtom());
		} else if (nodeType.equals("AnonymousAlternativeGroup")) {
			foundDim3 = readRgroupOrAlternative(atomObject, parentMol, originX, originY);
		} else if (nodeType.equals("Fragment") || nodeType.equals("Nickname")) {
			CDXObject fragment = atomObject.firstChild();
			while (fragment != null && fragment.Type() != 32771) {
				fragment = fragment.Next();
			}
			CDXObject text = atomObject.firstChild();
			while (text != null && text.Type() != CDX_OBJ_TEXT) {
				text = text.Next();
			}

			// A fragment node without an inner fragment is drawn as its text; with neither,
			// reading fails.
			if (fragment == null) {
				if (text == null) {
					throw new MolFormatException("Fragment without structure and text.");
				} else {
					readTextBox(text, parentMol, originX, originY);
				}
			} else {
				SuperatomSgroup group = readSuperatomSgroup(parentMol, originX, originY, fragment, text);
				readAtomLabel(atomObject, group.getSuperAtom());
				readAtomProperties(atomObject, group.getSuperAtom(), originX, originY);
				objectsById.put(atomObject.ID(), group.getSuperAtom());
				// Terminus groups are merged later by resolveSuperatoms; Peptide, DNA and RNA
				// groups are matched against the dictionary of that kind, and both lists are
				// appended together to keep their indexes aligned.
				final Object connectionType = atomObject.getProperty("ExternalConnectionType");
				if ("Terminus".equals(connectionType)) {
					terminusGroups.add(group);
				} else if ("Peptide".equals(connectionType)) {
					peptideGroups.add(group);
					dictionaryNames.add(ResidueRecognizer.DictionaryName.AMINO_ACID);
				} else if ("DNA".equals(connectionType)) {
					peptideGroups.add(group);
					dictionaryNames.add(ResidueRecognizer.DictionaryName.DNA);
				} else if ("RNA".equals(connectionType)) {
					peptideGroups.add(group);
					dictionaryNames.add(ResidueRecognizer.DictionaryName.RNA);
				}
			}
		}
		if (foundDim3) {
			parentMol.setDim(3);
		}
	}

	/**
	 * Turns the style of a node's label into an atom set font and color. The first brace group of
	 * the markup from buildStyledText is split into attributes; labels in 8 pt Arial with black
	 * foreground are skipped entirely, and 8 pt Arial with another color keeps the default font
	 * but still gets a color. The atom joins a new set numbered nextSetSeq unless it already has
	 * one.
	 */
	private void readAtomLabel(CDXObject atomObject, MolAtom molAtom) {
		CDXObject textObject = atomObject.firstChild();
		while (textObject != null && textObject.Type() != CDX_OBJ_TEXT) {
			textObject = textObject.Next();
		}

		if (textObject != null) {
			StringBuffer sMarkUp = buildStyledText(textObject, (String)textObject.getProperty("Text"));

			String styledText = sMarkUp.toString();
			// Example: "{bold,font=Times,size=8.0,fg=#ff0000}Cl" yields the attributes bold,
			// font=Times, size=8.0 and fg=#ff0000, giving style 1, size 12.0 and font Times.
			if (!"".equals(styledText) && !styledText.startsWith("{font=Arial,size=8.0,fg=#000000")) {
				styledText = styledText.substring(1, styledText.indexOf("}"));
				StringTokenizer stringTokenizer = new StringTokenizer(styledText, ",");
				ArrayList<String> attributes = new ArrayList<String>();
				while (stringTokenizer.hasMoreTokens()) {
					attributes.add(stringTokenizer.nextToken());
				}
				final int setSeq = molAtom.getSetSeq() == 0 ? nextSetSeq : molAtom.getSetSeq();
				if (molAtom.getSetSeq() == 0) {
					nextSetSeq++;
				}
				molAtom.setSetSeq(setSeq);
				if (!styledText.startsWith("font=Arial,size=8.0,fg=")){
					int style = getFontStyle(attributes);
					double size = getFontSize(attributes);
					String fontName = getFontName(attributes);
					MFont font = new MFont(fontName, style, size);
					document.setAtomSetFont(setSeq, font);
				}

				// The color comes from the first child of the text object; indexes above 3 set an
				// explicit RGB, while lower indexes and a missing color set color mode 2.
				String color = (String)textObject.firstChild().getProperty("color");
				if (color != null) {
					int intColor = Integer.parseInt(color);
					if (intColor > 3) {
						document.setAtomSetRGB(setSeq, colorTable[intColor].getRGB());
					} else {
						document.setAtomSetColorMode(setSeq, 2);
					}
				} else {
					document.setAtomSetColorMode(setSeq, 2);
				}
			}
		}
	}

	/**
	 * Takes the first font= attribute, mapping Arial to SansSerif; SansSerif is also the default.
	 */
	private String getFontName(ArrayList<String> attributes) {
		for (String att : attributes) {
			if (att.startsWith("font=")) {
				String value = att.substring(att.indexOf("=") + 1);
				return "Arial".equals(value) ? "SansSerif" : value;
			}
		}
		return "SansSerif";
	}

	/**
	 * Scales the point size by 12/8, so size=8.0 gives 12.0 and size=10.0 gives 15.0; 12.0 is
	 * returned when no size attribute exists.
	 */
	private double getFontSize(ArrayList<String> attributes) {
		for (String att : attributes) {
			if (att.startsWith("size=")) {
				double value = Double.parseDouble(att.substring(att.indexOf("=") + 1));
				return value * 12.0D / 8.0D;
			}
		}
		return 12.0D;
	}

	/**
	 * Looks only at the first two attributes: bold gives 1, italic 2 and both 3, in either order.
	 * buildStyledText always writes font and size entries, so at least two attributes exist; a run
	 * whose escapes begin with sub- or superscript settings gets 0.
	 */
	private int getFontStyle(ArrayList<String> attributes) {
		String first = attributes.get(0);
		String second = attributes.get(1);

		if ("bold".equals(first) && !"italic".equals(second)) {
			return 1;
		} else if ("italic".equals(first) && !"bold".equals(second)) {
			return 2;
		} else if (("bold".equals(first) && "italic".equals(second)) || ("italic".equals(first) && "bold".equals(second))) {
			return 3;
		}
		return 0;
	}

	/**
	 * Reads an anonymous alternative group node. The bounding boxes of its fragment children,
	 * computed when missing, are merged into one raw box. If a bond reaches the node and it has
	 * fragments, it becomes an R atom numbered one above every R-group number in boundsById, and
	 * its box is stored there so findRgroupNumber assigns the child fragments to that R-group when
	 * they are read. Without fragments it becomes an alias atom labelled by its text, or R;
	 * without a bond it is only a text box.
	 */
	private boolean readRgroupOrAlternative(CDXObject group, Molecule parentMol, double originX, double originY)
			throws MolFormatException {
		boolean foundDim3 = false;
		int maxRgroup = maxRgroupNumber();
		double minX = 0.0;
		double minY = 0.0;
		double maxX = 0.0;
		double maxY = 0.0;
		boolean first = true;
		boolean hasFragment = false;
		CDXObject child = group.firstChild();
		CDXObject text = null;
		while (child != null) {
			if (child.Type() == 32771) {
				hasFragment = true;
				String boundingBox = (String)child.getProperty("BoundingBox");
				if (boundingBox == null) {
					boundingBox = computeBoundingBox(child);
				}
				String[] array = boundingBox.split(" ");
				double beginX = Double.parseDouble(array[0]);
				double beginY = Double.parseDouble(array[1]);
				double endX = Double.parseDouble(array[2]);
				double endY = Double.parseDouble(array[3]);
				if (first || beginX < minX) {
					minX = beginX;
				}
				if (first || endX > maxX) {
					maxX = endX;
				}
				if (first || beginY < minY) {
					minY = beginY;
				}
				if (first || endY > maxY) {
					maxY = endY;
				}

				first = false;
			} else if (child.Type() == CDX_OBJ_TEXT) {
				text = child;
			}
			child = child.Next();
		}

		if (hasConnectedBond(group)) {
			if (hasFragment) {
				// The leading space separates the label from the numbers, giving entries such as
				// "R4 10.0 20.0 30.0 40.0".
				String boundingBox = (" " + minX + " " + minY + " " + maxX + " " + maxY);
				++maxRgroup;
				MolAtom molAtom = new MolAtom(MolAtom.RGROUP);
				molAtom.setRgroup(maxRgroup);
				foundDim3 = readAtomProperties(group, molAtom, originX, originY);
				parentMol.add(molAtom);
				objectsById.put(group.ID(), molAtom);
				boundsById.put(group.ID(), "R" + maxRgroup + boundingBox);
				child = group.firstChild();
				while (child != null) {
					if (child.Type() == 32771) {
						readNodeGroup(child, parentMol, originX, originY, false);
					}
					child = child.Next();
				}
				hasRgroups = true;
			} else {
				MolAtom aliasAtom = new MolAtom(136);
				foundDim3 = readAtomProperties(group, aliasAtom, originX, originY);
				parentMol.add(aliasAtom);
				objectsById.put(group.ID(), aliasAtom);
				if (text == null) {
					aliasAtom.setAliasstr("R");
				} else {
					aliasAtom.setAliasstr((String)text.getProperty("Text"));
				}
			}
		} else {
			readTextBox(text, parentMol, originX, originY);
		}
		return foundDim3;
	}

	/**
	 * Largest integer after the first character of the first word of any boundsById entry: "R3
	 * ..." gives 3, non-numeric words count as 0, and an empty map gives 0.
	 */
	private int maxRgroupNumber() {
		int maxRgroup = 0;
		for (String key : boundsById.keySet()) {
			String groupLabel = ((String)boundsById.get(key)).split(" ")[0];
			int rgroupNumber;
			try {
				rgroupNumber =  Integer.parseInt(groupLabel.substring(1));
			} catch (NumberFormatException e1) {
				rgroupNumber = 0;
			}
			if (maxRgroup < rgroupNumber) {
				maxRgroup = rgroupNumber;
			}
		}
		return maxRgroup;
	}

	/**
	 * Puts every atom listed in Attachments into a new multicenter s-group and then adds its
	 * central atom. The listed atoms must already be read; a missing list or an unknown id throws
	 * MolFormatException.
	 */
	private MulticenterSgroup readMulticenterSgroup(CDXObject multicenterAtom, Molecule fragment, String groupType)
			throws MolFormatException {
		MulticenterSgroup group = new MulticenterSgroup(fragment);
		String attachments = (String)multicenterAtom.getProperty("Attachments");
		if (attachments == null) {
			throw new MolFormatException("Missing attachments for " + groupType + " group");
		} else {
			final String[] array = attachments.split(" ");
			for (int j = 0; j < array.length; ++j) {
				final MolAtom atom = (MolAtom)objectsById.get(array[j]);
				if (atom == null) {
					throw new MolFormatException("Null in attachments.");
				}
				fragment.setSgroupParent(atom, group, true);
			}
		}
		group.addCentralAtom();
		return group;
	}

	/**
	 * Takes the R-group number from the label after its first character, so R12 gives 12; a label
	 * shorter than two characters leaves the number unset. The node must have a text child.
	 */
	private MolAtom readRgroupAtom(CDXObject rgroupAtom) {
		final MolAtom atom = new MolAtom(MolAtom.RGROUP);
		CDXObject text = rgroupAtom.firstChild();
		while (text != null && text.Type() != CDX_OBJ_TEXT) {
			text = text.Next();
		}

		String label = (String)text.getProperty("Text");
		if (label != null && label.length() >= 2) {
			atom.setRgroup(Integer.parseInt(label.substring(1)));
		}

		return atom;
	}

	/**
	 * Builds a superatom group from a fragment node. The fragment is read into parentMol with
	 * calculatePositions true, so its connection points are not turned into R-group attachment
	 * points, then every type 32772 child joins the group. Attachment points come from the
	 * connection point ids, which resolve to the neighbouring atoms, and the group is contracted
	 * last.
	 */
	private SuperatomSgroup readSuperatomSgroup(Molecule parentMol, double originX, double originY,
			CDXObject fragment, CDXObject text) throws MolFormatException {
		SuperatomSgroup group = null;
		if (fragment.Parent().hasProp("ExternalConnectionType")) {
			if (((String)fragment.Parent().getProperty("ExternalConnectionType")).equals("Peptide")) {
				group = new AminoAcidSgroup(parentMol);
			} else {
				group = new SuperatomSgroup(parentMol);
			}
		} else {
			group = new SuperatomSgroup(parentMol);
		}
		String label = (String)text.getProperty("Text");
		String justification = (String)text.getProperty("Justification");
		// Right-justified labels are stored in reverse order, so the subscript is reversed back.
		// For residue groups a one-character label is the one-letter name and a longer one the
		// three-letter name.
		if (justification != null && justification.equals("Right")) {
			if (group instanceof AminoAcidSgroup) {
				if (label.length() == 1) {
					((AminoAcidSgroup)group).setOneLetterName(StringUtil.reverseSubscript(label));
				} else {
					((AminoAcidSgroup)group).setThreeLetterName(StringUtil.reverseSubscript(label));
				}
			} else {
				group.setSubscript(StringUtil.reverseSubscript(label));
			}
		} else {
			if (group instanceof AminoAcidSgroup) {
				if (label.length() == 1) {
					((AminoAcidSgroup)group).setOneLetterName(label);
				} else {
					((AminoAcidSgroup)group).setThreeLetterName(label);
				}
			} else {
				group.setSubscript(label);
			}
		}

		readNodeGroup(fragment, parentMol, originX, originY, true);

		CDXObject fragmentChild = fragment.firstChild();
		SelectionMolecule selection = new SelectionMolecule();
		while (fragmentChild != null) {
			if (fragmentChild.Type() == 32772) {
				MolAtom molAtom = (MolAtom)objectsById.get(fragmentChild.ID());
				selection.add(molAtom);
				parentMol.setSgroupParent(molAtom, group, true);
			}
			fragmentChild = fragmentChild.Next();
		}

		// Superatom groups already in the molecule whose super atom was just pulled into this
		// group become its children. If such a group already has a parent whose graph is larger
		// than this selection, this group goes between them: the child moves under this group and
		// this group under the old parent.
		int count = parentMol.getSgroupCount();
		for (int i = 0; i < count; ++i) {
			Sgroup sgroup = parentMol.getSgroup(i);
			if (sgroup != group && sgroup instanceof SuperatomSgroup) {
				if (selection.contains(((SuperatomSgroup)sgroup).getSuperAtom())) {
					if (sgroup.getParentSgroup() == null) {
						group.addChildSgroup(sgroup);
					} else if (sgroup.getParentSgroup().getSgroupGraph().getAtomCount() > selection.getAtomCount()) {
						Sgroup parent = sgroup.getParentSgroup();
						parent.removeChildSgroup(sgroup);
						group.addChildSgroup(sgroup);
						parent.addChildSgroup(group);
					}
				}
			}
		}

		CDXObject node = fragment.firstChild();
		// Without ConnectionOrder, points are numbered 1, 2, ... in child order. With it, the
		// listed ids are used and empty tokens still use up a number: "5  7" splits into 5, an
		// empty token and 7, giving attachment points 1 and 3.
		if (fragment.getProperty("ConnectionOrder") == null) {
			int i = 0;
			while (node != null) {
				if (node.Type() == 32772) {
					MolAtom atom = (MolAtom)objectsById.get(node.ID());
					if (node.hasProp("NodeType")) {
						String nodeType = (String)node.getProperty("NodeType");
						if (nodeType.equals("ExternalConnectionPoint")) {
							group.addAttachmentPoint(atom, ++i);
							atom.valenceCheck();
						}
					}
				}
				node = node.Next();
			}
		} else {
			String order = (String)fragment.getProperty("ConnectionOrder");
			String[] array = order.split(" ");
			for (int i = 0; i < array.length; ++i) {
				if (!array[i].isEmpty()) {
					MolAtom atom = (MolAtom)objectsById.get(array[i]);
					group.addAttachmentPoint(atom, i+1);
					atom.valenceCheck();
				}
			}
		}
		group.contract(2);

		return group;
	}

	/**
	 * Q gives a hetero atom, A any atom, R followed by a number an R-group atom with that number
	 * and R' R-group 1; other R-prefixed labels give an R-group atom with no number set, and
	 * anything else an alias atom of type 136. The label comes from the first child's Text when a
	 * child exists, otherwise from the GenericNickname property.
	 */
	private MolAtom readGenericNicknameAtom(CDXObject genericNicknameAtom) {
		MolAtom atom;
		String genericNickname = null;
		CDXObject textObject = genericNicknameAtom.firstChild();
		if (textObject == null) {
			genericNickname = (String)genericNicknameAtom.getProperty("GenericNickname");
		} else {
			genericNickname = (String)textObject.getProperty("Text");
		}

		if (genericNickname.equals("Q")) {
			atom = new MolAtom(MolAtom.HETERO);
		} else if (genericNickname.equals("A")) {
			atom = new MolAtom(MolAtom.ANY);
		} else if (genericNickname.substring(0,1).equals("R")) {
			atom = new MolAtom(MolAtom.RGROUP);
			String rGroup = genericNickname.substring(1);
			try {
				atom.setRgroup(Integer.parseInt(rGroup));
			} catch (NumberFormatException e1) {
				if (rGroup.equals("'")) {
					atom.setRgroup(1);
				}
			}
		} else {
			atom = new MolAtom(136);
			atom.setAliasstr(genericNickname);
		}

		return atom;
	}

	/**
	 * Reads a space-separated list of atomic numbers; a leading NOT gives an atom of type 129
	 * instead of a LIST atom, so "NOT 7 8" gives type 129 with [7, 8]. An empty token ends the
	 * list early, numbers outside 1 to 109 and GenericList nodes throw MolFormatException, and
	 * non-numeric tokens throw NumberFormatException.
	 */
	private MolAtom readElementListAtom(CDXObject elementListAtom) throws MolFormatException {
		MolAtom atom;
		String elementList = null;
		if (elementListAtom.hasProp("ElementList")) {
			elementList = (String)elementListAtom.getProperty("ElementList");
		}
		if (elementListAtom.hasProp("GenericList") || elementList == null) {
			throw new MolFormatException("GenericLists are not supported.");
		} else {
			int offset = 0;
			String[] eList = elementList.trim().split(" ");
			if (eList[0].equals("NOT")) {
				atom = new MolAtom(129);
				offset = 1;
			} else {
				atom = new MolAtom(MolAtom.LIST);
			}

			IntVector intList = new IntVector();
			for (int i = 0; i < eList.length; ++i) {
				if (i != 0 || offset == 0) {
					if (eList[i].equals("")) {
						break;
					}
					int atomicNumber = Integer.parseInt(eList[i]);
					if (atomicNumber < 1 || atomicNumber > 109) {
						throw new MolFormatException("unknown element in list");
					}
					intList.add(atomicNumber);
				}
			}
			atom.setList(intList.toArray());
		}
		return atom;
	}

	/**
	 * Carbon, 6, is used when Element is missing. A hydrogen whose first child is a text of D or T
	 * is marked to prefer the isotope symbol.
	 */
	private MolAtom readElementAtom(CDXObject elementAtom) {
		int atomicNumber = 6;
		if (elementAtom.hasProp("Element")) {
			atomicNumber = Integer.parseInt((String)elementAtom.Property("Element"));
		}
		final MolAtom atom = new MolAtom(atomicNumber);
		if (atomicNumber == 1) {
			CDXObject textObject = elementAtom.firstChild();
			if (textObject != null && textObject.Type() == CDX_OBJ_TEXT) {
				String text = (String)textObject.getProperty("Text");
				if (text.equals("D") || text.equals("T")) {
					atom.setSpecIsotopeSymbolPreferred(true);
				}
			}
		}
		return atom;
	}

	/**
	 * Infers a type for an Unspecified node from its children: any fragment child makes it
	 * Fragment; otherwise the first text decides, with R followed by digits giving
	 * NamedAlternativeGroup, R' AnonymousAlternativeGroup, any other text except *
	 * GenericNickname, and * or no text leaving Unspecified. So "R12" is a named group and "Ph" a
	 * generic nickname.
	 */
	private String inferNodeType(CDXObject unspecifiedNode) {
		String nodeType = "Unspecified";
		boolean childFragment = false;
		boolean childText = false;
        CDXObject firstTextChild = null;
        CDXObject unspecifiedChild = unspecifiedNode.firstChild();
		while (unspecifiedChild != null) {
			if (unspecifiedChild.Type() == 32771) {
				childFragment = true;
			} else if (unspecifiedChild.Type() == CDX_OBJ_TEXT) {
				childText = true;
                if(firstTextChild == null) {
                    firstTextChild = unspecifiedChild;
                }
			}
			unspecifiedChild = unspecifiedChild.Next();
		}
		if (childFragment) {
			nodeType = "Fragment";
		} else if (childText) {
            String text = (String)firstTextChild.getProperty("Text");
            if(!text.equals("*")) {
                if(text.startsWith("R") && text.substring(1).matches("[0-9]+")) {
                    nodeType = "NamedAlternativeGroup";
                }else if(text.equals("R'")) {
                    nodeType = "AnonymousAlternativeGroup";
                }else {
                    nodeType = "GenericNickname";
                }
			}
		}
		return nodeType;
	}

	/**
	 * True when any type 32773 child of the node's parent has the node's id as its B or E.
	 */
	private boolean hasConnectedBond(CDXObject agroupNode) {
		CDXObject parent = agroupNode.Parent(); // Fragment
		String groupID = agroupNode.ID();
		CDXObject child = parent.firstChild();
		while (child != null) {
			if (child.Type() == 32773 && (groupID.equals(child.getProperty("B")) || groupID.equals(child.getProperty("E")))) {
				return true;
			}
			child = child.Next();
		}
		return false;
	}

	/**
	 * Applies all per-atom properties in a fixed order. Radical runs before Charge, so the
	 * zero-charge test in readAtomRadical sees the charge the atom had before this call, not the
	 * one in this node. Returns true when the node has xyz coordinates.
	 */
	private boolean readAtomProperties(CDXObject atomObject, MolAtom molAtom, double originX, double originY) throws MolFormatException {
		boolean foundDim3 = false;
		foundDim3 = readAtomCoordinates(atomObject, molAtom, originX, originY, foundDim3);
        readAtomImplicitH(atomObject, molAtom);
        readAtomIsotope(atomObject, molAtom);
        readAtomRadical(atomObject, molAtom);
        readAtomCharge(atomObject, molAtom);
        readAtomAbsoluteStereo(atomObject, molAtom);
        readAtomReactionStereo(atomObject, molAtom);
        readAtomStereoGroup(atomObject, molAtom);
        readAtomQueryRules(atomObject, molAtom);
        readAtomQueryProperties(atomObject, molAtom);
        readAtomColor(atomObject, molAtom);

        return foundDim3;
	}

	/**
	 * Color indexes above 3 put the atom into an atom set, reusing its set number or taking
	 * nextSetSeq, and give that set the table color; lower and non-numeric indexes are ignored.
	 * readAtomLabel uses the same set numbering.
	 */
	private void readAtomColor(CDXObject atomObject, MolAtom molAtom) {
		if (atomObject.hasProp("color")) {
			try {
				int colorIndex = Integer.parseInt((String)atomObject.getProperty("color"));
				if (colorIndex > 3) {
					final int setSeq = molAtom.getSetSeq() == 0 ? nextSetSeq : molAtom.getSetSeq();
					if (molAtom.getSetSeq() == 0) {
						nextSetSeq++;
					}
					molAtom.setSetSeq(setSeq);
					document.setAtomSetRGB(setSeq, colorTable[colorIndex].getRGB());
				}
			} catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * Each query property present is parsed as an integer and stored under its query key: H for
	 * hydrogens, X for connections, R for ring count and r for smallest ring size; valence goes
	 * through setValenceProp instead.
	 */
	private void readAtomQueryProperties(CDXObject atomObject, MolAtom molAtom) {
		if (atomObject.hasProp("CXN_Query_NumberOfHydrogens")) {
			molAtom.setQProp("H", Integer.parseInt((String)atomObject.getProperty("CXN_Query_NumberOfHydrogens")));
		}
		if (atomObject.hasProp("CXN_Query_Valence")) {
			molAtom.setValenceProp(Integer.parseInt((String)atomObject.getProperty("CXN_Query_Valence")));
		}
		if (atomObject.hasProp("CXN_Query_NumberOfConnections")) {
			molAtom.setQProp("X", Integer.parseInt((String)atomObject.getProperty("CXN_Query_NumberOfConnections")));
		}
		if (atomObject.hasProp("CXN_Query_NumberOfRings")) {
			molAtom.setQProp("R", Integer.parseInt((String)atomObject.getProperty("CXN_Query_NumberOfRings")));
		}
		if (atomObject.hasProp("CXN_Query_SmallestRingSize")) {
			molAtom.setQProp("r", Integer.parseInt((String)atomObject.getProperty("CXN_Query_SmallestRingSize")));
		}
	}

	/**
	 * Translates query rules into query properties. The substituent count s is capped at 6, and
	 * when both SubstituentsUpTo and SubstituentsExactly are present the later Exactly value wins;
	 * non-numeric counts are ignored.
	 */
	private void readAtomQueryRules(CDXObject atomObject, MolAtom molAtom) {
        if(atomObject.hasProp("UnsaturatedBonds") && ((String)atomObject.getProperty("UnsaturatedBonds")).equals("MustBePresent")) {
				molAtom.setQProp("u", 1);
		}
        if(atomObject.hasProp("SubstituentsUpTo")) {
			try {
				int number = Integer.parseInt((String)atomObject.getProperty("SubstituentsUpTo"));
				if (number > 6) {
					number = 6;
				}
				molAtom.setQProp("s", number);
			} catch (NumberFormatException e) {
			}
        }
		if (atomObject.hasProp("SubstituentsExactly")) {
			try {
				int number = Integer.parseInt((String)atomObject.getProperty("SubstituentsExactly"));
				if (number > 6) {
					number = 6;
				}
				molAtom.setQProp("s", number);
			} catch (NumberFormatException e) {
			}
		}
		// FreeSites 0 stores -2. Otherwise the number of type 32773 children in the whole parent
		// is subtracted and the result clamped to 0..6, so FreeSites 5 in a parent holding 2 of
		// them gives 3.
		if (atomObject.hasProp("FreeSites")) {
			try {
				final int number = Integer.parseInt((String)atomObject.getProperty("FreeSites"));
				if (number == 0) {
					molAtom.setQProp("s", -2);
				} else {
					CDXObject child = atomObject.Parent().firstChild();
					int connectedBonds = 0;
					while (child != null) {
						if (child.Type() == 32773) {
							++connectedBonds;
						}
						child = child.Next();
					}
					int s = number - connectedBonds;
					if (s > 6) {
						s = 6;
					} else if (s < 0) {
						s = 0;
					}
					molAtom.setQProp("s", s);
				}
			} catch (NumberFormatException e) {
			}
		}
		if (atomObject.hasProp("RingBondCount")) {
			final String value = (String)atomObject.getProperty("RingBondCount");
			// Ring bond counts map to 0, 2, 3, 4, or -2 for AsDrawn; any other value stores -1.
			int rbValue = -1;
			if (value.equals("NoRingBonds")) {
				rbValue = 0;
			} else if (value.equals("SimpleRing")) {
				rbValue = 2;
			} else if (value.equals("Fusion")) {
				rbValue = 3;
			} else if (value.equals("SpiroOrHigher")) {
				rbValue = 4;
			} else if (value.equals("AsDrawn")) {
				rbValue = -2;
			}
			molAtom.setQProp("rb", rbValue);
		}
		// ImplicitHydrogens true, in any case, sets h to 0.
		if (atomObject.hasProp("ImplicitHydrogens") && ((String)atomObject.getProperty("ImplicitHydrogens")).equalsIgnoreCase("true")) {
			molAtom.setQProp("h", 0);
		}
	}

	/**
	 * Absolute gives stereo group type 1, Or 2, And 3 and None 0. Or and And read
	 * EnhancedStereoGroupNum and fall back to group 1 when it is missing or not a number; a
	 * negative number throws MolFormatException.
	 */
	private void readAtomStereoGroup(CDXObject atomObject, MolAtom molAtom) throws MolFormatException {
		if (atomObject.hasProp("EnhancedStereoType")) {
			String type = (String)atomObject.getProperty("EnhancedStereoType");
			if (type.equals("Absolute")) {
				molAtom.setStereoGroupType(1);
			} else if (type.equals("Or")) {
				molAtom.setStereoGroupType(2);
				String sNumber = (String)atomObject.getProperty("EnhancedStereoGroupNum");
				try {
					int groupNo = Integer.parseInt(sNumber);
					if (groupNo < 0) {
						throw new MolFormatException("negative number for stereo group");
					}
					molAtom.setStereoGroupNumber(groupNo);
				} catch (NumberFormatException e) {
					molAtom.setStereoGroupNumber(1);
				}
			} else if (type.equals("And")) {
				molAtom.setStereoGroupType(3);
				String sNumber = (String)atomObject.getProperty("EnhancedStereoGroupNum");
				try {
					int groupNo = Integer.parseInt(sNumber);
					if (groupNo < 0) {
						throw new MolFormatException("negative number for stereo group");
					}
					molAtom.setStereoGroupNumber(groupNo);
				} catch (NumberFormatException e) {
					molAtom.setStereoGroupNumber(1);
				}
			} else if (type.equals("None")) {
				molAtom.setStereoGroupType(0);
			}
		}
	}

	/**
	 * Inversion gives 1, Retention 2 and any other value 0.
	 */
	private void readAtomReactionStereo(CDXObject atomObject, MolAtom molAtom) {
		if (atomObject.hasProp("RxnStereo")) {
			String rType = (String)atomObject.getProperty("RxnStereo");
			if (rType.equals("Inversion")) {
				molAtom.setReactionStereo(1);
			} else if (rType.equals("Retention")) {
				molAtom.setReactionStereo(2);
			} else {
				molAtom.setReactionStereo(0);
			}
		}
	}

	/**
	 * S and R, in either case, set different values inside mask 24, lowercase u sets both; other
	 * values change nothing.
	 */
	private void readAtomAbsoluteStereo(CDXObject atomObject, MolAtom molAtom) {
		if (atomObject.hasProp("AS")) {
			String absoluteStereo = (String)atomObject.getProperty("AS");
			if (absoluteStereo.equalsIgnoreCase("S")) {
				molAtom.setFlags(16, 24);
			} else if (absoluteStereo.equalsIgnoreCase("R")) {
				molAtom.setFlags(8, 24);
			} else if (absoluteStereo.equals("u")) {
				molAtom.setFlags(24, 24);
			}
		}
	}

	private void readAtomCharge(CDXObject atomObject, MolAtom molAtom) {
		if (atomObject.hasProp("Charge")) {
			molAtom.setCharge(Integer.parseInt((String)atomObject.getProperty("Charge")));
		}
	}

	/**
	 * Singlet gives 2, Doublet 1, Triplet 3 and unknown names 0; the value is applied only to
	 * uncharged atoms.
	 */
	private void readAtomRadical(CDXObject atomObject, MolAtom molAtom) {
		if (atomObject.hasProp("Radical")) {
			String radical = (String)atomObject.getProperty("Radical");
			int rad = 0;
			if (radical.equals("Singlet")) {
				rad = 2;
			} else if (radical.equals("Doublet")) {
				rad = 1;
			} else if (radical.equals("Triplet")) {
				rad = 3;
			}
			if (molAtom.getCharge() == 0) {
				molAtom.setRadical(rad);
			}
		}
	}

	/**
	 * Zero, missing or non-numeric isotope values leave the mass number alone.
	 */
	private void readAtomIsotope(CDXObject atomObject, MolAtom molAtom) {
		if (atomObject.hasProp("Isotope")) {
			String sNumber = (String)atomObject.getProperty("Isotope");
			int number = 0;
			try {
				number = Integer.parseInt(sNumber);
			} catch (NumberFormatException e1) {
			}
			if (number != 0) {
				molAtom.setMassno(number);
			}
		}
	}

	private void readAtomImplicitH(CDXObject atomObject, MolAtom molAtom) {
		if (atomObject.hasProp("NumHydrogens")) {
			molAtom.setImplicitHcount(Integer.parseInt((String)atomObject.getProperty("NumHydrogens")));
		}
	}

	/**
	 * p sets 2D coordinates with y negated; xyz, when also present, overrides them, with z only
	 * scaled. Returns true when xyz was read, else the foundDim3 passed in.
	 */
	private boolean readAtomCoordinates(CDXObject atomObject, MolAtom molAtom, double originX, double originY, boolean foundDim3) {
		if (atomObject.hasProp("p")) {
			String[] array = ((String)atomObject.getProperty("p")).split(" ");
			molAtom.setXY(scaleCoordinate(Double.parseDouble(array[0]), originX),
					scaleCoordinate(-Double.parseDouble(array[1]), originY));
		}
		if (atomObject.hasProp("xyz")) {
			foundDim3 = true;
			String[] array = ((String)atomObject.getProperty("xyz")).split(" ");
			molAtom.setXYZ(scaleCoordinate(Double.parseDouble(array[0]), originX),
					scaleCoordinate(-Double.parseDouble(array[1]), originY),
					scaleCoordinate(Double.parseDouble(array[2]), 0.0D));
		}
		return foundDim3;
	}

	/**
	 * Second-walk dispatcher for a page's children, reading into the root of rg, which is created
	 * when missing. Type 32790 objects lead through readGroupBounds back here for their 32769
	 * children with a new origin, so nested contents are placed relative to their container.
	 */
	private void readRgroupRoot(CDXObject page, RgMolecule rg, double originX, double originY)
			throws MolFormatException {
		if (rg.getRoot() == null) {
			rg.setRoot(new Molecule());
		}
		Molecule root = rg.getRoot();
		CDXObject current = page.firstChild();
		while (current != null) {
			switch (current.Type()) {
			case 32770:
				readReactionComponent(current, root, originX, originY, false);
				current = current.Next();
				break;
			case 32771:
				readNodeGroup(current, root, originX, originY, false);
				current = current.Next();
				break;
			case 32775:
				readGraphic(current, root, originX, originY);
				current = current.Next();
				break;
			case 32778:
				readSubgraphs(current, root, originX, originY);
				current = current.Next();
				break;
			case CDX_OBJ_TEXT:
				readTextBox(current, root, originX, originY);
				current = current.Next();
				break;
			case 32790:
				readGroupBounds(current, rg, originX, originY);
				current = current.Next();
				break;
			case 32791:
				readBracket(current, root, originX, originY);
				current = current.Next();
				break;
			case 32809:
				readRLogic(current, rg);
				current = current.Next();
				break;
			case 32797:
				readSolventBox(current, rg, originX, originY);
				current = current.Next();
				break;
			default:
				current = current.Next();
			}
		}
	}

	/**
	 * For each type 32769 child, BoundsInParent gives the scaled top-left corner used as origin
	 * for its contents and is drawn as a rectangle; without it the contents are read at origin (0,
	 * 0).
	 */
	private void readGroupBounds(CDXObject table, RgMolecule rgroot, double originX, double originY)
			throws MolFormatException {
		CDXObject cdxojCurrent = table.firstChild();
		while (cdxojCurrent != null) {
			switch (cdxojCurrent.Type()) {
			case 32769:
				double newOriginX = 0.0D;
				double newOriginY = 0.0D;
				if (cdxojCurrent.hasProp("BoundsInParent")) {
					String[] array = ((String)cdxojCurrent.getProperty("BoundsInParent")).split(" ");
					newOriginX = scaleCoordinate(Double.parseDouble(array[0]), originX);
					newOriginY = scaleCoordinate(-Double.parseDouble(array[1]), originY);
					final MPoint begin = new MPoint(newOriginX, newOriginY);
					final MPoint end = new MPoint(scaleCoordinate(Double.parseDouble(array[2]), originX),
							scaleCoordinate(-Double.parseDouble(array[3]), originY));
					final MRectangle rectangle = new MRectangle(begin, end);
					rgroot.getDocument().addObject(rectangle);
				}
				readRgroupRoot(cdxojCurrent, rgroot, newOriginX, newOriginY);
				break;
			default:
				break;
			}
			cdxojCurrent = cdxojCurrent.Next();
		}
	}

	/**
	 * Records bracket attachments for readMol. Nested brackets are read first, so an inner
	 * attachment is recorded before the one around it; each attachment with BracketedObjectIDs
	 * stores its id count and object in the next slot of the bracket arrays.
	 */
	private void readBracket(CDXObject bracket, Molecule molecule, double originX, double originY)
			throws MolFormatException {
		CDXObject child = bracket.firstChild();
		while (child != null) {
			switch (child.Type()) {
			case 32791:
				readBracket(child, molecule, originX, originY);
				break;
			}
			child = child.Next();
		}
		String bracketedObjectIDs = (String)bracket.getProperty("BracketedObjectIDs");
		if (bracketedObjectIDs != null) {
			String[] array = bracketedObjectIDs.split(" ");
			bracketSizes[bracketCount] = array.length;
			bracketObjects[bracketCount] = bracket;
			++bracketCount;
		}
		CDXObject current = bracket.firstChild();
		CDXObject[] graphics = new CDXObject[2];

		int count = 0;
		while (current != null) {
			if (current.Type() == 32792) {
				String graphID = (String)current.getProperty("GraphicID");
				graphics[count] = graphicsById.get(graphID);
				++count;
				if (count == 2) {
					break;
				}
			}
			current = current.Next();
		}

		// With fewer than two known graphics there is nothing to compare.
		if (graphics[0] == null || graphics[1] == null) {
			return;
		}
		String[] array = ((String)graphics[0].getProperty("BoundingBox")).split(" ");
		DPoint3 begin1 = new DPoint3(scaleCoordinate(Double.parseDouble(array[0]), originX),
				scaleCoordinate(-Double.parseDouble(array[1]), originY), 0.0D);
		DPoint3 end1 = new DPoint3(scaleCoordinate(Double.parseDouble(array[2]), originX),
				scaleCoordinate(-Double.parseDouble(array[3]), originY), 0.0D);

		double distance1sq = (begin1.x - end1.x) * (begin1.x - end1.x) + (begin1.y - end1.y) * (begin1.y - end1.y);
		array = ((String)graphics[1].getProperty("BoundingBox")).split(" ");
		DPoint3 begin2 = new DPoint3(scaleCoordinate(Double.parseDouble(array[0]), originX),
				scaleCoordinate(-Double.parseDouble(array[1]), originY), 0.0D);
		DPoint3 end2 = new DPoint3(scaleCoordinate(Double.parseDouble(array[2]), originX),
				scaleCoordinate(-Double.parseDouble(array[3]), originY), 0.0D);

		double distance2sq = (begin2.x - end2.x) * (begin2.x - end2.x) + (begin2.y - end2.y) * (begin2.y - end2.y);
		if(distance1sq - distance2sq > 0.01) {
		}
	}

	/**
	 * Turns one bracket attachment into an s-group. BracketUsage picks the type, Generic when
	 * missing, and unknown values become a repeating unit of type 11 like Anypolymer. Parentless
	 * s-groups already inside the brackets become children, which is why readMol reads smaller
	 * attachments first. The bracket graphics named by the attachment's 32792 children are paired
	 * into MBrackets and taken out of the plain bracket map.
	 */
	private void readSgroup(CDXObject bracketAttachment, Molecule parentMol, double originX, double originY) {
		Sgroup group;

		String bracketUsage = (String)bracketAttachment.getProperty("BracketUsage");
		if (bracketUsage == null) {
			bracketUsage = "Generic";
		}
		if (bracketUsage.equals("SRU")) {
			group = new RepeatingUnitSgroup(parentMol, 2);
		} else if (bracketUsage.equals("Monomer")) {
			group = new RepeatingUnitSgroup(parentMol, 3);
		} else if (bracketUsage.equals("Mer")) {
			group = new RepeatingUnitSgroup(parentMol, 4);
		} else if (bracketUsage.equals("Copolymer")) {
			group = new RepeatingUnitSgroup(parentMol, 5);
		} else if (bracketUsage.equals("CopolymerAlternating")) {
			group = new RepeatingUnitSgroup(parentMol, 5);
			group.setSubType(1);
		} else if (bracketUsage.equals("CopolymerRandom")) {
			group = new RepeatingUnitSgroup(parentMol, 5);
			group.setSubType(2);
		} else if (bracketUsage.equals("CopolymerBlock")) {
			group = new RepeatingUnitSgroup(parentMol, 5);
			group.setSubType(3);
		} else if (bracketUsage.equals("Crosslink")) {
			group = new RepeatingUnitSgroup(parentMol, 6);
		} else if (bracketUsage.equals("Graft")) {
			group = new RepeatingUnitSgroup(parentMol, 15);
		} else if (bracketUsage.equals("Modification")) {
			group = new RepeatingUnitSgroup(parentMol, 7);
		} else if (bracketUsage.equals("Component")) {
			group = SgroupFactory.createSgroup(parentMol, SgroupType.COMPONENT);
		} else if (bracketUsage.equals("MixtureOrdered")) {
			group = SgroupFactory.createSgroup(parentMol, SgroupType.FORMULATION);
		} else if (bracketUsage.equals("MixtureUnordered")) {
			group = SgroupFactory.createSgroup(parentMol, SgroupType.MIXTURE);
		} else if (bracketUsage.equals("MultipleGroup")) {
			group = new MultipleSgroup(parentMol, false);
		} else if (bracketUsage.equals("Generic")) {
			group = SgroupFactory.createSgroup(parentMol, SgroupType.GENERIC);
		} else if (bracketUsage.equals("Anypolymer")) {
			group = new RepeatingUnitSgroup(parentMol, 11);
		} else {
			group = new RepeatingUnitSgroup(parentMol, 11);
		}

		// Only ids that resolve to atoms are bracketed; other ids are skipped.
		final String[] bracketedObjectIDs = ((String)bracketAttachment.getProperty("BracketedObjectIDs")).split(" ");
		SelectionMolecule objects = new SelectionMolecule();
		for (int i = 0; i < bracketedObjectIDs.length; ++i) {
			Object o = objectsById.get(bracketedObjectIDs[i]);
			if (o instanceof MolAtom) {
				objects.add((MolAtom)o);
			}
		}

		int count = parentMol.getSgroupCount();
		for (int i = 0; i < count; ++i) {
			Sgroup sgroup = parentMol.getSgroup(i);
			if (sgroup == group) {
				continue;
			}
			if (sgroup instanceof SuperatomSgroup && objects.contains(((SuperatomSgroup)sgroup).getSuperAtom())) {
				if (sgroup.getParentSgroup() == null) {
					group.addChildSgroup(sgroup);
				}
			} else if (objects.contains(sgroup.getSgroupGraph())) {
				if (sgroup.getParentSgroup() == null) {
					group.addChildSgroup(sgroup);
				}
			}
		}

		for (int i = 0; i < bracketedObjectIDs.length; ++i) {
			Object o = objectsById.get(bracketedObjectIDs[i]);
			if (o instanceof MolAtom) {
				parentMol.setSgroupParent((MolAtom)o, group, true);
			}
		}


		if (group instanceof RepeatingUnitSgroup) {
			RepeatingUnitSgroup repeatingUnit = (RepeatingUnitSgroup)group;
			// Each bracket child writes its crossing bonds at its own index and that index plus 2:
			// the first bracket fills slots 0 and 2, the second slots 1 and 3, and a bracket's
			// crossings beyond its second are dropped. The correspondence is set only when all
			// four slots hold a bond.
			MolBond[] bondPairs = new MolBond[4];
			int index = 0;
			CDXObject cdxojCurrent = bracketAttachment.firstChild();
			while (cdxojCurrent != null) {
				if (cdxojCurrent.Type() == 32792) {
					int local = index;
					CDXObject crossing = cdxojCurrent.firstChild();
					while (crossing != null) {
						if (crossing.Type() == 32793 && local < 4) {
							bondPairs[local] = (MolBond)objectsById.get(crossing.getProperty("BondID"));
							local += 2;
						}
						crossing = crossing.Next();
					}
					index++;
				}
				cdxojCurrent = cdxojCurrent.Next();
			}
			boolean foundFullBondset = true;
			for (int i = 0; i < bondPairs.length; ++i) {
				if (bondPairs[i] == null) {
					foundFullBondset = false;
					break;
				}
			}
			if (foundFullBondset) {
				repeatingUnit.setBondCorrespondence(bondPairs);
			}

			String polymerFlip = (String)bracketAttachment.getProperty("PolymerFlipType");
			if (polymerFlip != null && polymerFlip.equalsIgnoreCase("Flip")) {
				repeatingUnit.setFlipped(true);
			}
			repeatingUnit.addStarAtoms();
			String sruLabel = (String)bracketAttachment.getProperty("SRULabel");
			if (sruLabel != null) {
				group.setSubscript(sruLabel);
			}
		} else if (group instanceof MultipleSgroup) {
			// Every bracketed id is cast to MolAtom here, and RepeatCount must be present; a count
			// of zero leaves the multiplier unchanged.
			for (int i = 0; i < bracketedObjectIDs.length; ++i) {
				MolAtom atom = (MolAtom)objectsById.get(bracketedObjectIDs[i]);
				((MultipleSgroup)group).setRepeatingUnitAtom(atom, true);
			}
			String repeatCount = (String)bracketAttachment.getProperty("RepeatCount");
			double multiplier = Double.parseDouble(repeatCount);
			if (multiplier != 0) {
				((MultipleSgroup)group).setMultiplier((int)multiplier);
			}
		}

		String componentOrder = (String)bracketAttachment.getProperty("ComponentOrder");
		if (componentOrder != null) {
			// ComponentOrder n becomes the subscript cn, replacing any SRU label set above.
			group.setSubscript("c" + componentOrder);
		}

		String repeatPattern = (String)bracketAttachment.getProperty("PolymerRepeatPattern");
		if (repeatPattern != null) {
			// HeadToHead gives connectivity 1, EitherUnknown 0, and any other value or none 2.
			if (repeatPattern.equals("EitherUnknown")) {
				group.setConnectivity(0);
			} else if (repeatPattern.equals("HeadToHead")) {
				group.setConnectivity(1);
			} else {
				group.setConnectivity(2);
			}
		} else {
			group.setConnectivity(2);
		}

		// Bracket graphic ids are taken two at a time; each full pair becomes one bracket of the
		// group, and a single leftover id is removed from the plain bracket map without being
		// drawn.
		int bracketIndex = 0;
		String[] pairs = new String[2];
		CDXObject cdxojCurrent = bracketAttachment.firstChild();
		while (cdxojCurrent != null) {
			if (cdxojCurrent.Type() == 32792) {
				pairs[bracketIndex] = (String)cdxojCurrent.getProperty("GraphicID");
				brackets.remove(pairs[bracketIndex]);
				if (++bracketIndex == 2) {
					bracketIndex = 0;
					addBracketPair(pairs, parentMol, group, originX, originY);
				}
			}
			cdxojCurrent = cdxojCurrent.Next();
		}
	}

	/**
	 * First-walk reader for one reaction step. A step naming reactants while reactionStepDepth is
	 * still 0 records their fragment ids; a step naming reactants after the depth has risen,
	 * including after a products-only step, sets multipleArrows and is otherwise ignored.
	 * Products, objects above the arrow, atom maps and arrow ids accumulate across the steps that
	 * are not ignored.
	 */
	private void readReactionStep(CDXObject step, Molecule molecule) throws MolFormatException {
		if (reactionArrowIds == null) {
			reactionArrowIds = new Vector<String>();
		}
		boolean hasReactants = false;
		String reactants = (String)step.getProperty("ReactionStepReactants");
		if (reactants != null) {
			if (reactionStepDepth != 0) {
				multipleArrows = true;
				reactionStepDepth++;
				return;
			}
			reactionStepDepth++;
			hasReactants = true;
			String[] array = reactants.trim().split(" ");
			if (reactantIds == null) {
				reactantIds = new IntVector();
			}
			for (int i = 0; i < array.length; i++) {
				if (!array[i].equals("")) {
					reactantIds.add(Integer.parseInt(array[i]));
				}
			}
		}
		String products = (String)step.getProperty("ReactionStepProducts");
		if (products != null) {
			if (!hasReactants) {
				reactionStepDepth++;
			}
			String[] array = products.trim().split(" ");
			if (productIds == null) {
				productIds = new IntVector();
			}
			for (int i = 0; i < array.length; i++) {
				if (!array[i].equals("")) {
					productIds.add(Integer.parseInt(array[i]));
				}
			}
		}
		String aboveArrow = (String)step.getProperty("ReactionStepObjectsAboveArrow");
		if (aboveArrow != null) {
			String[] array = aboveArrow.trim().split(" ");
			if (aboveArrowIds == null) {
				aboveArrowIds = new ArrayList<Integer>();
			}
			for (String id : array) {
				if (!id.equals("")) {
					aboveArrowIds.add(Integer.valueOf(id));
				}
			}
		}
		String atomMap = (String)step.getProperty("ReactionStepAtomMap");
		if (atomMap != null) {
			// A fresh map is started when none exists or when this step carries only an atom map.
			// Ids are read in pairs that share a number, and a pair touching an id already mapped
			// reuses that id's number: "11 21 12 22" maps 11 and 21 to 1 and 12 and 22 to 2, and a
			// later pair "21 31" gives 31 number 1. Numbering restarts at 1 for each step.
			if (atomMapping == null || reactants == null && products == null && aboveArrow == null) {
				atomMapping = new HashMap<String, Integer>();
			}
			String[] array = atomMap.trim().split(" ");
			int mapNumber = 1;
			for (int i = 0; i < array.length; i += 2) {
				String first = array[i];
				String second = array[i + 1];
				if (atomMapping.get(first) != null) {
					atomMapping.put(second, atomMapping.get(first));
				} else if (atomMapping.get(second) != null) {
					atomMapping.put(first, atomMapping.get(second));
				} else {
					atomMapping.put(first, mapNumber);
					atomMapping.put(second, mapNumber);
					mapNumber++;
				}
			}
			// Fragments of the whole page are checked again so that a text-only fragment whose
			// atom is mapped is read chemically after all.
			CDXObject page = step.Parent();
			while (page.Type() != 32769) {
				page = page.Parent();
			}
			markMappedFragments(page);
		}
		String arrows = (String)step.getProperty("ReactionStepArrows");
		if (arrows != null) {
			for (String id : arrows.trim().split(" ")) {
				reactionArrowIds.add(id);
			}
		}
	}

	/**
	 * Reads each type 32782 child in order as a reaction step.
	 */
	private void readReactionSteps(CDXObject steps, Molecule molecule) throws MolFormatException {
		if (reactionArrowIds == null) {
			reactionArrowIds = new Vector<String>();
		}
		CDXObject current = steps.firstChild();
		while (current != null) {
			if (current.Type() == 32782) {
				readReactionStep(current, molecule);
			}
			current = current.Next();
		}
	}

	// Fragments that were marked as not chemical become chemical again when one of their atoms is mapped.
	private void markMappedFragments(CDXObject current) {
		if (current.Type() == 32771 && "False".equals(current.getProperty("CXN_InterpretChemically"))) {
			CDXObject firstChild = current.firstChild();
			if (atomMapping != null && atomMapping.containsKey(firstChild.ID())) {
				current.setProperty("CXN_InterpretChemically", "True");
			}
		}
		if (current.Next() != null) {
			markMappedFragments(current.Next());
		}
		if (current.firstChild() != null) {
			markMappedFragments(current.firstChild());
		}
	}

	/**
	 * Second-walk reader for a fragment: chooses the molecule that receives it, reads all atoms
	 * before bonds and graphics so bonds can find their ends, then finishes R-group attachment
	 * points, explicit hydrogens, link nodes and ligand orders. The target is a new R-group member
	 * when a boundsById box contains the fragment, else a reaction component when step lists place
	 * it, else, for files of the first recognised creation program above version 4.5 with one
	 * arrow and no steps, the side of the arrow where its first node lies.
	 */
	private void readNodeGroup(CDXObject fragment, Molecule molecule, double originX, double originY,
			boolean calculatePositions) throws MolFormatException {
		// A fragment marked as not chemical becomes text boxes. When its first child has a text
		// child, the method stops there; otherwise the fragment is still read as structure below.
		if ("False".equals(fragment.getProperty("CXN_InterpretChemically"))) {
			CDXObject child = fragment.firstChild();
			while (child != null) {
				if (child.Type() == CDX_OBJ_TEXT) {
					readTextBox(child, molecule, originX, originY);
				}
				child = child.Next();
			}
			CDXObject text = fragment.firstChild().firstChild();
			while (text != null && text.Type() != CDX_OBJ_TEXT) {
				text = text.Next();
			}
			if (text != null) {
				readTextBox(text, molecule, originX, originY);
				return;
			}
		}
		// findRgroupNumber needs a raw BoundingBox, computed from node positions when the file
		// gives none.
		if (!fragment.hasProp("BoundingBox")) {
			fragment.setProperty("BoundingBox", computeBoundingBox(fragment));
		}
		Molecule parentMol = molecule;
		boolean isRgroupMember = false;
		int position = -1;
		int rgroupNumber = findRgroupNumber(fragment);
		// A containing R-group box takes priority over any reaction position; a containing label
		// whose first word is not a letter followed by a number still gives R-group 0.
		if (!boundsById.isEmpty() && rgroupNumber >= 0) {
			parentMol = new Molecule();
			isRgroupMember = true;
		} else if (!multipleArrows && (reactantIds != null || productIds != null || aboveArrowIds != null)) {
			if (reactantIds != null && reactantIds.contains(fragment.getID())) {
				position = 0;
			} else if (productIds != null && productIds.contains(fragment.getID())) {
				position = 1;
			} else if (aboveArrowIds != null && aboveArrowIds.contains(fragment.getID())) {
				position = 2;
			}
		} else if (CreationProgram.ChemDraw == creationProgram && creatorVersion > 4.5 && !multipleArrows
				&& reactantIds == null && productIds == null && aboveArrowIds == null) {
			// Decide the reaction side from the position of the first node relative to the arrow.
			boolean canDetermine = true;
			int nodeCount = 0;
			double x = 0.0D;
			double y = 0.0D;
			double z = 0.0D;
			// Only the first node is used: a second node ends the scan, and an anonymous
			// alternative group as first node leaves the side undecided.
			CDXObject child = fragment.firstChild();
			while (child != null) {
				if (child.Type() == 32772) {
					if (++nodeCount > 1) {
						break;
					}
					if (child.hasProp("NodeType") && child.getProperty("NodeType").equals("AnonymousAlternativeGroup")) {
						canDetermine = false;
						break;
					}
					if (child.hasProp("p")) {
						String[] array = ((String)child.getProperty("p")).split(" ");
						x = scaleCoordinate(Double.parseDouble(array[0]), originX);
						y = scaleCoordinate(-Double.parseDouble(array[1]), originY);
					}
					if (child.hasProp("xyz")) {
						String[] array = ((String)child.getProperty("xyz")).split(" ");
						x = scaleCoordinate(Double.parseDouble(array[0]), originX);
						y = scaleCoordinate(-Double.parseDouble(array[1]), originY);
						z = scaleCoordinate(Double.parseDouble(array[2]), 0.0D);
					}
				}
				child = child.Next();
			}
			// With exactly one arrow, RxnMolecule.determineType picks the position from the node's
			// point and arrowEnds.
			if (canDetermine && arrowCount == 1) {
				position = RxnMolecule.determineType(x, y, z, arrowEnds);
			}
		}
		// A positioned fragment gets its own molecule; in a reaction it is added as a component at
		// that position, otherwise it is fused into the given molecule after reading.
		if (position != -1) {
			parentMol = new Molecule();
			if (molecule instanceof RxnMolecule) {
				((RxnMolecule)molecule).addComponent(parentMol, position);
			}
		}
		CDXObject current = fragment.firstChild();
		while (current != null) {
			if (current.Type() == 32772) {
				readAtom(current, parentMol, originX, originY, calculatePositions);
			}
			current = current.Next();
		}
		current = fragment.firstChild();
		while (current != null) {
			if (current.Type() == 32773) {
				readBond(current, parentMol, calculatePositions);
			} else if (current.Type() == 32775) {
				readGraphic(current, parentMol, originX, originY);
			}
			current = current.Next();
		}
		// An R-group member is added to the RgMolecule found as the molecule's parent or
		// forefather; any other owner is an error.
		if (isRgroupMember) {
			RgMolecule rg;
			if (molecule.getParent() instanceof RgMolecule) {
				rg = (RgMolecule)molecule.getParent();
			} else {
				if (!(molecule.getForefather() instanceof RgMolecule)) {
					throw new MolFormatException("importing rgroup to a non RgMolecule");
				}
				rg = (RgMolecule)molecule.getForefather();
			}
			rg.addRgroup(rgroupNumber, parentMol);
		}
		if (position != -1 && !(molecule instanceof RxnMolecule)) {
			molecule.fuse(parentMol, false);
		}
		// Recorded connection points become R-group attachment points. With ConnectionOrder they
		// are numbered by list position, so the second id gets point 2; without it each gets point
		// 1. Missing or non-numeric orders count as 1, and the point node's own properties are
		// applied to the atom returned by addRgroupAttachmentPoint.
		if (!calculatePositions) {
			String connectionOrder = (String)fragment.getProperty("ConnectionOrder");
			if (connectionOrder != null) {
				String[] array = connectionOrder.split(" ");
				for (int i = 0; i < array.length; i++) {
					MolAtom atom = (MolAtom)objectsById.get(array[i]);
					CDXObject connectionPoint = connectionPoints.get(array[i]);
					String order = (String)connectionPoint.getProperty("ConnectionPointOrder");
					int bondOrder = 1;
					try {
						bondOrder = Integer.parseInt(order);
					} catch (NumberFormatException e) {
					}
					readAtomProperties(connectionPoint, atom.addRgroupAttachmentPoint(i + 1, bondOrder), originX, originY);
				}
				connectionPoints.clear();
			}
			if (!connectionPoints.isEmpty()) {
				for (String id : connectionPoints.keySet()) {
					CDXObject connectionPoint = connectionPoints.get(id);
					MolAtom atom = (MolAtom)objectsById.get(id);
					String order = (String)connectionPoint.getProperty("ConnectionPointOrder");
					int bondOrder = 1;
					try {
						bondOrder = Integer.parseInt(order);
					} catch (NumberFormatException e) {
					}
					readAtomProperties(connectionPoint, atom.addRgroupAttachmentPoint(1, bondOrder), originX, originY);
				}
				connectionPoints.clear();
			}
		}
		// Final pass over the nodes, after all bonds exist: HDash and HDot make one hydrogen
		// explicit with a flagged bond, link nodes get repetition bounds that default to 1, named
		// R-groups get their ligand order from BondOrdering, and the implicit hydrogen count is
		// set again.
		current = fragment.firstChild();
		while (current != null) {
			if (current.Type() == 32772) {
				Object o = objectsById.get(current.ID());
				if (o instanceof MolAtom) {
					MolAtom atom = (MolAtom)o;
					if (current.hasProp("HDash") && Boolean.parseBoolean((String)current.getProperty("HDash"))) {
						addFlaggedHydrogen(parentMol, atom, 32);
					}
					if (current.hasProp("HDot") && Boolean.parseBoolean((String)current.getProperty("HDot"))) {
						addFlaggedHydrogen(parentMol, atom, 16);
					}
					if (current.hasProp("LinkCountLow") || current.hasProp("LinkCountHigh")) {
						int minRepetitions = 1;
						int maxRepetitions = 1;
						try {
							minRepetitions = Integer.parseInt((String)current.getProperty("LinkCountLow"));
						} catch (NumberFormatException | NullPointerException e) {
						}
						try {
							maxRepetitions = Integer.parseInt((String)current.getProperty("LinkCountHigh"));
						} catch (NumberFormatException | NullPointerException e) {
						}
						atom.setMinRepetitions(minRepetitions);
						atom.setMaxRepetitions(maxRepetitions);
						atom.setLinkNodeDefaultOuters();
					}
					if (current.hasProp("NodeType")
							&& ((String)current.getProperty("NodeType")).equals("NamedAlternativeGroup")) {
						MolAtom rgroupAtom = (MolAtom)objectsById.get(current.ID());
						String bondOrdering = (String)current.getProperty("BondOrdering");
						if (bondOrdering != null) {
							String[] array = bondOrdering.split(" ");
							for (int i = 0; i < array.length; i++) {
								// BondOrdering lists bond ids; ligand position i+1 gets the atom
								// at the other end of the i-th listed bond.
								rgroupAtom.setLigandOrder(i + 1, ((MolBond)objectsById.get(array[i])).getOtherAtom(rgroupAtom));
							}
						}
					}
					readAtomImplicitH(current, atom);
				}
			}
			current = current.Next();
		}
	}

	/**
	 * Makes the atom's implicit hydrogens explicit and sets the flag, inside mask 48, on the first
	 * bond that leads to a hydrogen, which may be a hydrogen that existed before.
	 */
	private void addFlaggedHydrogen(Molecule molecule, MolAtom atom, int flag) {
		Hydrogenize.convertImplicitHToExplicit(molecule, new MolAtom[]{atom}, 0);
		int bondCount = atom.getBondCount();
		for (int i = 0; i < bondCount; i++) {
			MolBond bond = atom.getBond(i);
			if (bond.getOtherAtom(atom).getAtno() == 1) {
				bond.setFlags(flag, 48);
				break;
			}
		}
	}

	// Returns the number of the R-group whose bounds contain the fragment, or -1.
	private int findRgroupNumber(CDXObject fragment) {
		for (String key : boundsById.keySet()) {
			String[] array = ((String)boundsById.get(key)).split(" ");
			String label = array[0];
			// The bounds are the last four fields, since the text may hold spaces.
			int b = array.length - 4;
			double left = Double.parseDouble(array[b]);
			double top = -Double.parseDouble(array[b + 1]);
			double right = Double.parseDouble(array[b + 2]);
			double bottom = -Double.parseDouble(array[b + 3]);
			String[] bounds = ((String)fragment.getProperty("BoundingBox")).split(" ");
			double fragmentLeft = Double.parseDouble(bounds[0]);
			double fragmentTop = -Double.parseDouble(bounds[1]);
			double fragmentRight = Double.parseDouble(bounds[2]);
			double fragmentBottom = -Double.parseDouble(bounds[3]);
			String number = label.substring(1);
			// Containment in raw units with y negated on both sides: it holds when the label box
			// encloses the fragment's box on all four sides, edges included. When several boxes
			// contain the fragment, HashMap iteration order decides which one answers.
			if (left <= fragmentLeft && top >= fragmentTop && bottom <= fragmentBottom && right >= fragmentRight) {
				try {
					return Integer.parseInt(number);
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return -1;
	}

	/**
	 * Adds one text object as an auto-sized text box to the shared document. A missing label, or a
	 * lone + when there is a single reaction, is skipped. Corners are set before rotation because
	 * the rotation turns the box about its computed centre.
	 */
	private void readTextBox(CDXObject text, Molecule molecule, double originX, double originY) {
		String label = (String)text.getProperty("Text");
		if (label == null || label.equals("+") && !multipleArrows) {
			return;
		}
		final MTextBox box = new MTextBox();
		// Labels that end lines with bare carriage returns get newlines instead; carriage return
		// plus newline pairs are kept.
		if (label.contains("\r") && !label.contains("\r\n")) {
			label = label.replaceAll("\r", "\n");
		}
		readTextCorners(text, originX, originY, box);
		readRotation(text, box);
		box.setAutoSize(true);

		StringBuffer sMarkUp = buildStyledText(text, label);
		readJustification(text, box);
		box.setAttribute("text", sMarkUp.toString());
		document.addObject(box);
	}

	/**
	 * Left and right, in any case, are kept as given; any other value becomes center, and a
	 * missing value sets nothing.
	 */
	private void readJustification(CDXObject text, MTextBox box) {
		String justification = (String)text.getProperty("Justification");
		if (justification != null) {
			if (!"left".equalsIgnoreCase(justification) && !"right".equalsIgnoreCase(justification)) {
				justification = "center";
			}
			box.setAttribute("halign", justification);
		}
	}

	/**
	 * Builds markup of the form "{escapes}text" for each style run child. Face bit 0x20 alone
	 * turns subscript on and 0x40 alone superscript, each written only when the state changes;
	 * bits 1 and 2 give bold and italic, with nobold and noitalic when they end. Font, size and,
	 * when a color table exists, color are written for every run.
	 */
	private StringBuffer buildStyledText(CDXObject text, final String label) {
		final CDXObject styledText = text.firstChild();
		StringBuffer sMarkUp = new StringBuffer();
		int offset = 0;
		int index = 0;
		boolean nowBold = false;
		boolean nowItalic = false;
		boolean nowSubbed = false;
		boolean nowSuperScripted = false;
		CDXObject cdxojCurrent = styledText;
		while (cdxojCurrent != null) {
			// Only style runs produce markup.
			if (cdxojCurrent.Type() != CDX_OBJ_STYLE_RUN) {
				cdxojCurrent = cdxojCurrent.Next();
				continue;
			}
			try {
				StringBuffer escapes = new StringBuffer("{");
				String sValue = (String)cdxojCurrent.getProperty("face");
				if (sValue == null || sValue.equals("")) {
					sValue = "0";
				}
				int face = Integer.parseInt(sValue);
				if ((face & 0x20) != 0 && (face & 0x40) == 0) { // subscript
					if (!nowSubbed) {
						escapes.append("subL=-1,");
						escapes.append("scale=0.7,");
						escapes.append("dy=-0.4,");
						nowSubbed = true;
					}
				} else {
					if (nowSubbed) {
						escapes.append("subL=0,");
						escapes.append("scale=1,");
						nowSubbed = false;
					}
				}

				if ((face & 0x40) != 0 && (face & 0x20) == 0) {
					if (!nowSuperScripted) {
						escapes.append("subL=1,");
						escapes.append("scale=0.7,");
						escapes.append("dy=0.6,");
						nowSuperScripted = true;
					}
				} else {
					if (nowSuperScripted) {
						escapes.append("subL=0,");
						escapes.append("scale=1,");
						nowSuperScripted = false;
					}
				}

				if ((face & 1) != 0) {
					escapes.append("bold,");
					nowBold = true;
				} else if (nowBold) {
					escapes.append("nobold,");
					nowBold = false;
				}
				if ((face & 2) != 0) {
					escapes.append("italic,");
					nowItalic = true;
				} else if (nowItalic) {
					escapes.append("noitalic,");
					nowItalic = false;
				}

				String lookUp = (String)cdxojCurrent.getProperty("font");
				CDXObject font = fontsById.get(lookUp);
				String fontName = "SansSerif";
				if (font != null) {
					fontName = (String)font.getProperty("name");
				}
				escapes.append("font=" + fontName + ",");

				sValue = (String)cdxojCurrent.getProperty("size");
				// Sizes are scaled by 0.8, and by a further 1/20 for FromCDX input: size 10 gives
				// 8.0, and a FromCDX size of 200 gives 8.0 too.
				double dValue = Double.parseDouble(sValue) * 0.8;
				if (fromCdx) {
					dValue = dValue / 20.0;
				}
				escapes.append("size=" + dValue + ",");

				if (colorTable != null) {
					sValue = (String)cdxojCurrent.getProperty("color");
					if (sValue == null || sValue.equals("")) {
						sValue = "0";
					}
					int iValue = Integer.parseInt(sValue);
					Color color = colorTable[iValue];
					// getRGB includes alpha, so the first two hex digits are dropped: opaque red
					// gives ffff0000 and is written as ff0000.
					String code = Integer.toHexString(color.getRGB());
					code = code.substring(2, code.length());
					escapes.append("fg=#" + code);
				}

				escapes.append("}");

				String formatted;
				// FromCDX runs carry only start positions: a run spans from the previous end to
				// the next sibling's charstart, less the CJK ideographs counted before it, and the
				// last run takes the rest of the label. Other input supplies each run's own Text.
				if (fromCdx) {
					int counting;
					if (cdxojCurrent.Next() != null) {
						String next = (String)cdxojCurrent.Next().getProperty("charstart");
						counting = Integer.parseInt(next);
						counting -= countCjkChars(label, counting);
					} else {
						counting = label.length();
					}
					formatted = label.substring(offset, counting);
					offset = counting;
				} else {
					formatted = (String)cdxojCurrent.getProperty("Text");
				}

				sMarkUp.append(escapes.toString() + formatted);
			} catch (NumberFormatException e) {
				// A malformed number drops that run from the markup; the remaining runs are still
				// built.
				e.printStackTrace();
			}
			cdxojCurrent = cdxojCurrent.Next();
		}
		return sMarkUp;
	}

	/**
	 * RotationAngle is divided by 65536 and negated, like y coordinates: 5898240 gives -90 degrees
	 * about the z axis through the box centre.
	 */
	private void readRotation(CDXObject textObject, MTextBox box) {
		if (!textObject.hasProp("RotationAngle")) {
			return;
		}
		String rotation = (String)textObject.getProperty("RotationAngle");
		final double angle = -Double.parseDouble(rotation) / 65536.0;
		CTransform3D rotate = new CTransform3D();
		rotate.setRotation(0.0D, 0.0D, 1.0D, Math.toRadians(angle));
		final DPoint3 center = new DPoint3();
		box.calcCenter(center, null);
		rotate.setRotationCenter(center);
		box.transform(rotate, 0, null);
	}

	/**
	 * Sets the box corners from a scaled BoundingBox; without one the box keeps its default
	 * corners.
	 */
	private void readTextCorners(CDXObject textObject, double originX, double originY, MTextBox box) {
		if (textObject.hasProp("BoundingBox")) {
			String bounds = (String)textObject.getProperty("BoundingBox");
			String[] array = bounds.split(" ");
			final double left = scaleCoordinate(Double.parseDouble(array[0]), originX);
			final double top = scaleCoordinate(-Double.parseDouble(array[1]), originY);
			final double right = scaleCoordinate(Double.parseDouble(array[2]), originX);
			final double bottom = scaleCoordinate(-Double.parseDouble(array[3]), originY);
			box.setCorners(new MPoint(left, top), new MPoint(right, bottom));
		}
	}

	/**
	 * Counts CJK unified ideographs among the first limit characters, lowering limit by one for
	 * each one found. For a label starting with two such ideographs and then A, limit 4 stops
	 * after index 1 with limit 2 and returns 2, so a charstart of 4 becomes 2.
	 */
	private int countCjkChars(String text, int limit) {
		int counter = 0;
		for (int i = 0; i < limit && i < text.length(); i++) {
			if (Character.UnicodeBlock.of(text.charAt(i)) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
				counter++;
				limit--;
			}
		}
		return counter;
	}

	@SuppressWarnings("unused")
	private void dumpTree(CDXObject current) {
		System.err.println(current.toString());
		CDXObject child = current.firstChild();
		while (child != null) {
			dumpTree(child);
			child = child.Next();
		}
	}

	/**
	 * Entry point: reads a whole CDX root object into molecule and returns whether the document
	 * ended up holding any objects; a null root returns false. Only hasIssues and hasColoredBonds
	 * are reset, so other state such as objectsById, arrowCount and bracketCount carries over if
	 * the same instance reads again.
	 */
	public boolean readMol(CDXObject cdxojCurrent, Molecule molecule) throws MolFormatException {
		if(cdxojCurrent == null) {
			return false;
		}
		this.hasIssues = false;
		this.hasColoredBonds = false;
		document = molecule.getDocument();
		if (document == null) {
			document = new MDocument(molecule);
		}
		// The version is the text between the program name and the first dot, so a name with no
		// dot, or a different program name, gives a substring or parse error; either is ignored
		// and leaves the version at 0.0.
		if (cdxojCurrent.hasProp("CreationProgram")) {
			String creatorProgram = (String)cdxojCurrent.getProperty("CreationProgram");
			int endIndex = creatorProgram.indexOf(".");
			int startIndex = 0;
			if (creatorProgram.startsWith("ChemDraw")) {
				startIndex = "ChemDraw".length();
				creationProgram = CreationProgram.ChemDraw;
			} else if (creatorProgram.startsWith("CS CDX driver")) {
				startIndex = "CS CDX driver".length();
				creationProgram = CreationProgram.CS_CDX_driver;
			}
			try {
				creatorVersion = Double.parseDouble(creatorProgram.substring(startIndex, endIndex));
			} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			}
		}
		RgMolecule rgroup;
		// The result is always an RgMolecule; a plain molecule becomes its root.
		if (molecule instanceof RgMolecule) {
			rgroup = (RgMolecule)molecule;
		} else {
			rgroup = new RgMolecule();
			rgroup.setRoot(molecule);
		}
		Molecule target = rgroup;
		// When the wrapper has no document, a new one is made for it and replaces the document set
		// above.
		if (target.getDocument() == null) {
			document = new MDocument(target);
		}

		if (cdxojCurrent.hasProp("FromCDX")) {
			fromCdx = true;
		}

		double bondLength = 0x1E0000; // default bond length in CDX units
		if (cdxojCurrent.hasProp("BondLength")) {
            bondLength = Double.parseDouble((String)cdxojCurrent.Prop("BondLength"));
		}
		final double marvinBondLength = 1.54D;
		// MarvinSketch and CDX have different coordinate system so the coordinate values need
		// to be scaled to MarvinSketch coordinates.
		bondLengthScale = marvinBondLength / bondLength;

		String name = (String)cdxojCurrent.getProperty("Name");
		if (name != null) {
			 target.setName(name);
		}
		String comment = (String)cdxojCurrent.getProperty("Comment");
		if (comment != null) {
			target.setComment(comment);
		}
        String lineWidthString = (String)cdxojCurrent.getProperty("LineWidth");
		if (lineWidthString != null) {
			lineWidth = Double.parseDouble(lineWidthString);
		}

		CDXObject fontTable = null;
		// FromCDX input carries the font and color tables as properties; other input has them as
		// children.
		if (fromCdx) {
			fontTable = (CDXObject)cdxojCurrent.getProperty("fonttable");
		} else {
			fontTable = cdxojCurrent.firstChild();
			while (fontTable != null && fontTable.Type() != CDX_OBJ_FONT_TABLE) {
				fontTable = fontTable.Next();
			}
		}
		if (fontTable != null) {
			CDXObject cdxojFont;
			cdxojFont = fontTable.firstChild();
			while (cdxojFont != null) {
				fontsById.put(cdxojFont.ID(), cdxojFont);
				cdxojFont = cdxojFont.Next();
			}
		}

		if (fromCdx) {
			colorTable = (Color[])cdxojCurrent.getProperty("colors");
		} else  {
			CDXObject colorTableObject;
			colorTableObject = cdxojCurrent.firstChild();
			// For other input, a child of type 768 must exist to supply the colors.
			while (colorTableObject != null && colorTableObject.Type() != 768) {
				colorTableObject = colorTableObject.Next();
			}
			CDXObject colors = colorTableObject.firstChild();
			int colorCount = 0;
			while (colors != null) {
				colorCount++;
				colors = colors.Next();
			}
			colors = colorTableObject.firstChild();
			// Two slots more than the number of color children are allocated, since the colors are
			// stored from index 2; because only type 769 children are stored, trailing slots may
			// stay null.
			this.colorTable = new Color[colorCount + 2];
			// Three color children give an array of 5, with the file's colors at 2, 3 and 4.
			this.colorTable[0] = Color.black;
			this.colorTable[1] = Color.white;
			int colorIndex = 2;
			while (colors != null) {
				if (colors.Type() == 769) {
					this.colorTable[colorIndex] = new Color(
									Float.parseFloat((String)colors.getProperty("r")),
									Float.parseFloat((String)colors.getProperty("g")),
									Float.parseFloat((String)colors.getProperty("b")));
					colorIndex++;
				}
				colors = colors.Next();
			}
		}
		// First walk: collects arrows, steps, bounds and which fragments are text, without
		// building atoms.
		readPageChildren(cdxojCurrent, target, 0.0D, 0.0D);
		// Fragments read as text are dropped from the reactant and product lists; when both lists
		// exist and end up empty, the file is not read as a reaction.
		removeNonChemicalIds(reactantIds);
		removeNonChemicalIds(productIds);
		if (productIds != null && productIds.size() == 0) {
			if (reactantIds != null && reactantIds.size() == 0) {
				multipleArrows = true;
			}
		}
		// The root becomes a new RxnMolecule, replacing the molecule passed in, when there are not
		// several arrows and either exactly one step was counted, or none was but there is exactly
		// one arrow and at least one chemical fragment.
		if (target instanceof RgMolecule) {
			RgMolecule rg = (RgMolecule)target;
			Molecule moleculeRoot = rg.getRoot();
			if (!multipleArrows &&
					(reactionStepDepth == 1 || reactionStepDepth == 0 && arrowCount == 1 && componentCount != 0) &&
					!(moleculeRoot instanceof RxnMolecule)) {
				rg.setRoot(new RxnMolecule());
			}
		}
		// Second walk: each page is read into the root of the RgMolecule.
		CDXObject nextObj = cdxojCurrent.firstChild();
		while (nextObj != null) {
			switch (nextObj.Type()) {
			case 32769:
				readRgroupRoot(nextObj, rgroup, 0.0D, 0.0D);
				nextObj = nextObj.Next();
				break;
			default:
				nextObj = nextObj.Next();
			}
		}

		if (hasColoredBonds) {
			applyBondColors(document);
		}
		// Atom maps are applied only for a single reaction, and each mapped id must resolve to an
		// atom.
		if (!multipleArrows && atomMapping != null) {
			for (Map.Entry<String, Integer> entry : atomMapping.entrySet()) {
				((MolAtom)objectsById.get(entry.getKey())).setAtomMap(entry.getValue());
			}
		}
		if (rgroup.getRoot() instanceof RxnMolecule) {
			RxnMolecule reaction = (RxnMolecule)rgroup.getRoot();
			reaction.getReactionArrow(true);
		}

		// Bubble sort the bracket attachments by the number of their bracketed objects;
		// attachments of the same size keep their order.
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = 1; i < bracketCount; ++i) {
				if (bracketSizes[i - 1] > bracketSizes[i]) {
					int temp = bracketSizes[i];
					bracketSizes[i] = bracketSizes[i - 1];
					bracketSizes[i - 1] = temp;
					CDXObject cdxoTemp = bracketObjects[i];
					bracketObjects[i] = bracketObjects[i - 1];
					bracketObjects[i - 1] = cdxoTemp;
					changed = true;
				}
			}
		}
		// Read after sorting, so each s-group can adopt the smaller s-groups already made inside
		// it.
		for (int i = 0; i < bracketCount; ++i) {
			readSgroup(bracketObjects[i], target, 0.0D, 0.0D);
		}
		// Brackets not used by any s-group are drawn as plain brackets; a type without Pair gets
		// orientation 4.
		for (String bracketId: brackets.keySet()) {
			CDXObject graphicsObject = graphicsById.get(bracketId);
			MBracket bracket = brackets.get(bracketId);
			String type = (String)graphicsObject.getProperty("BracketType");
			if(type!=null && !type.contains("Pair")) {
				bracket.setBracketOrientation(4);
			}
			document.addObject(bracket);
		}
		// Terminus and residue groups are resolved only when the leaving group feature is switched
		// on.
		if (FeatureSwitcher.isLeavingGroupAllowed) {
			resolveSuperatoms(target);
		}
		if (hasRgroups && target instanceof RgMolecule) {
			GeomUtil.arrangeRgoups((RgMolecule)target);
		}

		return !target.getDocument().isEmpty();
	}

	/**
	 * Each terminus group is expanded, and the first bond of its first atom must lead to an
	 * SgroupAtom; the terminus group is ungrouped and SuperatomSgroupUtil.replaceAtom is applied
	 * with that neighbour's group and the atom. Residue groups then get leaving groups from their
	 * dictionaries, pairing peptideGroups and dictionaryNames by index.
	 */
	private void resolveSuperatoms(Molecule molecule) {
		for (SuperatomSgroup group : terminusGroups) {
			MolAtom atom = group.getAtom(0);
			group.expand(0);
			SgroupAtom sup = (SgroupAtom)atom.getBond(0).getOtherAtom(atom);
			SuperatomSgroup neighbourGroup = sup.getSgroup();
			group.getParentMolecule().ungroupSgroup(group);
			SuperatomSgroupUtil.replaceAtom(neighbourGroup, atom);
		}
		for (int i = 0; i < peptideGroups.size(); i++) {
			applyResidueDictionary(peptideGroups.get(i), dictionaryNames.get(i));
		}
	}

	/**
	 * For DNA and RNA, attachment points 1 and 2 get leaving groups of atomic number 8 and 1
	 * unless they already have one. For amino acids, His first gets two fixed leaving groups; the
	 * group is then matched against its dictionary entry, and each group atom outside the match is
	 * removed and made a leaving group on a new attachment point numbered from 3. Names not in the
	 * dictionary get nothing more.
	 */
	private void applyResidueDictionary(SuperatomSgroup group, ResidueRecognizer.DictionaryName dictionaryName) {
		if (dictionaryName == ResidueRecognizer.DictionaryName.RNA || dictionaryName == ResidueRecognizer.DictionaryName.DNA) {
			if (!group.getAttachmentPoint(1).hasLeavingGroup()) {
				group.setLeavingGroup(1, 8, "'5");
			}
			if (!group.getAttachmentPoint(2).hasLeavingGroup()) {
				group.setLeavingGroup(2, 1, "'3");
			}
		} else {
			String name = group.getSubscript();
			if ("His".equals(name)) {
				SuperatomSgroupUtil.setLeavingGroup(group, 1, 1, null, BondType.SINGLE);
				SuperatomSgroupUtil.setLeavingGroup(group, 2, 8, null, BondType.SINGLE);
			}
			DefaultDictionary dict = getResidueDictionary(dictionaryName, name);
			SuperatomSgroup dictGroup = dict.get(name); // try to find the exact name in the dictionary
			if (dictGroup != null) {
				Molecule structure = new Molecule();
				structure.fuse((MoleculeGraph)group.getSgroupGraph().clone());
				Molecule dictStructure = new Molecule();
				dictStructure.fuse((MoleculeGraph)dictGroup.getSgroupGraph().clone());

				SssSearchOptions options = new SssSearchOptions.Builder().chargeMatching(true)
						.queryPropertyMatching(true)
						.implicitHMatchingEnabled(false)
						.exactQueryAtomMatching(true)
						.exactQueryBondMatching(true)
						.build();
				SubstructureSearch search = new SubstructureSearch(options);
				search.setTarget(structure);
				search.setQuery(dictStructure);
				if (search.hasNextHit()) {
					int[] match = search.nextHit();
					int[] sortedMatch = Arrays.copyOf(match, match.length);
					Arrays.sort(sortedMatch);

					// Atoms outside the hit are the gaps in the sorted hit indexes plus every
					// index past its end: a six-atom group matched at 0, 1, 3 and 4 gives the gap
					// 2 and the tail site 5, so vacantSites is [2, 5].
					int[] vacantSites = new int[group.getAtomCount() - dictGroup.getAtomCount()];
					int sitePointer = 0;
					int offset = 0;
					for (int i = 0; i < sortedMatch.length; i++) {
						if (sortedMatch[i] != i + offset) {
							int diff = sortedMatch[i] - i;
							for (int j = i + offset; j < sortedMatch[i]; j++) {
								vacantSites[sitePointer++] = j;
							}
							offset += diff - offset;
						}
					}
					for (int i = sitePointer; i < vacantSites.length; i++) {
						vacantSites[i] = sortedMatch.length + i;
					}
					// The sites are ascending, and each removal moves the later atoms down by one.
					for (int i = 0; i < vacantSites.length; i++) {
						// With sites [2, 5], atom 2 is removed first and the atom once at 5 then
						// sits at index 4. Each removed atom's first bond names its neighbour,
						// which gets the new attachment point and a leaving group of the removed
						// atom's element and bond type.
						MolAtom atom = group.getAtom(vacantSites[i] - i);
						MolBond bond = atom.getBond(0);
						MolAtom otherAtom = bond.getOtherAtom(atom);
						group.removeAtom(atom);
						group.setLeavingGroup(group.addAttachmentPoint(otherAtom, i + 3), atom.getAtno(), null,
								BondType.createBondType(bond.getType()));
					}
				}
				ResidueRecognizer.addMissingAttachments(group);
				LeavingAtomUtil.setLeavingAtomCoordinates(group);
			}
		}
	}

	/**
	 * DNA and RNA use their own dictionaries; for amino acids the boolean passed is whether the
	 * name has three characters.
	 */
	private DefaultDictionary getResidueDictionary(ResidueRecognizer.DictionaryName dictName, String name) {
		switch (dictName) {
			case DNA: return Dictionaries.getFastaDNADictionary();
			case RNA: return Dictionaries.getFastaRNADictionary();
			default: return Dictionaries.getAminoAcidDictionary(name.length() == 3);
		}
	}

	/**
	 * Gives bond set i the color colorTable[i] for every non-null entry from index 2, matching the
	 * set numbers readBondColor took from color indexes.
	 */
	private void applyBondColors(MDocument document) {
		if (colorTable != null) {
			for (int i = 2; i < colorTable.length; i++) {
				if (colorTable[i] != null) {
					document.setBondSetRGB(i, colorTable[i].getRGB());
				}
			}
		}
	}

	/**
	 * Drops ids whose object, registered in objectsById by the first walk, is marked
	 * CXN_InterpretChemically False. Removal happens after the scan so the scan's indexes stay
	 * valid.
	 */
	private void removeNonChemicalIds(IntVector idList) {
		if (idList != null) {
			IntVector toRemove = new IntVector();
			for (int i = 0; i < idList.size(); i++) {
				int id = idList.get(i);
				CDXObject object = (CDXObject)objectsById.get(Integer.toString(id));
				if("False".equals(object.getProperty("CXN_InterpretChemically"))) {
					toRemove.add(id);
				}
			}
			for (int i = 0; i < toRemove.size(); i++) {
				idList.removeElement(toRemove.get(i));
			}
		}
	}

	/**
	 * First-walk entry: reads each type 32769 child with readPage and skips the rest.
	 */
	private void readPageChildren(CDXObject cdxojCurrent, Molecule molecule, double originX, double originY)
			throws MolFormatException {
		CDXObject current = cdxojCurrent.firstChild();
		while (current != null) {
			switch (current.Type()) {
			case 32769:
				readPage(current, molecule, originX, originY);
				current = current.Next();
				break;

			default:
				current = current.Next();
			}
		}
	}

	/**
	 * First-walk reader of one page: routes groups, fragments, graphics, step lists, single steps
	 * and text records to the collecting readers.
	 */
	private void readPage(CDXObject cdxojCurrent, Molecule molecule, double originX, double originY)
			throws MolFormatException {
		CDXObject current = cdxojCurrent.firstChild();
		while (current != null) {
			switch (current.Type()) {
			case 32770:
				readFragmentChildren(current, molecule, originX, originY);
				break;
			case 32771:
				readFragment(current, molecule, originX, originY);
				break;
			case 32775:
				countArrow(current, molecule, originX, originY);
				break;
			case 32781:
				readReactionSteps(current, molecule);
				break;
			case 32782:
				readReactionStep(current, molecule);
				break;
			case 32778:
				readTextRecord(current, molecule, originX, originY);
				break;
			}
			current = current.Next();
		}
	}

	/**
	 * Second-walk reader of a type 32778 object: its nested groups and fragments are read, its own
	 * text is not.
	 */
	private void readSubgraphs(CDXObject cdxojCurrent, Molecule molecule, double originX, double originY)
			throws MolFormatException {
		CDXObject current = cdxojCurrent.firstChild();
		while (current != null) {
			switch (current.Type()) {
			case 32770:
				readReactionComponent(current, molecule, originX, originY, false);
				break;
			case 32771:
				readNodeGroup(current, molecule, originX, originY, false);
				break;
			}
			current = current.Next();
		}
	}

	/**
	 * Second-walk reader of a group: when reaction step lists place the group, its contents go
	 * into a new component at that position, which requires molecule to be an RxnMolecule;
	 * otherwise they go into molecule itself. Nested groups inherit the chosen molecule.
	 */
	private void readReactionComponent(CDXObject cdxojCurrent, Molecule molecule, double originX, double originY,
			boolean calculatePositions) throws MolFormatException {
		Molecule parentMol = molecule;
		int position = -1;
		if (!multipleArrows && (reactantIds != null || productIds != null || aboveArrowIds != null)) {
			if (reactantIds != null && reactantIds.contains(cdxojCurrent.getID())) {
				position = 0;
				molecule = new Molecule();
			} else if (productIds != null && productIds.contains(cdxojCurrent.getID())) {
				position = 1;
				molecule = new Molecule();
			} else if (aboveArrowIds != null && aboveArrowIds.contains(cdxojCurrent.getID())) {
				position = 2;
				molecule = new Molecule();
			}

			if (position != -1) {
				if (parentMol instanceof RxnMolecule) {
					((RxnMolecule)parentMol).addComponent(molecule, position);
				} else {
					throw new MolFormatException("reading reaction into non reaction molecule.");
				}
			}
		}
		CDXObject current = cdxojCurrent.firstChild();
		while (current != null) {
			switch (current.Type()) {
			case 32770:
				readReactionComponent(current, molecule, originX, originY, calculatePositions);
				current = current.Next();
				break;
			case 32771:
				readNodeGroup(current, molecule, originX, originY, calculatePositions);
				current = current.Next();
				break;
			case CDX_OBJ_TEXT:
				readTextBox(current, molecule, originX, originY);
				current = current.Next();
				break;
			case 32775:
				readGraphic(current, molecule, originX, originY);
				current = current.Next();
				break;
			default:
				current = current.Next();
			}
		}
	}

	public Molecule createMol() {
		return new RgMolecule();
	}

	/**
	 * Reads into the document's main molecule graph, which must be a Molecule, and returns the
	 * same document.
	 */
	public MDocument readDocument(CDXObject cdxojCurrent, MDocument mdoc) throws MolFormatException {
		final Molecule molecule = (Molecule)mdoc.getMainMoleculeGraph();
		readMol(cdxojCurrent, molecule);
		return mdoc;
	}

	/**
	 * Builds one MBracket from two bracket graphics, typed by the first one, and adds it to the
	 * s-group.
	 */
	private void addBracketPair(String[] pairs, Molecule container, Sgroup group, double originX, double originY) {
		CDXObject bracket1 = graphicsById.get(pairs[0]);
		CDXObject bracket2 = graphicsById.get(pairs[1]);
		MPoint[] points = bracketPoints(bracket1, bracket2, originX, originY);
		MBracket mbracket = new MBracket();
		mbracket.setPoints(points);
		mbracket.setType(bracketType((String)bracket1.getProperty("BracketType")));
		group.addBracket(mbracket);
	}

	/**
	 * Orders the four box points by which bracket begins further left: with the first bracket on
	 * the left, the result is its end, the second's begin and end, then the first's begin.
	 */
	private MPoint[] bracketPoints(CDXObject b1, CDXObject b2, double originX, double originY) {
		String[] array = ((String)b1.getProperty("BoundingBox")).split(" ");
		MPoint beginPoint1 = new MPoint(scaleCoordinate(Double.parseDouble(array[0]), originX),
				scaleCoordinate(-Double.parseDouble(array[1]), originY), 0.0D);
		MPoint endPoint1 = new MPoint(scaleCoordinate(Double.parseDouble(array[2]), originX),
				scaleCoordinate(-Double.parseDouble(array[3]), originY), 0.0D);

		array = ((String)b2.getProperty("BoundingBox")).split(" ");
		MPoint beginPoint2 = new MPoint(scaleCoordinate(Double.parseDouble(array[0]), originX),
				scaleCoordinate(-Double.parseDouble(array[1]), originY), 0.0D);
		MPoint endPoint2 = new MPoint(scaleCoordinate(Double.parseDouble(array[2]), originX),
				scaleCoordinate(-Double.parseDouble(array[3]), originY), 0.0D);
		MPoint[] points = null;
		if (beginPoint1.getLocation().x < beginPoint2.getLocation().x) {
			points = new MPoint[] {endPoint1, beginPoint2, endPoint2, beginPoint1};
		} else {
			points = new MPoint[] {endPoint2, beginPoint1, endPoint1, beginPoint2};
		}
		return points;
	}

	/**
	 * True only when every point lies within some ring; an empty array gives true.
	 */
	private boolean arePointsOnRing(MPoint[] pointsToCheck, Molecule parent) {
		for (int i = 0; i < pointsToCheck.length; i++) {
			if (!isPointOnRing(pointsToCheck[i], parent)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tests the point against each smallest ring: the ring's radius is √2 times the length of the
	 * largest per-axis offsets of its atoms from the centroid, with a tolerance of 1e-7. For a
	 * flat regular six-ring of circumradius 1.54 the offsets are 1.54 and 1.334, giving a radius
	 * of about 2.88.
	 */
	private boolean isPointOnRing(MPoint pointToCheck, Molecule parent) {
		int[][] sssr = parent.getSSSR();
		for (int i = 0; i < sssr.length; i++) {
			DPoint3 center = ringCentroid(sssr[i], parent);
			double radius = ringRadius(sssr[i], parent, center);
			for (int j = 0; j < sssr[i].length; j++) {
				double distance = Math.sqrt(Math.pow(pointToCheck.getLocation().x - center.x, 2.0D) +
					Math.pow(pointToCheck.getLocation().y - center.y, 2.0D) +
					Math.pow(pointToCheck.getLocation().z - center.z, 2.0D));
				if (distance <= radius + 0.0000001) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Plain average of the ring atoms' coordinates.
	 */
	private DPoint3 ringCentroid(int[] rings, Molecule parent) {
		double centerX = 0.0D;
		double centerY = 0.0D;
		double centerZ = 0.0D;
		for (int i = 0; i < rings.length; i++) {
			MolAtom atom = parent.getAtom(rings[i]);
			centerX += atom.getX();
			centerY += atom.getY();
			centerZ += atom.getZ();
		}
		centerX /= rings.length;
		centerY /= rings.length;
		centerZ /= rings.length;
		return new DPoint3(centerX, centerY, centerZ);
	}

	private double ringRadius(int[] ring, Molecule parent, DPoint3 centroid) {
		double maxDiffX = 0.0D;
		double maxDiffY = 0.0D;
		double maxDiffZ = 0.0D;
		for (int i = 0; i < ring.length; i++) {
			MolAtom atom = parent.getAtom(ring[i]);
			maxDiffX = Math.max(maxDiffX, Math.abs(atom.getX() - centroid.x));
			maxDiffY = Math.max(maxDiffY, Math.abs(atom.getY() - centroid.y));
			maxDiffZ = Math.max(maxDiffZ, Math.abs(atom.getZ() - centroid.z));
		}
		return Math.sqrt(2.0D) * Math.sqrt(Math.pow(maxDiffX,2.0D) + Math.pow(maxDiffY,2.0D) + Math.pow(maxDiffZ,2.0D));
	}

	/**
	 * Only an RgMolecule can take R-logic; each type 32810 child holds one R-group's rule.
	 */
	private void readRLogic(CDXObject rLogic, Molecule molecule) throws MolFormatException {
		if (!(molecule instanceof RgMolecule)) {
			throw new MolFormatException("Reading R-Logic to a Molecule");
		}
		CDXObject current = rLogic.firstChild();
		while (current != null) {
			switch (current.Type()) {
				case 32810:
					readRLogicGroup(current, molecule);
					break;
			}
			current = current.Next();
		}
	}

	/**
	 * Packs the rule into one int: the R-group number, plus 0x8000 and the if-then group number
	 * shifted left by 16 when one exists, plus the top bit for RestH. R2 with if-then R1 and no
	 * RestH gives 2 | 0x8000 | 1 << 16 = 98306, stored at index 1. A missing or malformed if-then
	 * group is skipped.
	 */
	private void readRLogicGroup(CDXObject rLogicItem, Molecule molecule) {
		final RgMolecule rgroot = (RgMolecule)molecule;
		final String sRGroup = (String)rLogicItem.getProperty("RLogicGroup");
		final int rNo = Integer.parseInt(sRGroup.substring(sRGroup.indexOf("R") + 1));
		final boolean restH;
		if (rLogicItem.hasProp("RLogicRestH")) {
			restH = Boolean.parseBoolean((String)rLogicItem.getProperty("RLogicRestH"));
		} else {
			restH = false;
		}

		final String occurrence = (String)rLogicItem.getProperty("RLogicOccurrence");
		final String ifGroup = (String)rLogicItem.getProperty("RLogicIfThenGroup");
		int ifNo = -1;
		try {
			ifNo = Integer.parseInt(ifGroup.substring(ifGroup.indexOf("R") + 1));
		} catch (Exception e) { // missing or malformed if-then group
		}

		int rlogic = rNo;
		if (ifNo > -1) {
			rlogic |= 0x8000 | ifNo << 16;
		}
		if (restH) {
			rlogic |= 0x80000000;
		}
		final int index = rNo - 1;
		rgroot.setRlogic(index, rlogic);
		if (occurrence != null) {
			rgroot.setRlogicRange(index, occurrence);
		}
	}

	@SuppressWarnings("unused")
	private void addDot(MPoint location, double diameter, Color color, MDocument doc) {
		addEllipseDot(location, diameter, diameter, color, doc);
	}

	private void addEllipseDot(MPoint location, double dx, double dy, Color color, MDocument doc) {
		final MPoint begin = new MPoint(location.getLocation().x - dx, location.getLocation().y - dy);
		final MPoint end = new MPoint(location.getLocation().x + dx, location.getLocation().y + dy);
		final MEllipse ellipse = new MEllipse(begin, end, color);
		doc.addObject(ellipse);
	}

	/**
	 * Draws a solvent box: its border unless ShowBorders is false, dashed lines at the origin and
	 * solvent front fractions, and for each step child a short line at the origin plus an ellipse
	 * for each visible section, placed by its Rf. Fractions outside 0 to 1 fall back to 0.1, and
	 * the solvent front line sits at 1 minus its fraction.
	 */
	private void readSolventBox(CDXObject solventBox, RgMolecule rg, double originX, double originY) {
		String[] array = ((String)solventBox.getProperty("TopLeft")).split(" ");
		MPoint corner1 = new MPoint(
				scaleCoordinate(Double.parseDouble(array[0]), originX),
				scaleCoordinate(-Double.parseDouble(array[1]), originY));
		array = ((String)solventBox.getProperty("TopRight")).split(" ");
		MPoint corner2 = new MPoint(
				scaleCoordinate(Double.parseDouble(array[0]), originX),
				scaleCoordinate(-Double.parseDouble(array[1]), originY));
		array = ((String)solventBox.getProperty("BottomLeft")).split(" ");
		MPoint corner3 = new MPoint(
				scaleCoordinate(Double.parseDouble(array[0]), originX),
				scaleCoordinate(-Double.parseDouble(array[1]), originY));
		array = ((String)solventBox.getProperty("BottomRight")).split(" ");
		MPoint corner4 = new MPoint(
				scaleCoordinate(Double.parseDouble(array[0]), originX),
				scaleCoordinate(-Double.parseDouble(array[1]), originY));
		MDocument doc = rg.getDocument();
		if (!solventBox.hasProp("ShowBorders") || (solventBox.hasProp("ShowBorders")
				&& Boolean.parseBoolean((String)solventBox.getProperty("ShowBorders")))) {
			MRectangle border = new MRectangle();
			// Corners are listed top left, top right, bottom right, bottom left so the rectangle
			// goes around the box.
			border.setPoints(new MPoint[]{corner1, corner2, corner4, corner3});
			doc.addObject(border);
		}
		double origin = 0.1D;
		if (solventBox.hasProp("OriginFraction")) {
			final String sOrigin = (String)solventBox.getProperty("OriginFraction");
			origin = Double.parseDouble(sOrigin);
			if (origin < 0 || origin > 1) {
				origin = 0.1D;
			}
		}
		if (!solventBox.hasProp("ShowOrigin") || (solventBox.hasProp("ShowOrigin")
				&& Boolean.parseBoolean((String)solventBox.getProperty("ShowOrigin")))) {
			addHatchLine(corner1, corner3, corner4, origin, doc);
		}
		double solvent = 0.1D;
		if (solventBox.hasProp("SolventFrontFraction")) {
			solvent = Double.parseDouble((String)solventBox.getProperty("SolventFrontFraction"));
			if (solvent < 0 || solvent > 1) {
				solvent = 0.1D;
			}
		}
		double solventRf = 1.0D - solvent;
		if (!solventBox.hasProp("ShowSolventFront") || (solventBox.hasProp("ShowSolventFront")
				&& Boolean.parseBoolean((String)solventBox.getProperty("ShowSolventFront")))) {
			addHatchLine(corner1, corner3, corner4, solventRf, doc);
		}
		// Steps are spaced evenly along the bottom edge: with 3 steps, step k sits k/4 of the way
		// from bottom left to bottom right. vector1 is the unit vector along the right edge and
		// vector2 along the bottom edge.
		int count = countSteps(solventBox);
		CDXObject solventSteps = solventBox.firstChild();
		double stepShiftX = (corner4.getLocation().x - corner3.getLocation().x) / (count + 1);
		double stepShiftY = (corner4.getLocation().y - corner3.getLocation().y) / (count + 1);
		DPoint3 vector1 = new DPoint3(corner4.getLocation().x - corner2.getLocation().x,
				corner4.getLocation().y - corner2.getLocation().y, 0.0D);
		DPoint3 vector2 = new DPoint3(corner4.getLocation().x - corner3.getLocation().x,
				corner4.getLocation().y - corner3.getLocation().y, 0.0D);
		normalize(vector1);
		normalize(vector2);
		int step = 1;
		while (solventSteps != null) {
			if (solventSteps.Type() != 32798) {
				solventSteps = solventSteps.Next();
				continue;
			}
			// Visibility is read from the box's own Visible property for every step.
			if (!solventBox.hasProp("Visible") || (solventBox.hasProp("Visible")
					&& Boolean.parseBoolean((String)solventBox.getProperty("Visible")))) {
				double diff1 = (corner1.getLocation().y - corner3.getLocation().y) * origin;
				double diff2 = (corner1.getLocation().x - corner3.getLocation().x) * origin;
				DPoint3 pointCometOrigin = new DPoint3(corner3.getLocation().x + diff2 + stepShiftX * step,
						corner3.getLocation().y + diff1 + stepShiftY * step, 0.0D);
				MPolyline connectionLine = new MPolyline(new MPoint(pointCometOrigin.x - vector1.x * 0.15,
						pointCometOrigin.y - vector1.y * 0.15),
						new MPoint(pointCometOrigin.x + vector1.x * 0.15, pointCometOrigin.y + vector1.y * 0.15));
				doc.addObject(connectionLine);
				diff1 = (corner1.getLocation().y - corner3.getLocation().y) * solventRf;
				diff2 = (corner1.getLocation().x - corner3.getLocation().x) * solventRf;
				DPoint3 solventFrontOrigin = new DPoint3(corner3.getLocation().x + diff2 + stepShiftX * step,
						corner3.getLocation().y + diff1 + stepShiftY * step, 0.0D);
				CDXObject solventSection = solventSteps.firstChild();
				while (solventSection != null) {
					if (solventSection.Type() != 32799) {
						solventSection = solventSection.Next();
						continue;
					}
					if (!solventSection.hasProp("Visible") || (solventSection.hasProp("Visible")
							&& Boolean.parseBoolean((String)solventSection.getProperty("Visible")))) {
						// Rf 0 places a section at the origin point and 1 at the solvent front, so
						// 0.5 lands halfway between.
						double Rf = Double.parseDouble((String)solventSection.getProperty("Rf"));
						DPoint3 rfPoint = new DPoint3(pointCometOrigin.x * (1.0D - Rf) + solventFrontOrigin.x * Rf,
								pointCometOrigin.y * (1.0D - Rf) + solventFrontOrigin.y * Rf, 0.0D);
						// Width and Height are halved and scaled, and half the scaled Tail is
						// added to the height.
						double width = scaleCoordinate(Double.parseDouble((String)solventSection.getProperty("Width")) / 2.0D, 0.0D);
						double height = scaleCoordinate(Double.parseDouble((String)solventSection.getProperty("Height")) / 2.0D, 0.0D);
						double tail = scaleCoordinate(Double.parseDouble((String)solventSection.getProperty("Tail")), 0.0D) / 2.0D;
						height += tail;
						String sColor = "3";
						if (solventSection.hasProp("color")) {
							sColor = (String)solventSection.getProperty("color");
						}
						int colorIndex = Integer.parseInt(sColor);
						MPoint[] points = new MPoint[4];
						points[0] = new MPoint(rfPoint.x - vector1.x * width - vector2.x * width,
								rfPoint.y - vector1.y * height - vector2.y * height);
						points[1] = new MPoint(rfPoint.x + vector1.x * width - vector2.x * width,
								rfPoint.y + vector1.y * height - vector2.y * height);
						points[2] = new MPoint(rfPoint.x + vector1.x * width + vector2.x * width,
								rfPoint.y + vector1.y * height + vector2.y * height);
						points[3] = new MPoint(rfPoint.x - vector1.x * width + vector2.x * width,
								rfPoint.y - vector1.y * height + vector2.y * height);
						MEllipse ellipse = new MEllipse();
						// A CurveType of 0 sets the line color, bit 4 doubles the thickness, bit
						// 0x80 fills with the color, and bit 0x200 adds a second ellipse 0.2
						// larger on each axis; a non-numeric value counts as 0.
						int curvetype = 0;
						if (solventSection.hasProp("CurveType")) {
							try {
								curvetype = Integer.parseInt((String)solventSection.getProperty("CurveType"));
							} catch (Exception e) {
							}
						}
						if (curvetype == 0) {
							ellipse.setColor(colorTable[colorIndex]);
						}
						if ((curvetype & 4) != 0) {
							ellipse.setThickness(ellipse.getThickness() * 2.0D);
						}
						if ((curvetype & 0x80) != 0) {
							ellipse.setBackground(colorTable[colorIndex]);
							ellipse.setColor(colorTable[colorIndex]);
						}
						ellipse.setPoints(points);
						doc.addObject(ellipse);
						if ((curvetype & 0x200) != 0) {
							MPoint[] outerPoints = new MPoint[4];
							double outerHeight = height + 0.2D;
							double outerWidth = width + 0.2D;
							outerPoints[0] = new MPoint(rfPoint.x - vector1.x * outerWidth - vector2.x * outerWidth,
									rfPoint.y - vector1.y * outerHeight - vector2.y * outerHeight);
							outerPoints[1] = new MPoint(rfPoint.x + vector1.x * outerWidth - vector2.x * outerWidth,
									rfPoint.y + vector1.y * outerHeight - vector2.y * outerHeight);
							outerPoints[2] = new MPoint(rfPoint.x + vector1.x * outerWidth + vector2.x * outerWidth,
									rfPoint.y + vector1.y * outerHeight + vector2.y * outerHeight);
							outerPoints[3] = new MPoint(rfPoint.x - vector1.x * outerWidth + vector2.x * outerWidth,
									rfPoint.y - vector1.y * outerHeight + vector2.y * outerHeight);
							MEllipse ellipse2 = new MEllipse();
							ellipse2.setPoints(outerPoints);
							ellipse2.setColor(colorTable[colorIndex]);
							doc.addObject(ellipse2);
						}
						// ShowRf draws the text found at the section's first grandchild.
						if (solventSection.hasProp("ShowRf")
								&& Boolean.parseBoolean((String)solventSection.getProperty("ShowRf"))) {
							readTextBox(solventSection.firstChild().firstChild(), rg, originX, originY);
						}
					}
					solventSection = solventSection.Next();
				}
			}
			step++;
			solventSteps = solventSteps.Next();
		}
	}

	/**
	 * Counts the type 32798 children, the steps readSolventBox places.
	 */
	private int countSteps(CDXObject solventBox) {
		CDXObject solventSteps = solventBox.firstChild();
		int count = 0;
		while (solventSteps != null) {
			if (solventSteps.Type() != 32798) {
				solventSteps = solventSteps.Next();
				continue;
			}
			count++;
			solventSteps = solventSteps.Next();
		}
		return count;
	}

	/**
	 * Draws a dashed line parallel to the edge from corner2 to corner3, moved toward corner1 by
	 * fraction of the corner2 to corner1 edge, so fraction 0.1 puts it a tenth of the way up from
	 * that edge.
	 */
	private void addHatchLine(MPoint corner1, MPoint corner2, MPoint corner3, double fraction, MDocument doc) {
		double diff1 = (corner1.getLocation().y - corner2.getLocation().y) * fraction;
		double diff2 = (corner1.getLocation().x - corner2.getLocation().x) * fraction;
		addDashedLine(new MPoint(corner2.getLocation().x + diff2, corner2.getLocation().y + diff1),
				new MPoint(corner3.getLocation().x + diff2, corner3.getLocation().y + diff1), doc, 10);
	}

	/**
	 * Splits the line into segmentCount pieces, each a polyline whose skip is half its length. The
	 * limit 1.000001 keeps the last step despite rounding in repeated additions, and the first
	 * piece runs from begin to begin, so segmentCount + 1 polylines are added.
	 */
	private void addDashedLine(MPoint begin, MPoint end, MDocument doc, int segmentCount) {
		double dx = end.getLocation().x - begin.getLocation().x;
		double dy = end.getLocation().y - begin.getLocation().y;
		double step = 1.0D / segmentCount;
		double dash = Math.sqrt(dx*dx + dy*dy) / (2 * segmentCount);
		MPoint start = begin;
		for (double i = 0; i <= 1.000001; i+=step) {
			MPoint stop = new MPoint(begin.getLocation().x + dx * i, begin.getLocation().y + dy * i);
			MPolyline polyline = new MPolyline(start, stop);
			polyline.setSkip(1, dash);
			start = stop;
			doc.addObject(polyline);
		}
	}

	/**
	 * Scales the vector to unit length in place; a zero vector gives NaN components.
	 */
	private void normalize(DPoint3 vector) {
		double size  = Math.sqrt(vector.x*vector.x + vector.y*vector.y + vector.z*vector.z);
		vector.x /= size;
		vector.y /= size;
		vector.z /= size;
	}

	@SuppressWarnings("unused")
	private int arrowAngle(double tan) {
		int angle = 90;
		if (tan > 135.0D) {
			angle = 180;
		}
		if (tan > 225.0D) {
			angle = 270;
		}
		return angle;
	}

	private int bracketType(String cdxType) {
		// curly, round, otherwise the default type
		int type;
		// A type containing Curly anywhere gives 2, even when it also contains other words; one
		// with neither word gives 1.
		if (cdxType.indexOf("Curly") > -1) {
			type = 2;
		} else if (cdxType.indexOf("Round") > -1) {
			type = 0;
		} else {
			type = 1;
		}
		return type;
	}
}
