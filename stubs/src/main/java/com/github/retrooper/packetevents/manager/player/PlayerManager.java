// Stand-in for PacketEvents' com.github.retrooper.packetevents.manager.player.PlayerManager.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public interface PlayerManager {
    void sendPacket(Object player, PacketWrapper<?> wrapper);
}
