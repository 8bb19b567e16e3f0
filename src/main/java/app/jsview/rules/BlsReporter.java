/*
 * Reports a jsview run event to a data collector in the background. Running a mode-0 instance
 * starts a new thread that runs a mode-1 copy of itself. Mode 1 waits 20 seconds and initialises
 * the collector once, guarded by the static flag in ArrayUtils. It then sends the package name,
 * app version code, tag, version and an encrypted package-info JSON. Failures are logged and never
 * thrown to the caller.
 */
package app.jsview.rules;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.solvetra.data_collector_common.DataCollectorBase;
import com.solvetra.data_collector_http.DataCollector;
import com.solvetra.jsview.common_tools.SystemInfo;

/*
* BLS日志
* init
* jsviewRun
* */
public final class BlsReporter implements Runnable {

    public final String tag;
    public final String version;
    public final Context context;

    /**
     * 0 hands the work to a new thread; any other value does the report on the calling thread.
     */
    public final int mode;

    public BlsReporter(Context context_new, String tag_new, String version_new, int mode_new) {
        mode = mode_new;
        context = context_new;
        tag = tag_new;
        version = version_new;
    }

    @Override
    public final void run() {
        int kind = mode;
        switch (kind) {
            case 0:
                String version_new = version;
                Context context_new = context;
                String tag_new = tag;
                // The copy keeps the same context, tag and version, so only the mode differs.
                BlsReporter reporter = new BlsReporter(context_new, tag_new, version_new, 1);
                new Thread(reporter).start();
                break;

            default:

                Context context = this.context;
                String tag = this.tag;
                String version = this.version;
                // Blocks the current thread for 20 seconds before reporting, which is why mode 0
                // moves this work off the caller's thread.
                SystemClock.sleep(20000L);
                try {
                    if (!ArrayUtils.dataCollectorInited) {
                        try {
                            DataCollector collector = DataCollector.getInstance();
                            String wifi_mac = SystemInfo.getWifiMac(context);
                            String wire_mac = SystemInfo.getWireMac(context);
                            String device_type = SystemInfo.getDeviceType();
                            String new_uuid = SystemInfo.getNewUUID(context);
                            collector.init(context, "jsview",
                                    wifi_mac, wire_mac, device_type, new_uuid);
                        } catch (Exception ex) {
                            Log.e("BLS", "init bi log error", ex);
                        }

                        // The flag is set even when init threw, so a failed init is not retried by
                        // later reports.
                        ArrayUtils.dataCollectorInited = true;
                    }

                    DataCollector collector_inst = DataCollector.getInstance();
                    String package_name = context.getPackageName();
                    int apk_version_code = SystemInfo.getApkVersionCode(context);
                    String pack_json = SystemInfo.packInfoJson(context);
                    // Any exception from the encryption or the send reaches the outer catch and is
                    // only logged as a failure.
                    String rasEncryptVal = DataCollectorBase.rasEncrypt(pack_json);
                    collector_inst.jsviewRun(package_name, apk_version_code, null, tag, version, rasEncryptVal);
                    Log.d("BLS", "BLS OK");
                } catch (Exception ex) {
                    Log.e("BLS", "BLS failed");
                }
        }

    }
}
