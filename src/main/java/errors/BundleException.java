package errors;

import net.lingala.zip4j.exception.ZipException;

/** A failure while unpacking a bundle archive. */
public class BundleException extends ZipException {
    public BundleException(String message) {
        super(message);
    }

    public BundleException(Exception cause) {
        super(cause);
    }
}
