/*
 * The MAC test checks that every route to the MAC gives the same value and that any value found
 * passes the accept and fake filters. The IMEI test walks the fallbacks in turn: telephony ids
 * when the permission is granted and ids are set, then a fingerprint led by a hash of maker plus
 * model, then random ids when the model is empty.
 */
package com.cynovia.utdid3.android.utils;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import com.pelravo.js_view_app.util.MacAddressUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBuild;
import java.nio.ByteBuffer;

/** Device ids: the MAC (MacAddressUtils) and PhoneInfoUtils' ids, with the terminal SDK's DeviceUtils (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void macIsARealAddressOrEmpty() {
        String mac = MacAddressUtils.getMac(app);
        // Either no MAC is found (empty) or the one found passes both filters; the message shows
        // the value on failure.
        assertTrue(mac, mac.isEmpty() || (MacAddressUtils.isAccepted(mac) && !MacAddressUtils.isFake(mac)));
        assertEquals(mac, MacAddressUtils.getMac());
        java.util.Map<String, String> probe = MacAddressUtils.probeAll(app);
        // probeAll keys each route by name; both filtered routes must match getMac exactly.
        assertEquals(mac, probe.get("getMac() [filtered]"));
        assertEquals(mac, probe.get("getMac(Context) [filtered]"));
        // outside addresses: normalised, placeholders refused
        assertTrue(MacAddressUtils.isAccepted("a4-5e-60-c1-22-0f"));
        assertFalse(MacAddressUtils.isFake("a45e60c1220f"));
        assertTrue(MacAddressUtils.isFake("02:00:00:00:00:00"));
    }

    @Test
    public void imeiComesFromTelephonyThenTheMakerAndModelThenChance() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSubscriberId("460001234567890");
        assertEquals("356938035643809", PhoneInfoUtils.getImei(app));
        assertEquals("460001234567890", PhoneInfoUtils.getImsi(app));

        shadowOf(tm).setDeviceId(null);
        shadowOf(tm).setSubscriberId(null);
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("TV-9");
        // Expected prefix: "AcmeTV-9".hashCode() written big-endian into 4 bytes, then Base64
        // without line breaks, which gives 8 characters with padding.
        String hash = android.util.Base64.encodeToString(ByteBuffer.allocate(4).putInt("AcmeTV-9".hashCode()).array(),
                android.util.Base64.NO_WRAP);
        String fingerprint = PhoneInfoUtils.getImei(app);
        assertTrue(fingerprint, fingerprint.startsWith(hash));
        // With the same maker and model, a second call must give the same value.
        assertEquals(fingerprint, PhoneInfoUtils.getImei(app)); // stable

        ShadowBuild.setModel(""); // no model: a random id
        String a = PhoneInfoUtils.getImei(app), b = PhoneInfoUtils.getImsi(app);
        // A length of 24, with imei and imsi differing, shows each id is drawn on its own and not
        // derived from the empty model.
        assertEquals(24, a.length());
        assertNotEquals(a, b);
    }
}
