"""MQTT for the stand-ins, through Debian's mosquitto clients (no MQTT package is served here for Python)."""
import os
import subprocess
import time

HOST = os.environ.get("MQTT_HOST", "127.0.0.1")
PORT = os.environ.get("MQTT_PORT", "1883")


def follow(topics, on_message):
    """Calls on_message(topic, payload) for each message on the topics, reconnecting when the broker goes."""
    args = ["mosquitto_sub", "-h", HOST, "-p", PORT, "-v"]
    for topic in topics:
        args += ["-t", topic]
    while True:
        with subprocess.Popen(args, stdout=subprocess.PIPE, text=True) as sub:
            for line in sub.stdout:
                topic, _, payload = line.rstrip("\n").partition(" ")
                try:
                    on_message(topic, payload)
                except (ValueError, KeyError, IndexError, TypeError) as e:
                    print("bad message", topic, payload, e, flush=True)
        time.sleep(0.5)


def publish(topic, payload):
    subprocess.run(["mosquitto_pub", "-h", HOST, "-p", PORT, "-q", "1", "-t", topic, "-m", payload], check=False)
