/*
 * Tests the list screen against a local MQTT broker on port 1883 and a running "python3
 * server.py", and starts, stops, freezes and resumes them with external commands. It covers broker
 * connection on reload, the screen without a network, recreation, schedule updates, the saved list
 * when the server hangs, and the double Back exit. Tests that change outside state undo it, in
 * finally blocks or by a closing publish.
 */
package com.iot.hng.smartplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.iot.hng.smartplus.dummy.ThingContent;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The list screen: start (J1), the list of things (J3) and leaving (J12). */
@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {
    /**
     * Expected first four rows for user "an", in the form given by Start.rows.
     */
    static final List<String> AN_ROWS = Arrays.asList(
            "1 | Đèn phòng khách | buttonoff | lightoff | clockoff",
            "2 | Công tắc quạt | switchon | - | clockon",
            "3 | Rèm lên | upoff | - | clockoff",
            "4 | Rèm xuống | downoff | - | clockoff");

    @After
    public void tearDown() throws Exception {
        Start.closeAll();
    }

    @Test
    public void startOrReloadConnectsToTheBrokerAndFollowsTheThingsTopics() throws Exception {
        // Stops the broker by exact process name, so the login that follows finds nothing to
        // connect to.
        new ProcessBuilder("pkill", "-x", "mosquitto").start().waitFor();
        ItemListActivity list = Start.login("an", "123456");
        assertFalse(list.client.isConnected());
        // Runs stubs/start and waits for it to exit before reloading; the next assertion expects
        // reload to reach a broker.
        new ProcessBuilder("stubs/start").start().waitFor();
        shadowOf(list).clickMenuItem(R.id.action_reload);
        assertTrue(list.client.isConnected());
        // Setting the status to 0 first means the later check can pass only because the published
        // message changed it.
        ThingContent.getItem(2).status = 0;
        Start.publish("iot/things/control/esp02", "3,4,2");
        // until polls up to 100 times, 100 ms apart, settling each time, so the message has about
        // ten seconds to arrive.
        assertTrue(Start.until(() -> ThingContent.getItem(2).status == 2));
    }

    @Test
    public void withoutNetworkTheScreenSaysSoAndConnectsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Utils.connectWifi return false.
        shadowOf(cm).setActiveNetworkInfo(null);
        ItemListActivity list = Start.launch();
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        // No MQTT client is ever created without a network.
        assertNull(list.client);
        shadowOf(list).clickMenuItem(R.id.action_reload);
        // Reloading while offline must finish without throwing.
        Start.settle();
    }

    @Test
    public void rotatingRecreatesTheList() {
        Start.login("an", "123456");
        // A second list instance is built while the user is logged in, and tracked so closeAll
        // disconnects its client.
        ActivityController<ItemListActivity> screen = Robolectric.buildActivity(ItemListActivity.class).setup();
        Start.lists.add(screen.get());
        // While the trap is set, any System.exit during recreation throws a SecurityException
        // instead of ending the test JVM.
        trapExit();
        try {
            screen.recreate();
        } finally {
            System.setSecurityManager(null);
        }
        // recreate replaces the instance, so the new one is tracked too.
        Start.lists.add(screen.get());
        Start.settle();
        assertEquals(AN_ROWS, Start.rows(screen.get()).subList(0, 4));
    }

    @Test
    public void listShowsTheUsersThingsAndReloads() throws Exception {
        ItemListActivity list = Start.login("an", "123456");
        assertEquals(AN_ROWS, Start.rows(list).subList(0, 4));

        // Gives thing 4 a schedule, then reloads the list and expects its clock icon to turn on.
        Start.publish("iot/things/schedule/esp02", "{\"id\":\"4\",\"schedules\":[{\"schedule\":\"2027/1/1, 8:0 AM\"}]}");
        Thread.sleep(500);
        shadowOf(list).clickMenuItem(R.id.action_reload);
        Start.settle();
        assertTrue(Start.rows(list).get(3).endsWith("clockon"));
        // Clears the schedule again so later tests see row 4 with "clockoff", as AN_ROWS expects.
        Start.publish("iot/things/schedule/esp02", "{\"id\":\"4\",\"schedules\":[]}");
    }

    @Test
    public void savedListShowsWhenTheServerDoesNotAnswer() throws Exception {
        Start.login("an", "123456");
        // Drops the open screens, while the saved preferences, including the stored list, stay
        // behind.
        Start.closeAll();
        // SIGSTOP freezes the server process, so requests hang until their timeout and the screen
        // falls back to the saved list.
        new ProcessBuilder("pkill", "-STOP", "-f", "python3 server.py").start().waitFor();
        try {
            ItemListActivity list = Start.launch();
            assertEquals(4, list.simpleItemRecyclerViewAdapter.getItemCount());
            assertEquals(AN_ROWS, Start.rows(list).subList(0, 4));
        } finally {
            // Resumes the server even when an assertion fails, so later tests are not left with a
            // frozen server.
            new ProcessBuilder("pkill", "-CONT", "-f", "python3 server.py").start().waitFor();
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        ItemListActivity list = Start.login("an", "123456");
        list.onBackPressed();
        assertEquals("Bấm nút Back thêm lần nữa để thoát", ShadowToast.getTextOfLatestToast());
        // Idling 2.1 s passes the two-second window, so the next press counts as a first press
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        list.onBackPressed();
        // The second press only re-armed the window; the app is still running.
        assertTrue(list.client.isConnected());
        trapExit();
        try {
            list.onBackPressed();
            fail("the app did not exit");
        } catch (SecurityException e) {
            // Exit status 0, taken from the trap's message.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertFalse(list.client.isConnected());
    }

    /**
     * Installs a security manager that permits every check except exit, which it turns into a
     * SecurityException carrying the status. Callers must reset it to null in a finally block.
     */
    static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }
}
