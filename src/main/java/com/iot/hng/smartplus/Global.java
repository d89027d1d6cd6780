/*
 * Shared constants for server requests, namely service names, the token and the timeout, plus
 * static fields that hold the list screen's state across activities.
 */
package com.iot.hng.smartplus;

/** The server's services and token, and the list's state. */
public class Global {
    public static final String SERVICE_GET_LIST_THINGS = "getListThings";
    public static final String SERVICE_LOGIN = "login";
    public static final String SERVICE_CHANGE_PASS = "changePassword";
    public static final String SERVICE_ADD_THING = "addThing";
    /**
     * Sent as the "token" field of every postToServer body.
     */
    public static final String TOKEN = "smartplus-token";
    /**
     * Used by postToServer for both the connect timeout and the read timeout.
     */
    public static final int TIMEOUT_MILLISEC = 5000;

    public static boolean firstTime = false;
    public static boolean scheduleLoginFlag = true;
    public static int selectedThingId;
    public static String selectedThingName = "";
}
