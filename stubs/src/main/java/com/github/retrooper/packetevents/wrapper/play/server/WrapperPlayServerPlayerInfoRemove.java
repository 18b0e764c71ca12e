// Stand-in for PacketEvents' WrapperPlayServerPlayerInfoRemove: takes tab entries away by UUID.
package com.github.retrooper.packetevents.wrapper.play.server;

import java.util.List;
import java.util.UUID;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPlayerInfoRemove extends PacketWrapper<WrapperPlayServerPlayerInfoRemove> {
    private final List<UUID> profileIds;

    public WrapperPlayServerPlayerInfoRemove(UUID... profileIds) {
        this.profileIds = List.of(profileIds);
    }

    public List<UUID> getProfileIds() {
        return profileIds;
    }
}
