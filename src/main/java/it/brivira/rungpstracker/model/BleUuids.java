package it.brivira.rungpstracker.model;

import java.util.UUID;

/**
 * Bluetooth LE services, characteristics and descriptor used with heart-rate monitors and
 * cadence sensors (assigned numbers of the Bluetooth SIG on the base UUID).
 */
public final class BleUuids {

    public static final UUID HEART_RATE_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID CADENCE_SERVICE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final UUID CADENCE_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BleUuids() {
    }
}
