package exa.pro.callback;

/**
 * Receives grant and denial results and answers whether a permission is allowed.
 */
public interface PermissionCallback {

    public void onGranted(String permission);

    public void onDenied(String permission);

    public boolean isAllowed(String permission);
}
