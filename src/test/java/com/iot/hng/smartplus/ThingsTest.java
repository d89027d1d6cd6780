/*
 * Drives the app's list screen under Robolectric after logging in as one of two users, checking
 * each feature against the rows, detail text, dialogs, notifications and messages seen on topics
 * under iot/things. Tests that expect a publish subscribe with Start.listen before the tap that
 * triggers it, then wait up to five seconds. The helpers row, schedule and pick find a row's view,
 * build expected schedule JSON and fill the schedule dialog. Start.closeAll runs after each test.
 */
package com.iot.hng.smartplus;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Switch (J4), follow the boards (J5), schedule (J6), details (J7), add a thing (J8), Wi-Fi config (J10). */
@RunWith(RobolectricTestRunner.class)
public class ThingsTest {
    /**
     * Runs after every test, including one whose assertion threw.
     */
    @After
    public void tearDown() throws Exception {
        Start.closeAll();
    }

    @Test
    public void tappingANameShowsThatThingsDetails() {
        ItemListActivity list = Start.login("an", "123456");
        row(list, 0, R.id.content).performClick();
        // On the default narrow screen the click is expected to open a separate activity, which
        // Start.follow returns, holding the first thing of user an with no schedules.
        assertEquals("Đèn phòng khách\nHome: Nhà An\nFloor: Tầng 1\nPin: 5\nBoard: esp01\nSchedules: ", Start.text(Start.follow(list), R.id.item_detail));
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    public void onAWideScreenTheDetailsStandBesideTheList() {
        ItemListActivity list = Start.login("an", "123456");
        row(list, 3, R.id.content).performClick();
        Start.settle();
        // With a 900dp-wide screen no new activity is expected; the details land in the list
        // activity's own item_detail view.
        assertNull(Start.follow(list));
        assertTrue(Start.text(list, R.id.item_detail).startsWith("Rèm xuống\n"));
    }

    @Test
    public void anAddedThingShowsOnReturnAndSwitches() throws Exception {
        ItemListActivity list = Start.login("binh", "abcdef");
        Activity add = Start.followMenu(list, R.id.action_add_thing);
        // The third value is left empty, so the form refuses and Start.fill is expected to return
        // the error text.
        assertEquals("Fill in every field", Start.fill(add, R.id.add, "Quạt trần", "esp04", "", "3"));
        Start.fill(add, R.id.add, "Quạt trần", "esp04", "19", "3");
        assertTrue(add.isFinishing());
        // onRestart is called by hand to stand for coming back from the finished add screen before
        // the rows are read.
        list.onRestart();
        Start.settle();
        int last = Start.rows(list).size() - 1;
        // The new thing is expected last, switched off and without a schedule.
        assertTrue(Start.rows(list).get(last).endsWith(" | Quạt trần | switchoff | - | clockoff"));
        BlockingQueue<String> control = Start.listen("iot/things/control/esp04");
        row(list, last, R.id.status).performClick();
        // The new thing starts off, so the tap should send its pin 19 with a trailing 1, the value
        // that means on elsewhere in these tests.
        assertTrue(control.poll(5, SECONDS).endsWith(",19,1"));
    }

    @Test
    public void wifiConfigShowsTheBoardsAnswer() {
        Activity config = Start.followMenu(Start.login("an", "123456"), R.id.action_wifi_config);
        assertEquals("Enter the Wi-Fi name", Start.fill(config, R.id.send, "", "secret"));
        Start.fill(config, R.id.send, "home", "secret");
        assertEquals("Board 24:0a:c4:00:00:01 joined at 127.0.0.1", Start.text(config, R.id.answer));
        // Port 7999 is expected to get no answer, so the stub times out after 3 s; the property is
        // cleared at once so later runs use the default port again.
        System.setProperty("esptouch.port", "7999");
        Start.fill(config, R.id.send, "home", "secret");
        System.clearProperty("esptouch.port");
        assertEquals("No board answered", Start.text(config, R.id.answer));
    }

    /**
     * getChildAt gives null when that row is not laid out, so a bad position fails with a
     * NullPointerException here.
     */
    static View row(ItemListActivity list, int position, int id) {
        return ((ViewGroup) list.findViewById(R.id.item_list)).getChildAt(position).findViewById(id);
    }

    @Test
    public void tappingTheIconSwitchesTheThingAndTheServerKeepsIt() throws Exception {
        ItemListActivity list = Start.login("binh", "abcdef");
        BlockingQueue<String> control = Start.listen("iot/things/control/esp03");
        row(list, 0, R.id.status).performClick();
        // The kitchen light starts on, so the tap sends a trailing 2 and the row flips to
        // buttonoff at once.
        assertEquals("5,5,2", control.poll(5, SECONDS));
        assertTrue(Start.rows(list).get(0).startsWith("1 | Đèn bếp | buttonoff"));
        // Lets real time pass and runs main-looper tasks due within 2 s; the row must still read
        // buttonoff afterwards.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Start.settle();
        assertTrue(Start.rows(list).get(0).startsWith("1 | Đèn bếp | buttonoff"));
        row(list, 0, R.id.status).performClick();
        assertEquals("5,5,1", control.poll(5, SECONDS));
        assertTrue(Start.rows(list).get(0).startsWith("1 | Đèn bếp | buttonon"));
    }

    @Test
    public void controlAndVerifyMessagesFromTheBoardsUpdateTheList() throws Exception {
        ItemListActivity list = Start.login("binh", "abcdef");
        NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each step holds the trailing value to publish, the expected status and the notification
        // text; substring(5) drops "light", so step "2" expects "1 | Đèn bếp | buttonoff |
        // lightoff | clockoff".
        for (String[] step : new String[][]{{"2", "lightoff", "Đèn bếp  ngưng hoạt động"}, {"1", "lighton", "Đèn bếp  đã hoạt động"}}) {
            Start.publish("iot/things/control/esp03", "5,5," + step[0]);
            assertTrue(Start.until(() -> Start.rows(list).get(0).equals(
                    "1 | Đèn bếp | button" + step[1].substring(5) + " | " + step[1] + " | clockoff")));
            // Both steps read notification id 101010, so each message is expected to update the
            // same notification.
            Notification notification = shadowOf(notifications).getNotification(101010);
            assertEquals(step[2], notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void setResetAndCancelTheSchedules() throws Exception {
        ItemListActivity list = Start.login("an", "123456");
        BlockingQueue<String> published = Start.listen("iot/things/schedule/esp02");
        // Day 2 at 7:05 with offEveryDay false expects "2, 7:5 AM" (minutes not padded), status 1
        // and everyday NO.
        String first = schedule("2, 7:5 AM", "1", "NO");
        pick(list, 2, 7, 5, false, DialogInterface.BUTTON_POSITIVE);
        // The payload names the third row's thing (id 3) and lists all its schedules.
        assertEquals("{\"id\":\"3\",\"schedules\":[" + first + "]}", published.poll(5, SECONDS));
        assertTrue(Start.rows(list).get(2).endsWith("clockon"));

        shadowOf(list).clickMenuItem(R.id.action_reload);
        Start.settle();
        // After a reload the clock icon must still show the saved schedule.
        assertTrue(Start.rows(list).get(2).endsWith("clockon"));
        pick(list, 3, 19, 30, true, DialogInterface.BUTTON_POSITIVE);
        // Day 3 at 19:30 with offEveryDay true expects "3, 7:30 PM", status 2 and everyday YES,
        // appended after the first.
        assertEquals("{\"id\":\"3\",\"schedules\":[" + first + "," + schedule("3, 7:30 PM", "2", "YES") + "]}", published.poll(5, SECONDS));

        pick(list, 3, 19, 30, false, DialogInterface.BUTTON_NEGATIVE);
        // The negative button must publish nothing within one second.
        assertNull(published.poll(1, SECONDS));
        pick(list, 3, 19, 30, false, DialogInterface.BUTTON_NEUTRAL);
        // The neutral button is expected to clear every schedule and turn the clock off.
        assertEquals("{\"id\":\"3\",\"schedules\":[]}", published.poll(5, SECONDS));
        assertTrue(Start.rows(list).get(2).endsWith("clockoff"));
    }

    /**
     * The expected schedule always falls in January 2027 on pin index 4 of esp02 with turned NO;
     * when is "day, hour:minute AM/PM".
     */
    static String schedule(String when, String status, String everyday) {
        return "{\"schedule\":\"2027/1/" + when + "\",\"pinIdx\":\"4\",\"esp_code\":\"esp02\",\"status\":\"" + status
                + "\",\"everyday\":\"" + everyday + "\",\"turned\":\"NO\"}";
    }

    static void pick(ItemListActivity list, int day, int hour, int min, boolean offEveryDay, int button) {
        Calendar at = Calendar.getInstance();
        // Month 0 is January; seconds keep the current time's value.
        at.set(2027, 0, day, hour, min);
        list.custom.setDate(at);
        row(list, 2, R.id.schedule).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> boxes = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(boxes, "Turn on (else off)", View.FIND_VIEWS_WITH_TEXT);
        // The "Turn on" box is searched first, so it sits at index 0 and "Every day" at index 1;
        // one flag sets both, giving off every day or on once.
        dialog.getWindow().getDecorView().findViewsWithText(boxes, "Every day", View.FIND_VIEWS_WITH_TEXT);
        ((CheckBox) boxes.get(0)).setChecked(!offEveryDay);
        ((CheckBox) boxes.get(1)).setChecked(offEveryDay);
        dialog.getButton(button).performClick();
        Start.settle();
    }
}
