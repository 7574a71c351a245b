package beldetia.marvin.io;

/**
 * Thrown when a record cannot be cut out of a molecule file.
 */
public class MRecordParseException extends Exception {
}
