// Stand-in for the ESP-Touch library (not served by any registry here): only what SmartConfigActivity calls.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    String getBssid();

    InetAddress getInetAddress();
}
