// Stand-in for PacketEvents' com.github.retrooper.packetevents.PacketEvents: holds the API instance.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    public static PacketEventsAPI<?> getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI<?> api) {
        PacketEvents.api = api;
    }
}
