/*
 * Shows a short toast from any thread by posting it to the main looper. context must be set first,
 * as MainActivity's onCreate does.
 */
package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short notices to the user, from any thread. */
public final class Notices {

    /** Handed on by MainActivity: the application context. */
    public static Context context;

    public static void show(String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
