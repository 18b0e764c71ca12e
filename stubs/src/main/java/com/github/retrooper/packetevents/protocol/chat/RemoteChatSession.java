// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.chat.RemoteChatSession (type only).
package com.github.retrooper.packetevents.protocol.chat;

public class RemoteChatSession {
}
