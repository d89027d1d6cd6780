#!/usr/bin/env python3
"""Stand-in for the ESP32 boards (a device): answers a control message "thing,pin,status" with the verify
"thing,pin,1" (on) or "thing,pin,0" on iot/things/verify/<esp_code>, and an ESP-Touch datagram on
127.0.0.1:7001 with its id and address."""
import socket
import threading

import mqtt

BOARD_ID = "24:0a:c4:00:00:01"


def on_control(topic, payload):
    thing, pin, status = payload.split(",")
    mqtt.publish("iot/things/verify/" + topic.rsplit("/", 1)[1], "%s,%s,%d" % (thing, pin, 1 if int(status) == 1 else 0))


if __name__ == "__main__":
    threading.Thread(target=mqtt.follow, args=(["iot/things/control/#"], on_control), daemon=True).start()
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.bind(("127.0.0.1", 7001))
    while True:
        request, sender = udp.recvfrom(1024)
        print("SmartConfig for Wi-Fi", request.split(b"\n")[0], flush=True)
        udp.sendto(("%s,%s" % (BOARD_ID, udp.getsockname()[0])).encode(), sender)
