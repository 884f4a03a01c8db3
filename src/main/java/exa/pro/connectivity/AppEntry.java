/*
 * Holds one app's label, package name and icon in final fields set once by the constructor;
 * TuningDetailFragmentB builds one per hibernated package, and AppListAdapter reads them to fill a
 * row.
 */
package exa.pro.connectivity;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the hibernator lists show it.
 */
public class AppEntry {
    private final String appName;
    private final String packageName;
    private final Drawable icon;

    public AppEntry(String appName, String packageName, Drawable icon) {
        this.appName = appName;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
