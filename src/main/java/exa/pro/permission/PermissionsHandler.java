/*
 * Opened by MainUI while the phone-state permission is missing: onCreate asks for it at once with
 * request code 1, and any answer, granted or refused, finishes the activity, so MainUI's onResume
 * checks again and may open it anew.
 */
package exa.pro.permission;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Asks for the phone-state permission and closes on the answer.
 */
public class PermissionsHandler extends AppCompatActivity {
    static final String[] requiredPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, requiredPermissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}
