package beldetia.formats;

import java.util.Objects;

/**
 * Base of the import option classes, built with a self-typed builder.
 */
public class GeneralImportOptions {

    protected GeneralImportOptions(Builder<?> builder) {
        // A null builder fails at once with a NullPointerException naming "builder".
        Objects.requireNonNull(builder, "builder");
    }

    /**
     * The self-typed parameter lets subclass builders chain setters and still return their own type.
     */
    public abstract static class Builder<T extends Builder<T>> {

        /**
         * Implementations return this, typed as their own builder, so chained setters keep the
         * subclass type.
         */
        public abstract T self();

        public abstract GeneralImportOptions build();

    }

}
