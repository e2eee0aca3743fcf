/*
 * getLogger returns a new KLog on every call, typed as KIbanaLogger.
 */
package app.testlibrary;

import android.content.Context;

public class LogFactory {
    public static int TYPE_JSON_FORMAT = 1;
    public static int TYPE_COMMA_SEPERATED = 2;

    public static KIbanaLogger getLogger(Context context) {

        return new KLog(context);
    }
}
