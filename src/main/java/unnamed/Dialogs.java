/*
 * Shows a modal alert with an icon, a title and a message; its single OK button has no listener
 * and only dismisses it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

public final class Dialogs {
    private Dialogs() {}

    public static void showAlert(Activity activity, int icon, String title, String message) {
        new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
