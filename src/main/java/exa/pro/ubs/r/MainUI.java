package exa.pro.ubs.r;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import exa.pro.core.UBSPOptimizer;
import exa.pro.permission.PermissionChecker;
import exa.pro.permission.PermissionsHandler;
import exa.pro.powersaver.DashboardFragment;
import exa.pro.powersaver.FirstRun;

/**
 * The launcher screen. It shows the dashboard in fragmentHolder, and on each resume sends the
 * user to FirstRun until the agreement is stored, then to PermissionsHandler while the
 * phone-state permission is missing, and else starts UBSPOptimizer when it is not running.
 */
public class MainUI extends AppCompatActivity {
    static final String[] requiredPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_ui);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentHolder, new DashboardFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean eulaAgreed = getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE)
                .getBoolean("EulaAgreed", false);
        if (!eulaAgreed) {
            startActivity(new Intent(this, FirstRun.class));
        } else if (new PermissionChecker(this).lacksPermissions(requiredPermissions)) {
            startActivity(new Intent(this, PermissionsHandler.class));
        } else if (!UBSPOptimizer.running) {
            startService(new Intent(this, UBSPOptimizer.class));
        }
    }
}
