package exa.pro.ubs.r;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Starts the app as its user does, from the launcher, and prints the screen that shows:
 * mvn -q test -Dtest=Start (see README). It begins behind the first run: the agreement is stored
 * and the phone-state permission granted.
 */
public class Start extends AppTestCase {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(MainUI.class.getName(), entry.activityInfo.name);
        Activity activity = open();
        System.out.println("== " + activity.getTitle() + " (" + entry.activityInfo.name + ")");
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
