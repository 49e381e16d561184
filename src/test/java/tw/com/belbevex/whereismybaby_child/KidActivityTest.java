/*
 * Checks that the child screen shows the saved name and serial and that each of its three buttons
 * starts the expected screen, with setup also receiving the serial. Each started intent is then
 * used to build its target activity, so a screen that cannot start from that intent fails this
 * test.
 */
package tw.com.belbevex.whereismybaby_child;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KidActivityTest {

    @Test
    public void showsChildAndOpensSetupHistoryAndAdd() {
        // Preferences are written before the activity is built because onCreate reads them only
        // once; commit makes the write finish before the build.
        RuntimeEnvironment.getApplication().getSharedPreferences("kid", Context.MODE_PRIVATE).edit()
                .putString("childSerial", "00000007").putString("childName", "小明").commit();
        KidActivity activity = Robolectric.buildActivity(KidActivity.class).setup().get();
        assertEquals("小明", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("00000007", ((TextView) activity.findViewById(R.id.tv_serial)).getText().toString());

        activity.findViewById(R.id.bt_setup).performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own intent and not an earlier one.
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("00000007", setup.getStringExtra("serial"));
        Robolectric.buildActivity(SetupActivity.class, setup).setup();

        activity.findViewById(R.id.bt_history).performClick();
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        Robolectric.buildActivity(HistoryActivity.class, history).setup();

        activity.findViewById(R.id.bt_add).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddActivity.class.getName(), add.getComponent().getClassName());
        Robolectric.buildActivity(AddActivity.class, add).setup();
    }
}
