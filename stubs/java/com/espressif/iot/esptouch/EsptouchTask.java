// Stand-in for the ESP-Touch library (not served by any registry here): only what SmartConfigActivity calls.
// Sends "ssid\nbssid\npassword" in one UDP datagram to esptouch.host:esptouch.port (127.0.0.1:7001) and waits
// 3 s for the board's answer "bssid,ip".
package com.espressif.iot.esptouch;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class EsptouchTask {
    private final String message;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        message = apSsid + "\n" + apBssid + "\n" + apPassword;
    }

    /**
     * Unlike the ESP-Touch library, which hides the credentials in the lengths of many broadcast
     * UDP packets, this stub sends them as plain text and reports any failure as no board.
     */
    public IEsptouchResult executeForResult() {
        String bssid = null;
        InetAddress address = null;
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(System.getProperty("esptouch.host", "127.0.0.1")),
                    Integer.parseInt(System.getProperty("esptouch.port", "7001"))));
            socket.setSoTimeout(3000);
            DatagramPacket answer = new DatagramPacket(new byte[256], 256);
            socket.receive(answer);
            String[] parts = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).split(",");
            address = InetAddress.getByName(parts[1].trim());
            bssid = parts[0];
        } catch (Exception e) {
            // no board answered
        }
        final boolean suc = bssid != null;
        final String resultBssid = bssid;
        final InetAddress resultAddress = address;
        return new IEsptouchResult() {
            public boolean isSuc() {
                return suc;
            }

            public String getBssid() {
                return resultBssid;
            }

            public InetAddress getInetAddress() {
                return resultAddress;
            }
        };
    }
}
