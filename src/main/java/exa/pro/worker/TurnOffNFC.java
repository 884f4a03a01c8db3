/*
 * Turns NFC off through a root service call when the device has an NFC adapter, sending a
 * different transaction code on KitKat and later than on older releases.
 */
package exa.pro.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

import eu.chainfire.libsuperuser.Shell;

public class TurnOffNFC extends IntentService {
    public boolean running = false;
    NfcManager nfcManager;
    NfcAdapter nfcAdapter;
    Context context;

    public TurnOffNFC() {
        super("TurnOffNFC");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // nfcAdapter is null on devices without NFC, which skips the call.
        if (Shell.SU.available() && nfcAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Shell.SU.run("service call nfc 5");
            } else {
                Shell.SU.run("service call nfc 4");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;
        context = getApplicationContext();
        nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        // Looked up once in onCreate and reused for every intent this instance handles.
        nfcAdapter = nfcManager.getDefaultAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
    }
}
