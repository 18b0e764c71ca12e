// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.player.GameMode.
package com.github.retrooper.packetevents.protocol.player;

public enum GameMode {
    SURVIVAL
}
