package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when an input does not follow the molecule format being read.
 */
public class MolFormatException extends IOException {

    /**
     * Being an IOException, it is caught wherever IOException is caught.
     */
    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(Throwable cause) {
        super(cause);
    }

}
