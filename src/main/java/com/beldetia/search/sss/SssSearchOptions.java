/*
 * Holds five matching switches for SubstructureSearch. A Builder sets them, and build copies them
 * into final fields, so changing the builder later leaves options already built unchanged. The
 * getters are package-private, so only code in this package reads them. SubstructureSearch uses
 * them to decide whether charges, query properties and implicit H counts are compared, and whether
 * query atoms and bonds must match exactly.
 */
package com.beldetia.search.sss;

/**
 * Matching options of a substructure search, made by its Builder.
 */
public class SssSearchOptions {
    private final boolean chargeMatching;
    private final boolean queryPropertyMatching;
    private final boolean implicitHMatchingEnabled;
    private final boolean exactQueryAtomMatching;
    private final boolean exactQueryBondMatching;

    /**
     * Copies each builder field, so the builder can go on being changed and reused for other
     * builds.
     */
    private SssSearchOptions(Builder b) {
        chargeMatching = b.chargeMatching;
        queryPropertyMatching = b.queryPropertyMatching;
        implicitHMatchingEnabled = b.implicitHMatchingEnabled;
        exactQueryAtomMatching = b.exactQueryAtomMatching;
        exactQueryBondMatching = b.exactQueryBondMatching;
    }

    boolean isChargeMatching() {
        return chargeMatching;
    }

    boolean isQueryPropertyMatching() {
        return queryPropertyMatching;
    }

    boolean isImplicitHMatchingEnabled() {
        return implicitHMatchingEnabled;
    }

    boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    boolean isExactQueryBondMatching() {
        return exactQueryBondMatching;
    }

    /**
     * Fluent builder; by default charges and query properties are matched, nothing else.
     */
    public static class Builder {
        private boolean chargeMatching = true;
        private boolean queryPropertyMatching = true;
        private boolean implicitHMatchingEnabled;
        private boolean exactQueryAtomMatching;
        private boolean exactQueryBondMatching;

        public Builder() {
        }

        public Builder chargeMatching(boolean b) {
            chargeMatching = b;
            return this;
        }

        public Builder queryPropertyMatching(boolean b) {
            queryPropertyMatching = b;
            return this;
        }

        /**
         * When true, a target atom must have at least as many implicit hydrogens as the query atom
         * it is mapped to.
         */
        public Builder implicitHMatchingEnabled(boolean b) {
            implicitHMatchingEnabled = b;
            return this;
        }

        public Builder exactQueryAtomMatching(boolean b) {
            exactQueryAtomMatching = b;
            return this;
        }

        public Builder exactQueryBondMatching(boolean b) {
            exactQueryBondMatching = b;
            return this;
        }

        /**
         * Each call returns a new instance that holds the builder's values at that moment.
         */
        public SssSearchOptions build() {
            return new SssSearchOptions(this);
        }
    }
}
