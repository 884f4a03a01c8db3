/*
 * Runs a first-launch screen that gates the app behind an agreement dialog. onCreate checks the
 * package signature, loads the stored agreement flag and wires the single button, which either
 * opens the dialog or just closes the screen. Accepting writes the flag to the "GlobalPreferences"
 * store. On Android 6.0 or later it may first hand off to PermissionsHandler before this screen
 * finishes. Back presses are swallowed, so the button and the dialog are the only way out.
 */
package exa.pro.powersaver;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import exa.pro.permission.PermissionChecker;
import exa.pro.permission.PermissionsHandler;
import exa.pro.ubs.r.R;
import exa.pro.verify.SignatureVerifier;

public class FirstRun extends android.support.v7.app.AppCompatActivity {
    Button acceptButton;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    boolean eulaAgreed = false;
    /**
     * Static, so it outlives this activity instance within the process; set true in onCreate when
     * no stored agreement exists and cleared only by the agree button.
     */
    private static boolean eulaPending = false;
    SignatureVerifier integrityChecker;
    PermissionChecker permissionChecker;
    /**
     * Checked after agreement on API 23 and above; when the checker reports any of these as
     * needed, the user is sent to PermissionsHandler.
     */
    static final String[] requiredPermissions=new String[]{Manifest.permission.READ_PHONE_STATE};

    protected boolean isSmallOrNormalScreen() {
        // True for small and normal layouts, so only those are locked to portrait; a large or
        // xlarge screen fails both tests and keeps free rotation. The single | evaluates both
        // sides but gives the same result as ||.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL
                | (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public void showEulaDialog() {
        AlertDialog.Builder eulaDialog = new AlertDialog.Builder(this);
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.eula, null);
        eulaDialog.setView(dialogLayout);
        // Not cancelable, so back or an outside tap cannot close it and the user must pick a
        // button.
        eulaDialog.setCancelable(false);
        eulaDialog.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                eulaPending = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (permissionChecker.lacksPermissions(requiredPermissions)) {
                        Intent askPermissionsActivity = new Intent(FirstRun.this, PermissionsHandler.class);
                        startActivity(askPermissionsActivity);
                        finish();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
                // finish() only schedules the close, so these lines still run and the flag is
                // saved on every branch above.
                editor.putBoolean("EulaAgreed", true);
                editor.apply();
                dialog.dismiss();
            }
        });
        eulaDialog.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining leaves eulaPending true, so the next button tap shows the dialog
                // again.
                dialog.dismiss();
            }
        });
        eulaDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Intercept back button press.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.first_run_wizard);
        setContentView(R.layout.first_run);
        if (isSmallOrNormalScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        integrityChecker = new SignatureVerifier();
        permissionChecker = new PermissionChecker(FirstRun.this);
        // Leave when the installed package fails the integrity check.
        if (integrityChecker.verify(this).equals("APPLICATION_MODIFIED")) {
            Toast.makeText(this, "Please support the genuine version!", Toast.LENGTH_LONG).show();
            android.support.v4.app.ActivityCompat.finishAffinity(FirstRun.this);
        } else if (integrityChecker.verify(this).equals("NOT_FROM_PLAY")) {
            Toast.makeText(this, "Please install the application from Play Store", Toast.LENGTH_LONG).show();
            android.support.v4.app.ActivityCompat.finishAffinity(FirstRun.this);
        }

        acceptButton = (Button) findViewById(R.id.button);
        preferences = getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
        // Defaults to false when the key was never written, which marks a fresh install as needing
        // agreement.
        eulaAgreed = preferences.getBoolean("EulaAgreed", false);

        if (!eulaAgreed) {
            eulaPending = true;
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With agreement already recorded, the button simply closes the screen.
                if (eulaPending) {
                    showEulaDialog();
                } else {
                    finish();
                }
            }
        });
    }
}
