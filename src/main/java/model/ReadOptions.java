package model;

import net.lingala.zip4j.model.Zip4jConfig;

/** zip4j read settings; a null charset is zip4j's own default. */
public final class ReadOptions extends Zip4jConfig {
    public ReadOptions(int bufferSize, boolean useUtf8CharsetForPasswords) {
        super(null, bufferSize, useUtf8CharsetForPasswords);
    }
}
