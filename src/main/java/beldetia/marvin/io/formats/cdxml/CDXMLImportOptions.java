/*
 * Holds CDXML import settings through a self-typed builder. builder() returns a concrete Builder2
 * whose self() returns itself, and build() turns its settings into a CDXMLImportOptions. The
 * no-argument constructor does the same with a fresh builder.
 */
package beldetia.marvin.io.formats.cdxml;

import beldetia.formats.GeneralImportOptions;
import beldetia.formats.ImportFormat;

@ImportFormat(name = "cdxml")
public class CDXMLImportOptions extends GeneralImportOptions {

	public static abstract class Builder<T extends Builder<T>> extends GeneralImportOptions.Builder<T>  {

		@Override
		public CDXMLImportOptions build() {
			return new CDXMLImportOptions(this);
		}
		
	}
	
	private static class Builder2 extends Builder<Builder2> {

		@Override
		public Builder2 self() {
			return this;
		}
		
	}

	public static Builder<?> builder() {
		return new Builder2();
	}

	protected CDXMLImportOptions(Builder<?> builder) {
		super(builder);
	}
	
	public CDXMLImportOptions() {
		this(builder());
	}
	

}
