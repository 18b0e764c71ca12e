// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.PacketWrapper.
package com.github.retrooper.packetevents.wrapper;

public abstract class PacketWrapper<T extends PacketWrapper<T>> {
}
