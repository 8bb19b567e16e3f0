/*
 * Holds the device fields that BI reports carry and encrypts strings with the built-in RSA public
 * key. init must run before a subclass reads the fields; rasEncrypt is static and needs no init.
 */
package com.solvetra.data_collector_common;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/** The BI report's device fields, and the RSA that protects the package info in it. */
public class DataCollectorBase {
    // public half of the BI endpoint's key (X.509, Base64)
    private static final String BI_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvsGseBYGhOyx8+bHJRvYpkVd9hZZHg6ydqRMBOvedRbTelzYZdn1nq8hTKg1HOd62MLWf2KGKy5mOLF8Muslf5+0+KUCV1VwB9jielvesGPCs4I/cmAzSo3oDJsWrJZFUxlyUQ7/U5TIG4u9gQ6PLpAoN+nktOKqGtjxlMFWC2vw39mbbktjx6pGYGDxAN8URTe0EdepcrN9dFcbcuXfrHCgPRSbHB6/NI/BUJkWXXayhor6RRaX7/6kpKWU+VsQmzmdeZPDlzG7G0C5mdRoQjoXsvMC6shw3c/HSg/NMM1Tp1MeNkSHTh8y067Yf2EqwiRhv0Z+s/4TwhCrg0JlYQIDAQAB";

    protected Context context;
    protected String appTag;
    protected String wifiMac;
    protected String wireMac;
    protected String deviceType;
    protected String uuid;

    public void init(Context context, String appTag, String wifiMac, String wireMac, String deviceType, String uuid) {
        // The application context is kept when there is one, so a passed Activity is not held past
        // its life.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appTag = appTag;
        this.wifiMac = wifiMac;
        this.wireMac = wireMac;
        this.deviceType = deviceType;
        this.uuid = uuid;
    }

    /** RSA/ECB/PKCS1 in blocks of (key bytes - 11), Base64 NO_WRAP; null on null or failure. */
    public static String rasEncrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            // The key is parsed anew on every call.
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(BI_PUBLIC_KEY, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] data = plain.getBytes(StandardCharsets.UTF_8);
            // PKCS#1 v1.5 padding takes 11 bytes, so each block holds the modulus byte length
            // minus 11. With a modulus of, say, 1024 bits, (1024+7)/8 = 128, giving 117 plain
            // bytes per block. A 300-byte input then splits into 117, 117 and 66 bytes and yields
            // three 128-byte blocks, 384 bytes before Base64.
            int block = (key.getModulus().bitLength() + 7) / 8 - 11;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += block) {
                // doFinal returns the cipher to its initialized state, so the same Cipher encrypts
                // each block in turn. An empty input makes no block at all.
                out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("DataCollector", "rasEncrypt failed", e);
            return null;
        }
    }
}
