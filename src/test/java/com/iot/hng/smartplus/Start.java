/*
 * Serves both as a runnable entry point and as the shared helpers for the other Robolectric tests.
 * The start test logs in with the login and password system properties and prints the latest toast
 * and the list rows. The helpers launch screens, follow started intents, fill forms, wait for
 * background tasks and read rows back. The static lists record every app screen and test MQTT
 * client so closeAll can disconnect them between tests.
 */
package com.iot.hng.smartplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.iot.hng.smartplus.dummy.ThingContent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start (README): the app under Robolectric from the launcher, logged in with -Dlogin and -Dpassword; the tests' helpers. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Every list screen the helpers create, so closeAll can disconnect its MQTT client.
     */
    static final List<ItemListActivity> lists = new ArrayList<>();
    /**
     * Test-side MQTT clients opened by connect.
     */
    static final List<MqttClient> listeners = new ArrayList<>();

    @Test
    public void start() {
        // Missing properties default to "", so the login is refused and list ends up null.
        ItemListActivity list = login(System.getProperty("login", ""), System.getProperty("password", ""));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        if (list != null) for (String row : rows(list)) System.out.println(row);
    }

    static ItemListActivity launch() {
        // ThingContent is static and outlives a test, so it is cleared before each launch.
        ThingContent.ITEMS.clear();
        // A launcher intent, like a tap on the home-screen icon.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.iot.hng.smartplus");
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, launcher).setup().get();
        lists.add(list);
        settle();
        return list;
    }

    static ItemListActivity login(String user, String password) {
        ItemListActivity list = launch();
        Activity next = follow(list);
        // If the list started the login screen, this logs in; otherwise a saved user was already
        // signed in and the list is returned as it is.
        return next instanceof LoginActivity ? (ItemListActivity) logIn(next, user, password) : list;
    }

    static Activity logIn(Activity login, String user, String password) {
        fill(login, R.id.login, user, password);
        Activity next = follow(login);
        // Only a list screen is tracked and settled; on a refused login next is null.
        if (next instanceof ItemListActivity) {
            lists.add((ItemListActivity) next);
            settle();
        }
        return next;
    }

    /**
     * Subscribes a new client, and messages arriving on the client's thread are queued so a test
     * can poll them.
     */
    static BlockingQueue<String> listen(String topic) throws MqttException {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        connect().subscribe(topic, (t, message) -> messages.add(message.toString()));
        return messages;
    }

    static void publish(String topic, String payload) throws MqttException {
        // QoS 1 and not retained, so later subscribers do not receive an old value.
        connect().publish(topic, payload.getBytes(), 1, false);
    }

    static MqttClient connect() throws MqttException {
        // A fresh client id for each connection, so the broker keeps earlier clients connected.
        MqttClient client = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        listeners.add(client);
        return client;
    }

    /** Types the values into the screen's fields in order, presses the button and gives the latest toast. */
    static String fill(Activity screen, int button, String... values) {
        // The form is the first child of the content root, and its first children are assumed to
        // be the text fields in order, e.g. old, new and repeat on the change-password screen.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < values.length; i++) ((TextView) form.getChildAt(i)).setText(values[i]);
        screen.findViewById(button).performClick();
        settle();
        // If this action showed no toast, an earlier one is returned instead.
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Ends the MQTT clients, so no test hears another's. */
    static void closeAll() throws MqttException {
        for (ItemListActivity list : lists) {
            // App clients are disconnected only when one exists and is connected, which is not the
            // case after an offline start.
            if (list.client != null && list.client.isConnected()) list.client.disconnect();
        }
        for (MqttClient client : listeners) client.disconnect();
        lists.clear();
        listeners.clear();
    }

    /** Builds the activity that the given one started last, or null. */
    static Activity follow(Activity from) {
        // getNextStartedActivity removes the intent it returns, so following the same screen twice
        // gives null the second time.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        try {
            // The class is taken from the intent's component and the activity is run through
            // setup, the full create, start and resume sequence.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Activity followMenu(Activity from, int item) {
        shadowOf(from).clickMenuItem(item);
        return follow(from);
    }

    /** Lets the background tasks end and runs what they hand to the screen. */
    static void settle() {
        // Three rounds, because a result handled on the main thread can queue another task. Each
        // round queues a marker on the serial executor, waits up to 15 s for it to run and then
        // idles the main looper 20 ms, so posted results get delivered. The await result is
        // ignored, so a slow task only delays the round.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // At most 100 polls, 100 ms apart, each followed by settle; the final check decides the
        // result.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            settle();
        }
        return condition.getAsBoolean();
    }

    /** The list's rows as "number | name | status icon | verify lamp | clock". */
    static List<String> rows(ItemListActivity list) {
        // RecyclerView children are only the rows currently laid out, so rows beyond the visible
        // area are not listed.
        RecyclerView view = list.findViewById(R.id.item_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) view.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.id)).getText() + " | " + ((TextView) row.findViewById(R.id.content)).getText()
                    + " | " + icon(row, R.id.status) + " | " + icon(row, R.id.verifyStatus) + " | " + icon(row, R.id.schedule));
        }
        return rows;
    }

    static String icon(View row, int id) {
        ImageView image = row.findViewById(id);
        // "-" when no drawable is set; otherwise the name of the drawable's resource, e.g.
        // "lighton".
        return image.getDrawable() == null ? "-" : row.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
