/*
 * Shows the user's list of controllable things, loaded from a server by HTTP POST and kept current
 * over MQTT. onCreate connects the MQTT client and may first fill the shared ThingContent.ITEMS
 * list from a saved JSON copy. It then starts reloadFromServer, whose onPostExecute rebuilds ITEMS
 * and attaches a new adapter. Messages under iot/things/ update status fields in ITEMS. Row taps
 * publish control messages, and the date-time picker built by setCalendar publishes schedule
 * lists; both act on the row stored in selectedPosition. The client, options, selectedPosition and
 * the static showLoading flag are shared by these paths.
 */
package com.iot.hng.smartplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iot.hng.smartplus.dummy.ThingContent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * An activity representing a list of Items. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link ItemDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
public class ItemListActivity extends AppCompatActivity {
    /**
     * Each pair holds the off image at index 0 and the on image at index 1. Callers index with
     * status % 2, so status 1 picks the on image and status 0 or 2 picks the off image.
     */
    static public int[] statusImages = {R.drawable.lightoff, R.drawable.lighton};
    static public int[] scheduleImages = {R.drawable.clockoff, R.drawable.clockon};
    static public int[] buttonImages = {R.drawable.buttonoff, R.drawable.buttonon};
    static public int[] switchImages = {R.drawable.switchoff, R.drawable.switchon};
    static public int[] arrowUpImages = {R.drawable.upoff, R.drawable.upon};
    static public int[] arrowDownImages = {R.drawable.downoff, R.drawable.downon};

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    /**
     * Starts out wrapping ThingContent.ITEMS. reloadFromServer and readFile assign a new instance
     * and attach it to the list view, so other code must read this field at call time rather than
     * keep its own reference.
     */
    SimpleItemRecyclerViewAdapter simpleItemRecyclerViewAdapter = new SimpleItemRecyclerViewAdapter(ThingContent.ITEMS);
    /**
     * Cast to RecyclerView whenever an adapter is attached.
     */
    View recyclerView;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mFileProgressDialog;
    /**
     * Holds the most recent load task; each reloadListThingsFromServer call replaces it without
     * cancelling the one before.
     */
    private reloadFromServer asynctaskServer;
    Context context;


    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read by onPreExecute to decide whether the progress dialog is shown. It is set true for
     * loads the user starts and false for the delayed reload after a status tap.
     */
    private static boolean showLoading;
    private static boolean subscribed;

    /**
     * Index into ThingContent.ITEMS of the row last tapped. The picker callbacks and the control
     * publish read it, so it must be set before custom.showDialog is called or a message is
     * published.
     */
    int selectedPosition;
    Boolean selectedSchedule = true;
    /**
     * Built in onSet as year/month/day, hour:min AM_PM, and cleared when a schedule icon is
     * tapped.
     */
    String selectedDateTime = "";
    CustomDateTimePicker custom;

