// Stand-in for PacketEvents' com.github.retrooper.packetevents.PacketEventsAPI.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.manager.player.PlayerManager;

public abstract class PacketEventsAPI<T> {
    public abstract PlayerManager getPlayerManager();
}
