package clock;

import net.lingala.zip4j.model.UnzipParameters;

/** The unzip parameters of BundleUnzipper.unpackDat (zip4j defaults). */
public class SystemClock extends UnzipParameters {
}
