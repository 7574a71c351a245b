/*
 * Holds CDX import settings through a self-typed builder. builder() returns a concrete Builder2
 * whose self() returns itself, and build() turns its settings into a CDXImportOptions. The
 * no-argument constructor does the same with a fresh builder.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.GeneralImportOptions;
import beldetia.formats.ImportFormat;

@ImportFormat(name = "cdx")
public class CDXImportOptions extends GeneralImportOptions {
	
	public abstract static class Builder<T extends Builder<T>> extends GeneralImportOptions.Builder<T>  {

		@Override
		public CDXImportOptions build() {
			return new CDXImportOptions(this);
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

	protected CDXImportOptions(Builder<?> builder) {
		super(builder);
	}
	
	public CDXImportOptions() {
		this(builder());
	}

}
