/*
 * Stands in for the user at the app's dialogs (part of the host launcher, see HostRun.java): prints
 * each AlertDialog the app shows (DIALOG) and acts on the latest one on the thread that owns it, as a
 * tap or key press is delivered there.
 *   dialog <n>                          taps item n (from 0) of the dialog's list
 *   dialog positive|negative|neutral    taps that button
 *   type <text>                         types text into the dialog's first empty text field
 */
package host;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class HostDialog {

    private static AlertDialog printed;

    /** Handles a "dialog" or "type" line; returns false for any other command. */
    static boolean command(String name, String argument) throws Exception {
        if (name.equals("dialog")) {
            tap(argument.trim());
        } else if (name.equals("type")) {
            type(argument);
        } else {
            return false;
        }
        return true;
    }

    /** Prints the latest dialog once it shows. Returns true when it printed one. */
    static boolean report() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || dialog == printed || !dialog.isShowing()) {
            return false;
        }
        printed = dialog;
        ShadowAlertDialog shadow = shadowOf(dialog);
        CharSequence[] items = dialog.getListView() != null ? shadow.getItems() : null;
        Host.print("DIALOG", shadow.getTitle() + ": " + (shadow.getMessage() != null ? shadow.getMessage() : "")
                + (items != null ? " " + Arrays.toString(items) : ""));
        return true;
    }

    public static void tap(String which) throws Exception {
        AlertDialog dialog = showing();
        if (dialog == null) {
            return;
        }
        Host.print("DIALOG", "tap " + which);
        onDialogThread(dialog, () -> {
            switch (which) {
                case "positive": dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); break;
                case "negative": dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); break;
                case "neutral": dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); break;
                default: shadowOf(dialog).clickOnItem(Integer.parseInt(which));
            }
        });
    }

    public static void type(String text) throws Exception {
        AlertDialog dialog = showing();
        if (dialog == null) {
            return;
        }
        EditText field = emptyField(dialog.getWindow().getDecorView());
        if (field == null) {
            Host.print("HOST", "the dialog has no empty text field");
            return;
        }
        Host.print("DIALOG", "type " + text);
        onDialogThread(dialog, () -> field.setText(text));
    }

    private static AlertDialog showing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            Host.print("HOST", "no dialog is showing");
            return null;
        }
        return dialog;
    }

    /** Runs the action on the dialog's own thread, then lets that thread handle what the action posted. */
    private static void onDialogThread(AlertDialog dialog, Runnable action) throws Exception {
        Looper looper = ReflectionHelpers.<Handler>getField(dialog, "mHandler").getLooper();
        Host.runOn(looper, action);
        Host.runOn(looper, () -> { });
    }

    private static EditText emptyField(View view) {
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText field = emptyField(((ViewGroup) view).getChildAt(i));
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }
}
