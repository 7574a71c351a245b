/*
 * Checks that each importer's options builder builds an instance of its own options class, for
 * both the CDX and the CDXML importers.
 */
package beldetia.marvin.io.formats.cdx;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import beldetia.marvin.io.formats.cdxml.CDXMLImportOptions;
import org.junit.jupiter.api.Test;

class ImportOptionsTest {

    @Test
    void buildersBuildTheirOwnOptionClass() {
        assertInstanceOf(CDXImportOptions.class, CDXImportOptions.builder().build());
        assertInstanceOf(CDXMLImportOptions.class, CDXMLImportOptions.builder().build());
    }

}
