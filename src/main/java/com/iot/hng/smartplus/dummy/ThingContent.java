/*
 * Keeps an in-memory registry of things that lasts as long as the process. createThingItem builds
 * a ThingItem, prints its name and status to standard output, and addItem stores it in both a
 * positional list and a map keyed by its thing id. Both collections are static, unsynchronized
 * library types shared by every caller.
 */
package com.iot.hng.smartplus.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThingContent {

    /**
     * An array of items.
     */
    public static final List<ThingItem> ITEMS = new ArrayList<ThingItem>();

    /**
     * A map of items, by thing ID.
     */
    public static final Map<String, ThingItem> ITEM_MAP = new HashMap<String, ThingItem>();

    private static void addItem(ThingItem item) {
        ITEMS.add(item);
        // A repeated thing id replaces the earlier map entry while the list keeps both, so the two
        // collections can differ in size.
        ITEM_MAP.put(item.thing, item);
    }

    public static ThingItem getItem(int k){
        // Looks up by list position, not by thing id; an index outside 0 to size minus one throws
        // IndexOutOfBoundsException.
        return ITEMS.get(k);
    }

    /**
     * Every call appends, so creating one thing twice lists it twice.
     */
    public static ThingItem createThingItem(String home, String homename, String floor, String floorname,String idx_thing, String idx_pin, int status, int verify_status, int have_verify, int thingtype, String thingname, String schedule, String id_esp32, String seq) {
        // Arguments pass in the same order, so idx_thing becomes the map key and id_esp32 is
        // stored as esp_code.
        ThingItem ret = new ThingItem(home, homename, floor, floorname, idx_thing, idx_pin, status, verify_status, have_verify, thingtype, thingname, schedule, id_esp32, seq);
        System.out.println("thing_name, status: " + thingname + "," + status);
        ThingContent.addItem(ret);
        return ret;
    }

    /**
     * An item representing a thing.
     */
    public static class ThingItem {
        public String home;
        public String homename;
        public String floor;
        public String floorname;
        /**
         * Holds idx_thing and serves as the ITEM_MAP key.
         */
        public String thing;
        public String pinIdx;
        public int status;
        public int verifystatus;
        public String seq;
        public int have_verify;
        public int thingtype;
        public String thing_name;
        public String schedule;
        public String esp_code;

        public ThingItem(String home, String homename, String floor, String floorname,String idx_thing, String idx_pin, int status, int verify_status, int have_verify, int thingtype, String thing_name, String schedule, String id_esp32, String seq) {
            this.home = home;
            this.homename = homename;
            this.floor = floor;
            this.floorname = floorname;
            this.thing = idx_thing;
            this.pinIdx = idx_pin;
            this.status = status;
            this.verifystatus = verify_status;
            this.have_verify = have_verify;
            this.thingtype = thingtype;
            this.thing_name = thing_name;
            this.schedule = schedule;
            this.esp_code = id_esp32;
            this.seq = seq;
        }

        @Override
        public String toString() {
            // Returns only thing_name, which may be null.
            return thing_name;
        }
    }
}
