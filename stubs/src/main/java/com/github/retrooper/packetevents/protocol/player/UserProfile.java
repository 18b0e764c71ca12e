// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.player.UserProfile.
package com.github.retrooper.packetevents.protocol.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UserProfile {
    private final UUID uuid;
    private final String name;
    private List<TextureProperty> textureProperties = new ArrayList<>();

    public UserProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public List<TextureProperty> getTextureProperties() {
        return textureProperties;
    }

    public void setTextureProperties(List<TextureProperty> textureProperties) {
        this.textureProperties = textureProperties;
    }
}
