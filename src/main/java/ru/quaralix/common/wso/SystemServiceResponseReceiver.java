/*
 * Receives broadcast results from a system service and turns those for the UPGRADE_FIRMWARE
 * operation into short status texts, published through the shared ObservableObject singleton,
 * whose observers include MainActivity. The firmware flag is static, so every receiver instance
 * shares it and firmwareExists() reads it without needing one.
 */
package ru.quaralix.common.wso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.quaralix.sdklauncher.ObservableObject;

public class SystemServiceResponseReceiver extends BroadcastReceiver {
    private static final String TAG = "wso_ss_receiver";
    /**
     * Set only when a status 10001 result arrives; it stays false until then.
     */
    private static boolean firmwareExists_ = false;

    static public boolean firmwareExists(){
        return firmwareExists_;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String operation = intent.getStringExtra("operation");
        String code = intent.getStringExtra("code");
        String status = intent.getStringExtra("status");
        // The log line needs all three extras, but the checks below still run when only some of
        // them are present.
        if (operation != null && code != null && status != null) {
            Log.v("GH_LOG_2", operation + " " + code + " " + status);
        }
        if (operation == null){
            return;
        }
        // Only UPGRADE_FIRMWARE results are handled; any other operation is dropped after logging.
        if (operation.equals("UPGRADE_FIRMWARE")){
            if (status == null){
                return;
            }
            if (status.equals("10001")){
                String payload = intent.getStringExtra("payload");
                // True only when payload is exactly "1"; a missing or different payload publishes
                // "OS UPDATE: NO".
                firmwareExists_ =  payload != null && payload.equals("1");
                String res = "OS UPDATE: " + (firmwareExists_ ? "OK" : "NO");
                ObservableObject.getInstance().updateValue(res);
                return;
            }
            if (status.equals("10002")){
                String payload = intent.getStringExtra("payload");
                ObservableObject.getInstance().updateValue(payload);
                return;
            }
            if (status.equals("4004") || status.equals("4005")){
                String res = "";
                if (status.equals("4004")){
                    res = "OS is up to date";
                }
                if (status.equals("4005")){
                    res = "Error downloading update metadata";
                }
                ObservableObject.getInstance().updateValue(res);
                return;
            }
            // Any other status forwards the raw payload, and nothing is published when the payload
            // is absent.
            String payload = intent.getStringExtra("payload");
            if (payload != null) {
                ObservableObject.getInstance().updateValue(payload);
            }
        }
    }
}
