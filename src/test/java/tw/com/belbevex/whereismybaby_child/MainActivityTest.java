/*
 * Drives the first screen against the local KidServer. On a first start the screen must show a
 * serial handed out by the server or a network-issue text. Registration must check its inputs,
 * send the name and password, and on success save them and open the child screen. A start with a
 * saved serial must skip the server entirely. Tests read the server's handedOut, names, passwords
 * and requests to see what actually reached it.
 */
package tw.com.belbevex.whereismybaby_child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ServerTest {

    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences info = context.getSharedPreferences("kid", Context.MODE_PRIVATE);

    /**
     * Resolves the launcher intent through the package manager and checks that it targets
     * MainActivity, so these tests also fail if another activity becomes the entry point.
     */
    MainActivity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Returns once tv_serial holds any text, which is either the fetched serial or the
     * network-issue message.
     */
    MainActivity launchWithSerial() throws Exception {
        final MainActivity activity = launch();
        waitFor(() -> activity.tv_serial.length() > 0);
        return activity;
    }

    void register(MainActivity activity, String name, String password, String password2) {
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_password2)).setText(password2);
        activity.findViewById(R.id.bt_register).performClick();
    }

    @Test
    public void firstStartShowsNewSerialOrNetworkIssue() throws Exception {
        String shown = launchWithSerial().tv_serial.getText().toString();
        // KidServer numbers serials from 00000001 with %08d, so each test's first start sees the
        // first serial handed out.
        assertEquals(server.handedOut.get(0), shown);

        server.stop();
        MainActivity offline = launchWithSerial();
        assertEquals(context.getString(R.string.network_issue), offline.tv_serial.getText().toString());
        server.start();
        register(offline, "小明", "pw", "pw");
        assertEquals("尚未取得兒童編號，請關掉app後重新開啟。", ShadowToast.getTextOfLatestToast());
        // Only the first createKid request was recorded: the offline launch never reached the
        // server and the refused registration sent nothing.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void registerSavesChildAndOpensKidActivity() throws Exception {
        final MainActivity activity = launchWithSerial();
        String serial = server.handedOut.get(0);
        // The space and ampersand test URL encoding: sent raw, "p&w 1" would be split by the
        // server into the password "p" and a stray key.
        register(activity, "小明 王", "p&w 1", "p&w 1");
        waitFor(() -> activity.isFinishing());

        assertEquals("小明 王", server.names.get(serial));
        assertEquals("p&w 1", server.passwords.get(serial));
        assertEquals(serial, info.getString("childSerial", null));
        assertEquals("小明 王", info.getString("childName", null));
        assertEquals(KidActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerChecksShowToastsAndSaveNothing() throws Exception {
        final MainActivity activity = launchWithSerial();
        register(activity, "小明", "", "pw");
        assertEquals(context.getString(R.string.input_incomplete), ShadowToast.getTextOfLatestToast());
        register(activity, "小明", "pw", "pw2");
        assertEquals(context.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());

        // The text "null" in childSerialNumber gets the same no-serial toast as an offline start.
        activity.childSerialNumber = "null";
        register(activity, "小明", "pw", "pw");
        assertEquals("尚未取得兒童編號，請關掉app後重新開啟。", ShadowToast.getTextOfLatestToast());

        // A serial never handed out makes registerKid.php answer "0", which must show the failure
        // toast and leave everything unsaved.
        activity.childSerialNumber = "99999999";
        register(activity, "小明", "pw", "pw");
        waitFor(() -> context.getString(R.string.registration_fail).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(server.names.isEmpty());
        assertFalse(info.contains("childSerial"));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterStartOpensKidActivityWithoutServer() {
        info.edit().putString("childSerial", "00000001").commit();
        MainActivity activity = launch();

        assertTrue(activity.isFinishing());
        assertEquals(KidActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.requests.isEmpty());
    }
}
