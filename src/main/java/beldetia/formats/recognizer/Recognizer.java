package beldetia.formats.recognizer;

/**
 * Base of the recognizers that rule formats in or out from the first characters of an input.
 */
public abstract class Recognizer {

    /**
     * Looks at the first characters read and removes the formats they rule out from the list.
     */
    public abstract void tryToRecognize(String firstChars, int byteRead, RecognizerList formatsToRecognize);

    /**
     * Tells whether this recognizer needs more characters to decide.
     */
    public abstract boolean needsMore();

}
