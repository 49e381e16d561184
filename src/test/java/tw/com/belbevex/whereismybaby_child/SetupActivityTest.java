/*
 * Checks the setup screen. School times and the location source are written to the "kid"
 * preferences only on confirm and are shown again on the next opening. Renaming rejects blank or
 * unchanged names, then sends the new name to the server and saves it. The helpers open the screen
 * with a serial extra, read a button label, click a view by its text, and walk the options menu to
 * the rename dialog.
 */
package tw.com.belbevex.whereismybaby_child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SetupActivityTest extends ServerTest {

    SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("kid", Context.MODE_PRIVATE);

    /**
     * Passes the serial the same way KidActivity's setup button does, through the "serial" extra.
     */
    SetupActivity open(String serial) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class).putExtra("serial", serial);
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    String text(SetupActivity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    /**
     * findViewsWithText matches contained text, so when several views carry the words, the last
     * one in view order is clicked.
     */
    void click(SetupActivity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
    }

    @Test
    public void schoolHoursAndSourceAreSavedOnConfirmOnly() {
        SetupActivity activity = open("00000001");
        assertEquals("07：00", text(activity, R.id.bt_on_mon));
        assertEquals("16：00", text(activity, R.id.bt_off_tue));
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_hybrid)).isChecked());

        activity.findViewById(R.id.bt_on_mon).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(picker).getIs24HourView());
        picker.updateTime(8, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("08：05", text(activity, R.id.bt_on_mon));

        activity.findViewById(R.id.rb_gps).performClick();
        click(activity, R.string.confirm);
        assertTrue(activity.isFinishing());
        // Each day is stored as four semicolon-separated fields, on time then off time: Monday's
        // new 08:05 changed only the first two, and Tuesday's 16;00 matches its off button.
        assertEquals("08;05;12;00", info.getString("MonString", null));
        assertEquals("07;00;16;00", info.getString("TueString", null));
        assertEquals("07;00;12;00", info.getString("FriString", null));
        // Choosing GPS stores a source of 0; the -1 default shows that the key was written.
        assertEquals(0, info.getInt("source", -1));

        activity = open("00000001");
        assertEquals("08：05", text(activity, R.id.bt_on_mon));
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_gps)).isChecked());

        activity.findViewById(R.id.rb_network).performClick();
        click(activity, R.string.cancel);
        assertTrue(activity.isFinishing());
        // Cancel finishes the screen but leaves the source at 0, so the network choice made before
        // it is discarded.
        assertEquals(0, info.getInt("source", -1));
    }

    void rename(SetupActivity activity, String name) {
        // onCreateOptionsMenu is called by hand to fill a RoboMenu, giving the rename item to pass
        // to onOptionsItemSelected.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_rename);
        assertNotNull(item);
        activity.onOptionsItemSelected(item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text field is the first child of the appcompat custom panel and must start with the
        // saved name.
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(info.getString("childName", ""), input.getText().toString());
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted, so toasts are in place
        // when rename returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameChecksNameAndRecordsItOnServer() throws Exception {
        // answer is called directly, not over HTTP, to create and register the serial first, since
        // rename.php accepts only a serial that already has a name.
        final String serial = server.answer("/whereismybaby/createKid.php");
        server.answer("/whereismybaby/registerKid.php?name=A&serial=" + serial + "&password=p");
        info.edit().putString("childName", "小明").commit();
        SetupActivity activity = open(serial);
        assertEquals("小明", activity.getSupportActionBar().getSubtitle());

        rename(activity, " ");
        assertEquals(activity.getString(R.string.entername), ShadowToast.getTextOfLatestToast());
        rename(activity, "小明");
        assertEquals(activity.getString(R.string.namenotchange), ShadowToast.getTextOfLatestToast());
        assertEquals("小明", info.getString("childName", null));

        rename(activity, "小華 陳");
        // Both the server record and the saved name are awaited because the request completes
        // asynchronously; the subtitle is checked only after both.
        waitFor(() -> "小華 陳".equals(server.names.get(serial)));
        waitFor(() -> "小華 陳".equals(info.getString("childName", null)));
        assertEquals("小華 陳", activity.getSupportActionBar().getSubtitle());
    }
}
