/*
 * Drives AccountSettingsActivity as it is reached from the main screen, using the intent that
 * MainActivity starts for a result. The first test seeds the ACCOUNT preferences before opening
 * the screen. It then checks the loaded fields, the save bar that an edit opens and the Required
 * field errors on save. It also checks the show-password box and the email row that follows the
 * autodiscover switch. The second test walks through the download dialog shown on open, the help
 * action and a save with no active network. Both tests rely on AppTestBase for the context, looper
 * idling and the class-loader fix.
 */
package it.mp.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import it.mp.calendar.sync.util.ObscuredSharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the account settings screen. */
public class AccountSettingsTest extends AppTestBase {

    /**
     * Opens the screen with the same intent the main screen's button starts. It applies
     * useSandboxClassLoader before any test step can show a dialog.
     */
    private AccountSettingsActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_account_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup().get();
        useSandboxClassLoader(activity);
        return activity;
    }

    private EditText field(AccountSettingsActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    @Test
    public void storedValuesLoadAndAnEditOpensTheSaveBar() {
        // Written through ObscuredSharedPreferences into the same ACCOUNT file the screen reads.
        // This happens before open(), so the screen finds the values as it is created.
        ObscuredSharedPreferences.getPrefs(context, "ACCOUNT", 0).edit().putString("SERVER_NAME", "localhost")
                .putString("USER", "mario").putString("PASSWORD", "Secret1").putBoolean("AUTO_DISCOVER", true).apply();
        AccountSettingsActivity activity = open();

        assertEquals("localhost", field(activity, R.id.et_server_name).getText().toString());
        assertEquals("mario", field(activity, R.id.et_user).getText().toString());
        // The status reads ko when only these four values are stored.
        assertEquals("ko", ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        assertTrue(((Switch) activity.findViewById(R.id.sw_auto_discover)).isChecked());
        // The email row stays hidden while autodiscover is on.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_outlook_email).getVisibility());
        // A stored password can't be revealed.
        assertFalse(activity.findViewById(R.id.cb_show_password).isEnabled());
        // No save bar exists until a field is edited.
        assertNull(activity.findViewById(R.id.action_mode_close_button));

        // Clearing the user is the edit that brings up the bar. Its close button is the save
        // action, and the last child of its parent holds the bar's title.
        field(activity, R.id.et_user).setText("");
        View confirm = activity.findViewById(R.id.action_mode_close_button);
        ViewGroup bar = (ViewGroup) confirm.getParent();
        assertEquals("save", ((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString());

        // Clearing the password as well lets one click show errors on both fields. The server name
        // keeps its stored value and gets no error.
        field(activity, R.id.et_password).setText("");
        confirm.performClick();
        assertEquals("Required field", field(activity, R.id.et_user).getError().toString());
        assertEquals("Required field", field(activity, R.id.et_password).getError().toString());
        assertNull(field(activity, R.id.et_server_name).getError());

        CheckBox showPassword = (CheckBox) activity.findViewById(R.id.cb_show_password);
        // Editing the password enables the box that was disabled while the stored password was
        // shown.
        assertTrue(showPassword.isEnabled());
        showPassword.setChecked(true);
        // Checked gives the visible-password variation and unchecked goes back to the hidden one,
        // both combined with TYPE_CLASS_TEXT.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field(activity, R.id.et_password).getInputType());
        showPassword.setChecked(false);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field(activity, R.id.et_password).getInputType());

        Switch autoDiscover = (Switch) activity.findViewById(R.id.sw_auto_discover);
        // Turning autodiscover off shows the email row, and a save then requires the email.
        autoDiscover.setChecked(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_outlook_email).getVisibility());
        confirm.performClick();
        assertEquals("Required field", field(activity, R.id.et_outlook_email).getError().toString());
        autoDiscover.setChecked(true);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_outlook_email).getVisibility());
    }

    @Test
    public void helpDownloadDialogAndNoNetwork() {
        AccountSettingsActivity activity = open();

        // No calendar app is installed, so the screen offers it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.dialog_download_message), shadowOf(dialog).getMessage().toString());
        // The positive button starts a market: intent for a calendar app; idle runs the queued
        // click handling first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.google.android.calendar", shadowOf(activity).getNextStartedActivity().getDataString());

        field(activity, R.id.et_server_name).setText("localhost");
        // With a server name filled in, the help action starts a view intent on the help page.
        activity.findViewById(R.id.action_help).performClick();
        assertEquals("https://help.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        field(activity, R.id.et_user).setText("mario");
        field(activity, R.id.et_password).setText("Secret1");
        // A null active network makes the save stop with a toast instead of contacting the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.action_mode_close_button).performClick();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }
}
