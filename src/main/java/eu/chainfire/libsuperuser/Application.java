/*
 * An Application subclass whose one static helper shows a message as a long toast.
 */
package eu.chainfire.libsuperuser;

import android.content.Context;
import android.widget.Toast;

public class Application extends android.app.Application {

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
