/*
 * Checks whether the input starts with a CDX header; on a match only "cdx" stays in the list,
 * otherwise "cdx" is removed, and either way no more input is asked for.
 */
package beldetia.formats.recognizer;

public class CDXRecognizer extends Recognizer {
    
    private boolean needsMore = true;

    public CDXRecognizer(String firstFiveLines) {

    }

    public void tryToRecognize(String firstChars, int byteRead, RecognizerList formatsToRecognize) {
        // Input shorter than twelve characters is rejected, so the bare eight-character prefix
        // alone is not enough.
        if (!firstChars.startsWith("VjCD0100") || firstChars.length() < 12) {
            formatsToRecognize.remove("cdx");
            needsMore = false;
            return;
        }
        char[] fc = firstChars.toCharArray();
        // the header continues with the bytes 4, 3, 2, 1
        for (int i = 8; i < 12; i++) {
            if ((byte) fc[i] != 12 - i) {
                formatsToRecognize.remove("cdx");
                needsMore = false;
                return;
            }
        }
        //So it is a CDX
        formatsToRecognize.removeAllExcept("cdx");
        needsMore = false;
    }

    public boolean needsMore() {
        return needsMore;
    }

}