    IMqttToken token;
    MqttClient client = null;
    /**
     * Shared by every connect call in this class. mqttConnect fills in the credentials and session
     * flag, so the reconnects in the click handlers and picker depend on mqttConnect having run
     * first.
     */
    MqttConnectOptions options = new MqttConnectOptions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The layout must be set before findViewById is used for the toolbar and the list.
        setContentView(R.layout.activity_item_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recyclerView =  findViewById(R.id.item_list);

        // All setup, including the login redirect and the date-time picker, runs only when
        // Utils.connectWifi returns true; otherwise only a toast is shown.
        if(Utils.connectWifi(context)){

            mqttConnect();

            // The cached JSON is rendered only when the shared list is still empty and a saved
            // copy exists. The server load started next clears the list and rebuilds it.
            if( ThingContent.ITEMS.size()==0 && SaveSharedPreference.getPrefJson(context)!=""){
                readFile();//read data from pref store for rendering first
            }

            // A progress dialog is shown for this first load.
            showLoading = true;
            reloadListThingsFromServer();

            // If there is no any user saved, go to login page.
            if(SaveSharedPreference.getUserName(ItemListActivity.this).length() == 0){
                Intent i = new Intent(context, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }

            // setCalendar also sets mTwoPane, so two-pane detection happens only on this path.
            setCalendar();

            Global.firstTime=true;

        }else{
            Toast.makeText(this,"Network error", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Copies the credentials into the shared options on every call. It creates a new client only
     * when none exists or the current one is disconnected. Each new client gets a generated id and
     * in-memory persistence, connects synchronously and subscribes to every topic under
     * iot/things/. MqttException is only printed, so the field can hold an unconnected client that
     * a later call replaces.
     */
    void mqttConnect(){
        // With a clean session set to false, the broker keeps session state for this client id
        // between connections.
        options.setCleanSession(false);
        options.setUserName(getString(R.string.mqtt_user)); //username
        options.setPassword(getString(R.string.mqtt_password).toCharArray()); //password

        if(client==null || !client.isConnected()){
            try {
                // Create a client instance
                client = new MqttClient("tcp://" + getString(R.string.mqtt_server) + ":" + getString(R.string.mqtt_port), MqttClient.generateClientId(),  new MemoryPersistence());

                // The callback is registered before connect and subscribe, so messages that arrive
                // right after subscribing reach it.
                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage msg) throws Exception {
                        // handle message
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateThingList(topic, msg.toString());
                            }
                        });

                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
                client.connect(options);
                client.subscribe("iot/things/#");
            }catch (MqttException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses a comma-separated payload: field 0 is matched against each item's thing id, and field
     * 2 is parsed as an integer. For example, "T1,4,1" on a control topic sets status 1 on every
     * item whose thing is "T1". Any exception, such as a payload with fewer than three fields, is
     * caught and printed.
     */
    public void updateThingList(String ntopic, String mqttMsg){
        try {
            System.out.println("topic " + ntopic);
            // Matching uses indexOf, so any topic containing the prefix matches, for example
            // iot/things/control/abc.
            if(ntopic.indexOf("iot/things/control")!=-1){
                // The control branch only changes the model; the adapter is not notified here.
                String[] b = mqttMsg.split(",");
                for(int i=0;i<ThingContent.ITEMS.size();i++){
                    System.out.println("id " + ThingContent.ITEMS.get(i).thing);
                    if(ThingContent.ITEMS.get(i).thing.equals(b[0])){
                        ThingContent.ITEMS.get(i).status = Integer.parseInt(b[2]);
                    }
                }
            }else if(ntopic.indexOf("iot/things/verify") != -1 ){
                String[] b = mqttMsg.split(",");
                for(int i=0;i<ThingContent.ITEMS.size();i++){
                    System.out.println("id " + ThingContent.ITEMS.get(i).thing);
                    // Each matching item is updated, redrawn and announced with its own
                    // notification.
                    if(ThingContent.ITEMS.get(i).thing.equals(b[0])){
                        ThingContent.ITEMS.get(i).verifystatus = Integer.parseInt(b[2]);
                        simpleItemRecyclerViewAdapter.notifyDataSetChanged(); //reload j by state
                        notifyThis("Smart Home Plus", ThingContent.ITEMS.get(i).thing_name+" "+(ThingContent.ITEMS.get(i).verifystatus==1?"đã hoạt động":"ngưng hoạt động"));
                    }
                }
            }
        }catch (Exception e){
            System.out.println("Error "+e.toString());
        }
    }

    /**
     * Every notification uses the fixed id 101010, so a new one replaces the previous one instead
     * of adding another.
     */
    public void notifyThis(String title, String message) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        b.setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.appicon)
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(message);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(101010, b.build());
    }

    public void setCalendar(){
            // The detail container exists only in the large-screen layouts.
            if (findViewById(R.id.item_detail_container) != null) {
                // The detail container view will be present only in the
                // large-screen layouts.
                // If this view is present, then the
                // activity should be in two-pane mode.
                mTwoPane = true;
            }
            // Builds the picker once. onSet appends one schedule entry for the selected row and
            // publishes the full list. onReset empties the list and publishes an empty array. Both
            // then redraw the adapter.
            custom = new CustomDateTimePicker(this,
                    new CustomDateTimePicker.ICustomDateTimeListener() {
                        @Override
                        public void onSet(Dialog dialog, Calendar calendarSelected,
                                          Date dateSelected, int year, String monthFullName,
                                          String monthShortName, int monthNumber, int date,
                                          String weekDayFullName, String weekDayShortName,
                                          int hour24, int hour12, int min, int sec,
                                          String AM_PM, String status, String everyday) {

                            // monthNumber is shifted by one, and minutes are not zero-padded, so
                            // month index 0, hour12 3 and min 5 give ".../1/..., 3:5 PM".
                            selectedDateTime = year + "/"
                                    + (monthNumber + 1) + "/"
                                    + calendarSelected.get(Calendar.DAY_OF_MONTH)
                                    + ", " + hour12 + ":" + min
                                    + " " + AM_PM;

                            // cap nhat hen gio
                            Global.scheduleLoginFlag=false;
                            //delete loi [ ] cuoi chuoi neu co
                            ThingContent.getItem(selectedPosition).schedule = ThingContent.getItem(selectedPosition).schedule.replace("[", "");
                            ThingContent.getItem(selectedPosition).schedule = ThingContent.getItem(selectedPosition).schedule.replace("]", "");

                            ThingContent.getItem(selectedPosition).schedule = ThingContent.getItem(selectedPosition).schedule + ",{\"schedule\":\""+selectedDateTime+"\",\"pinIdx\":\""+ThingContent.getItem(selectedPosition).pinIdx+"\",\"esp_code\":\""+ThingContent.getItem(selectedPosition).esp_code+"\",\"status\":\""+status+"\",\"everyday\":\""+everyday+"\",\"turned\":\"NO\"}";

                            try {
                                // Both branches publish the same payload at QoS 2, not retained,
                                // on iot/things/schedule/ plus the item's esp_code. The else
                                // branch first reconnects with the shared options.
                                if (client.isConnected()) {
                                    String schedules = "{\"id\":\"" + ThingContent.getItem(selectedPosition).thing + "\",\"schedules\":[" + Utils.removeFirstComma(ThingContent.getItem(selectedPosition).schedule) + "]}";
                                    client.publish("iot/things/schedule/"+ThingContent.getItem(selectedPosition).esp_code, schedules.getBytes(Charset.defaultCharset()), 2, false);
                                }else{
                                    client.connect(options);
                                    String schedules = "{\"id\":\"" + ThingContent.getItem(selectedPosition).thing + "\",\"schedules\":[" + Utils.removeFirstComma(ThingContent.getItem(selectedPosition).schedule) + "]}";
                                    client.publish("iot/things/schedule/"+ThingContent.getItem(selectedPosition).esp_code, schedules.getBytes(Charset.defaultCharset()), 2, false);
                                }
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                            simpleItemRecyclerViewAdapter.notifyDataSetChanged(); //reload j by state

                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onReset(){

                            // Clears the local copy so the schedule icon shows as off, then sends
                            // an empty schedules array for this thing.
                            ThingContent.getItem(selectedPosition).schedule = "";

                            // cap nhat hen gio EMTY
                            try {
                                if (client.isConnected()) {
                                    String schedules = "{\"id\":\""+ThingContent.getItem(selectedPosition).thing+"\",\"schedules\":[]}";
                                    client.publish("iot/things/schedule/"+ThingContent.getItem(selectedPosition).esp_code, schedules.getBytes(Charset.defaultCharset()), 2, false);
                                }else{
                                    client.connect(options);
                                    String schedules = "{\"id\":\""+ThingContent.getItem(selectedPosition).thing+"\",\"schedules\":[]}";
                                    client.publish("iot/things/schedule/"+ThingContent.getItem(selectedPosition).esp_code, schedules.getBytes(Charset.defaultCharset()), 2, false);
                                }
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                            simpleItemRecyclerViewAdapter.notifyDataSetChanged(); //reload j by state

                        }

                    });
            // Uses 24-hour display and defaults to the current date and time.
            custom.set24HourFormat(true);
            //Set current date as default date
            custom.setDate(Calendar.getInstance());
    }

    boolean doubleBackToExitPressedOnce = false;

    /**
     * A first press arms the flag and shows a toast, and a Handler clears the flag after 2000 ms.
     * A second press within that window disconnects and closes the MQTT client, finishes the
     * activity and ends the process.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            if (client != null) {
                try {
                    client.disconnect();
                    client.close();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            finish();
            System.exit(0);
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Bấm nút Back thêm lần nữa để thoát", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The checks are independent ifs, and every selection still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_wifi_config) {
            Intent i = new Intent(context, SmartConfigActivity.class);
            startActivity(i);
        }

        if (id == R.id.action_add_thing) {
            Intent i = new Intent(context, AddThingActivity.class);
            startActivity(i);
        }

        // Same sequence as onRestart: a load with the dialog shown, a reconnect if needed, and a
        // new server load.
        if (id == R.id.action_reload) {
            showLoading = true;
            mqttConnect();
            reloadListThingsFromServer();
            // Redraws the rows that are already loaded; the async load replaces them when it
            // finishes.
            simpleItemRecyclerViewAdapter.notifyDataSetChanged();// important
        }

        if (id == R.id.action_changepass) {
            Intent i = new Intent(context, ChangePassActivity.class);
            startActivity(i);
        }

        if (id == R.id.action_logout) {
            new AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage("Bạn có muốn thoát?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // On confirm, clears the shared list, blanks the stored user name and
                        // password, and opens the login screen.
                        public void onClick(DialogInterface dialog, int which) {
                            ThingContent.ITEMS.clear();
                            simpleItemRecyclerViewAdapter.notifyDataSetChanged();

                            Intent i = new Intent(context, LoginActivity.class);
                            SaveSharedPreference.setUserName(context, "");
                            SaveSharedPreference.setPassword(context, "");
                            startActivity(i);
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
        return super.onOptionsItemSelected(item);
    }


    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.setAdapter(simpleItemRecyclerViewAdapter);
    }


    /**
     * Keeps the list reference it was given, not a copy, so changes to ThingContent.ITEMS appear
     * after a notify. Each row shows a sequence number, a status image, an optional verify image,
     * a schedule icon and the name.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<ThingContent.ThingItem> mValues;

        public SimpleItemRecyclerViewAdapter(List<ThingContent.ThingItem> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Rows are bound only while the list has entries.
            if(mValues.size()>0) {
                holder.mItem = mValues.get(position);
                holder.mIdView.setText(mValues.get(position).seq);

                // Image choice: type 2 with pinIdx "4" uses the up arrow and pinIdx "16" the down
                // arrow, types 3 and 4 use the switch, and anything else uses the button. The same
                // rule is repeated in the status click handler.
                if(mValues.get(position).thingtype==2 && mValues.get(position).pinIdx.equals("4")){
                    holder.mStatusImageView.setImageResource(arrowUpImages[mValues.get(position).status % 2]);
                }else if(mValues.get(position).thingtype==2 && mValues.get(position).pinIdx.equals("16")){
                    holder.mStatusImageView.setImageResource(arrowDownImages[mValues.get(position).status % 2]);
                }else if(mValues.get(position).thingtype==3 || mValues.get(position).thingtype==4) {
                    holder.mStatusImageView.setImageResource(switchImages[mValues.get(position).status % 2]);
                }else{
                    holder.mStatusImageView.setImageResource(buttonImages[mValues.get(position).status % 2]);
                }

                // The verify image is set only when have_verify is 1; otherwise this view is not
                // touched here.
                if(mValues.get(position).have_verify==1) {
                    holder.mVerifyStatusImageView.setImageResource(statusImages[mValues.get(position).verifystatus % 2]);
                }
                System.out.println("mValues.get(position).thingtype "+mValues.get(position).thingtype+", mValues.get(position).pinIdx: "+mValues.get(position).pinIdx);

                // The clock shows as on when the schedule string is non-empty.
                holder.mScheduleImageView.setImageResource((mValues.get(position).schedule != null && !mValues.get(position).schedule.equals(""))?scheduleImages[1]:scheduleImages[0]);
                // replaceFirst(".$","") drops the last character, which removes the space appended
                // to thing_name during parsing: "Lamp " becomes "Lamp".
                holder.mContentView.setText(mValues.get(position).thing_name.replaceFirst(".$",""));

                holder.mContentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the row and its name for other screens. Both the fragment and the
                        // activity receive the thing id under "item_id".
                        selectedPosition = position;
                        Global.selectedThingId = selectedPosition;
                        Global.selectedThingName = mValues.get(selectedPosition).thing_name.replaceFirst(".$","");
                        if (mTwoPane) {
                            //thay fragment
                            Bundle arguments = new Bundle();
                            arguments.putString("item_id", holder.mItem.thing);
                            ItemDetailFragment fragment = new ItemDetailFragment();
                            fragment.setArguments(arguments);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.item_detail_container, fragment)
                                    .commit();
                        } else {
                            //thay activity
                            Context context = v.getContext();
                            Intent intent = new Intent(context, ItemDetailActivity.class);
                            intent.putExtra("item_id", holder.mItem.thing);

                            context.startActivity(intent);
                        }
                    }
                });

                holder.mStatusImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Toggles status: 1 becomes 2, 2 becomes 1, and any other value becomes 1.
                        // An item at 0 therefore shows on after the first tap (1 % 2 = 1) and off
                        // after the second (2 % 2 = 0).
                        selectedPosition = position;
                        if(mValues.get(position).status == 1){
                            ThingContent.getItem(position).status = 2;
                        }else if(mValues.get(position).status==2){
                            ThingContent.getItem(position).status = 1;
                        }else{
                            ThingContent.getItem(position).status = 1;
                        }
                        try {
                            // Copies the new value from ThingContent.getItem into this row's entry
                            // before the image is chosen.
                            mValues.get(position).status = ThingContent.getItem(selectedPosition).status;

                            if(mValues.get(position).thingtype==2 && mValues.get(position).pinIdx.equals("4")){
                                holder.mStatusImageView.setImageResource(arrowUpImages[mValues.get(position).status % 2]);
                            }else if(mValues.get(position).thingtype==2 && mValues.get(position).pinIdx.equals("16")){
                                holder.mStatusImageView.setImageResource(arrowDownImages[mValues.get(position).status % 2]);
                            }else if(mValues.get(position).thingtype==3 || mValues.get(position).thingtype==4) {
                                holder.mStatusImageView.setImageResource(switchImages[mValues.get(position).status % 2]);
                            }else{
                                holder.mStatusImageView.setImageResource(buttonImages[mValues.get(position).status % 2]);
                            }

                            // Reconnects with the shared options if needed. The payload
                            // "thing,pinIdx,status" has the same shape updateThingList parses, and
                            // it is sent at QoS 2 to iot/things/control/ plus esp_code.
                            if (!client.isConnected()) {
                                client.connect(options);
                            }
                            String msg = ThingContent.getItem(selectedPosition).thing + "," + ThingContent.getItem(selectedPosition).pinIdx + ","+ ThingContent.getItem(selectedPosition).status;
                            client.publish("iot/things/control/"+ThingContent.getItem(selectedPosition).esp_code, msg.getBytes(Charset.defaultCharset()), 2, false);

                            // reload status from server after a short delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading = false;
                                    reloadListThingsFromServer();
                                }
                            }, 2000);


                        } catch (MqttException e) {
                            e.printStackTrace();
                        }

                    }
                });

                holder.mScheduleImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The row must be stored before the dialog opens, because onSet and
                        // onReset act on selectedPosition.
                        selectedPosition = position;

                        custom.showDialog();
                        // The icon is recomputed from the current schedule as soon as showDialog
                        // returns.
                        holder.mScheduleImageView.setImageResource((mValues.get(position).schedule != null && !mValues.get(position).schedule.equals(""))?scheduleImages[1]:scheduleImages[0]);
                        selectedDateTime = "";

                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up the row's subviews once from item_list_content, so binding does not search the
         * view again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mIdView;
            public final ImageView mStatusImageView;
            public final ImageView mVerifyStatusImageView;
            public final ImageView mScheduleImageView;
            public final TextView mContentView;
            public ThingContent.ThingItem mItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mIdView = view.findViewById(R.id.id);
                mStatusImageView = view.findViewById(R.id.status);
                mVerifyStatusImageView = view.findViewById(R.id.verifyStatus);
                mScheduleImageView = view.findViewById(R.id.schedule);
                mContentView = view.findViewById(R.id.content);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mContentView.getText() + "'";
            }
        }
    }

    /**
     * Starts a new load each time. AsyncTask.execute must be called on the UI thread.
     */
    public void reloadListThingsFromServer() {
        asynctaskServer = new reloadFromServer();
        asynctaskServer.execute();
    }


    /**
     * onPreExecute prepares the dialog. doInBackground posts the token and user name and stores
     * any non-empty reply in preferences. It falls back to the saved copy when the reply is empty
     * or any exception occurs. onPostExecute rebuilds ITEMS and the adapter on the UI thread.
     */
    private class reloadFromServer extends AsyncTask<String, Integer, Long> {

        private String fileContent;
        private String content;

        @Override
        protected void onPreExecute() {
            // A dialog is created on every run, even when it is not shown, so onPostExecute always
            // has one to dismiss.
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.action_loading));
            if(showLoading) mProgressDialog.show();

        }

        @Override
        protected Long doInBackground(String... params) {

            String url = context.getString(R.string.http_url) + Global.SERVICE_GET_LIST_THINGS;

            StringBuilder sb = new StringBuilder();
            ArrayList<String> data = new ArrayList<String>();

            String username = SaveSharedPreference.getUserName(ItemListActivity.this);
            // The body is {"token":...,"username":...}, with both values inserted as they are.
            String jsonData = String.format("{\"token\":\"%s\",\"username\":\"%s\"}", Global.TOKEN,username);

            try {

                HttpParams httpParameters = new BasicHttpParams();
                // Connect and socket read both time out after Global.TIMEOUT_MILLISEC.
                HttpConnectionParams.setConnectionTimeout(httpParameters, Global.TIMEOUT_MILLISEC);
                HttpConnectionParams.setSoTimeout(httpParameters, Global.TIMEOUT_MILLISEC);
                HttpClient client = new DefaultHttpClient(httpParameters);
                HttpPost request = new HttpPost(url);
                ByteArrayEntity entity = new ByteArrayEntity(jsonData.getBytes("UTF8"));
                request.setEntity(entity);
                // The same JSON is sent both as the body and in a header named "json".
                request.setHeader("json", jsonData);

                HttpResponse response = client.execute(request);
                HttpEntity objHE = response.getEntity();
                // The reader uses a buffer of 65728 chars, and lines are joined with no separator.
                BufferedReader reader = new BufferedReader(new InputStreamReader(objHE.getContent()), 65728);
                String line = null;

                while ((line = reader.readLine()) != null) { // Read line by line
                    sb.append(line);
                }

                content = sb.toString();
                Log.d("Return json:", content.trim());

                // Only a non-empty reply overwrites the saved copy.
                if(!content.equals("")){
                    SaveSharedPreference.setPrefJson(context, content);
                    fileContent = content;
                }else{
                    fileContent = SaveSharedPreference.getPrefJson(context);
                }

            } catch (Exception ex) {
                // request failed, show the list saved from the last load
                fileContent = SaveSharedPreference.getPrefJson(context);
            }

            // The result is not used by onPostExecute.
            return null;
        }


        @Override
        protected void onPostExecute(Long result) {

            // ITEMS is cleared even when no content is available, which leaves the list empty. If
            // a JSONException occurs, items parsed before it stay in the list.
            ThingContent.ITEMS.clear();
            if( fileContent != null && fileContent.length()!=0 ){
                try {

                    // Expects an array of objects whose numeric fields are strings read through
                    // Integer.parseInt. seq is the 1-based position, so the first object gets "1".
                    JSONArray jarr = new JSONArray(fileContent);

                    for (int i = 0; i < jarr.length(); i++) {

                        String home = jarr.getJSONObject(i).getString("home");
                        String homename = jarr.getJSONObject(i).getString("homename");
                        String floor = jarr.getJSONObject(i).getString("floor");
                        String floorname = jarr.getJSONObject(i).getString("floorname");
                        String thing = jarr.getJSONObject(i).getString("thing");
                        String pinIdx = jarr.getJSONObject(i).getString("pinIdx");
                        int status = Integer.parseInt(jarr.getJSONObject(i).getString("status"));
                        int verifystatus = Integer.parseInt(jarr.getJSONObject(i).getString("verify_status"));
                        int have_verify = Integer.parseInt(jarr.getJSONObject(i).getString("have_verify"));
                        int thingtype = Integer.parseInt(jarr.getJSONObject(i).getString("thing_type"));
                        // The trailing space is removed again when the row is displayed.
                        String thing_name = jarr.getJSONObject(i).getString("thing_name")+" ";
                        String schedule = jarr.getJSONObject(i).getString("schedule").trim();
                        String esp_code = jarr.getJSONObject(i).getString("esp_code").trim();

                        ThingContent.createThingItem(home,homename,floor,floorname,thing,pinIdx,status,verifystatus,have_verify,thingtype,thing_name,schedule,esp_code,String.valueOf(i+1));
                    }

                    // A new adapter on the same list is attached to the view and replaces the
                    // field.
                    simpleItemRecyclerViewAdapter = new SimpleItemRecyclerViewAdapter(ThingContent.ITEMS);
                    setupRecyclerView((RecyclerView) recyclerView);
                    simpleItemRecyclerViewAdapter.notifyDataSetChanged(); //reload j by state

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Runs whether or not parsing happened, closing the dialog opened in onPreExecute.
            mProgressDialog.dismiss();
        }
    }


    /**
     * Parses the saved JSON synchronously on the UI thread, using the same field rules as
     * onPostExecute. It does not clear ITEMS first; onCreate calls it only when the list is empty.
     */
    private void readFile() {
        String fileContent = SaveSharedPreference.getPrefJson(context);

        if( fileContent.length()!=0 ){
            try {

                JSONArray jarr = new JSONArray(fileContent);

                for (int i = 0; i < jarr.length(); i++) {

                    String home = jarr.getJSONObject(i).getString("home");
                    String homename = jarr.getJSONObject(i).getString("homename");
                    String floor = jarr.getJSONObject(i).getString("floor");
                    String floorname = jarr.getJSONObject(i).getString("floorname");
                    String thing = jarr.getJSONObject(i).getString("thing");
                    String pinIdx = jarr.getJSONObject(i).getString("pinIdx");
                    int status = Integer.parseInt(jarr.getJSONObject(i).getString("status"));
                    int verifystatus = Integer.parseInt(jarr.getJSONObject(i).getString("verify_status"));
                    int have_verify = Integer.parseInt(jarr.getJSONObject(i).getString("have_verify"));
                    int thingtype = Integer.parseInt(jarr.getJSONObject(i).getString("thing_type"));
                    String thing_name = jarr.getJSONObject(i).getString("thing_name")+" ";
                    String schedule = jarr.getJSONObject(i).getString("schedule").trim();
                    String esp_code = jarr.getJSONObject(i).getString("esp_code").trim();

                    ThingContent.createThingItem(home,homename,floor,floorname,thing,pinIdx,status,verifystatus,have_verify,thingtype,thing_name,schedule,esp_code,String.valueOf(i+1));
                }

                simpleItemRecyclerViewAdapter = new SimpleItemRecyclerViewAdapter(ThingContent.ITEMS);
                setupRecyclerView((RecyclerView) recyclerView);
                simpleItemRecyclerViewAdapter.notifyDataSetChanged(); //reload j by state

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("ItemListActivity","resume activity");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.v("ItemListActivity","restart activity");
        showLoading = true;
        mqttConnect();
        reloadListThingsFromServer();
        simpleItemRecyclerViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("ItemListActivity","pause activity");
    }

    @Override
    public void onDestroy() {
        // The client is disconnected and closed on every destroy. The process is ended only when
        // the destroy is not part of a configuration change.
        super.onDestroy();
        if (client != null) {
            try {
                client.disconnect();
                client.close();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        if (isChangingConfigurations()) return;
        finish();
        System.exit(0);
    }
}
