package exa.pro.ubs.r;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its user does, from the launcher, and prints the screen that shows:
 * mvn -q test -Dtest=Start (see README). It begins behind the first run: the agreement is stored
 * and the phone-state permission granted.
 */
public class Start extends AppTestCase {

    @Test
    public void launch() throws Exception {
        prefs().edit().putBoolean("EulaAgreed", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        settle();
        System.out.println("== " + activity.getTitle() + " (" + activityClass.getSimpleName() + ")");
        print(activity.findViewById(android.R.id.content));
    }

    private void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
