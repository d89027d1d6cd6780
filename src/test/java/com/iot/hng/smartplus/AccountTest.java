/*
 * Drives the login, change-password and logout screens end to end through Start's helpers, against
 * a server that accepts an/123456 and binh/abcdef. Each step clicks real buttons, settles the
 * background requests and checks the latest toast, the saved preferences and the rows on screen.
 * The password test changes binh's password on the server and sets it back at the end.
 */
package com.iot.hng.smartplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.iot.hng.smartplus.dummy.ThingContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in (J2), change password (J9) and log out (J11). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The application context reads the same preferences that the activities write.
     */
    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Disconnects every MQTT client and forgets the tracked screens, so no test hears
        // another's messages.
        Start.closeAll();
    }

    @Test
    public void firstStartLogsInAndRefusesWrongOrEmptyFields() {
        // With no saved user, the list screen starts the login screen, which follow builds.
        Activity login = Start.follow(Start.launch());
        assertTrue(login instanceof LoginActivity);
        // Null means no activity was started, because the empty password never reached the server.
        assertNull(Start.logIn(login, "an", ""));
        assertEquals("Enter the user name and password", ShadowToast.getTextOfLatestToast());
        assertNull(Start.logIn(login, "an", "wrong"));
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        // A refused login leaves the saved user empty.
        assertEquals("", SaveSharedPreference.getUserName(app));

        ItemListActivity list = (ItemListActivity) Start.logIn(login, "an", "123456");
        assertEquals("an", SaveSharedPreference.getUserName(app));
        assertEquals("123456", SaveSharedPreference.getPassword(app));
        // Only the first four rows are compared, so any further rows do not affect the result.
        assertEquals(ItemListActivityTest.AN_ROWS, Start.rows(list).subList(0, 4));
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheOldPassword() {
        ItemListActivity list = Start.login("binh", "abcdef");
        Activity change = Start.followMenu(list, R.id.action_changepass);
        // Each call rewrites all three fields, so earlier input does not carry over between
        // attempts.
        assertEquals("Fill in every field", changePassword(change, "abcdef", "", ""));
        assertEquals("The new passwords differ", changePassword(change, "abcdef", "new1", "new2"));
        assertEquals("Wrong old password", changePassword(change, "wrong", "new1", "new1"));
        // Only an OK answer finishes the screen.
        assertFalse(change.isFinishing());
        assertEquals("Password changed", changePassword(change, "abcdef", "new1", "new1"));
        assertTrue(change.isFinishing());
        assertEquals("new1", SaveSharedPreference.getPassword(app));

        // Confirming logout starts the login screen, which the old password must no longer open.
        Activity login = Start.follow(logOut(list, DialogInterface.BUTTON_POSITIVE));
        assertNull(Start.logIn(login, "binh", "abcdef"));
        ItemListActivity next = (ItemListActivity) Start.logIn(login, "binh", "new1");
        // Restores abcdef so the server-side account is back at its starting password for later
        // runs.
        assertEquals("Password changed", changePassword(Start.followMenu(next, R.id.action_changepass), "new1", "abcdef", "abcdef"));
    }

    @Test
    public void logOutAsksFirstThenClearsTheUserAndAnotherUserSeesTheirs() {
        ItemListActivity list = Start.login("an", "123456");
        // Declining keeps the user and the four things, and starts no activity.
        logOut(list, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("an", SaveSharedPreference.getUserName(app));
        assertEquals(4, ThingContent.ITEMS.size());
        // Null confirms that the cancelled logout started nothing.
        assertNull(Start.follow(list));

        Activity login = Start.follow(logOut(list, DialogInterface.BUTTON_POSITIVE));
        assertTrue(login instanceof LoginActivity);
        assertEquals("", SaveSharedPreference.getUserName(app));
        assertEquals("", SaveSharedPreference.getPassword(app));
        // Logout also empties the shared ThingContent list.
        assertEquals(0, ThingContent.ITEMS.size());
        ItemListActivity other = (ItemListActivity) Start.logIn(login, "binh", "abcdef");
        assertEquals("1 | Đèn bếp | buttonon | lighton | clockoff", Start.rows(other).get(0));
        assertEquals("2 | Ổ cắm | switchoff | - | clockoff", Start.rows(other).get(1));
    }

    /**
     * Opens the logout menu, presses the chosen button of the dialog it shows and lets pending
     * work finish. It returns the same list, so the caller can follow it to the login screen.
     */
    static ItemListActivity logOut(ItemListActivity list, int answer) {
        shadowOf(list).clickMenuItem(R.id.action_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        Start.settle();
        return list;
    }

    /**
     * Values go to the form's first three fields in order: old, new, then repeated.
     */
    static String changePassword(Activity change, String old, String password, String repeated) {
        return Start.fill(change, R.id.change, old, password, repeated);
    }
}
