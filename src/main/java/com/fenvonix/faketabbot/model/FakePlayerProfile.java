/*
 * Holds one fake player's state: identity, group, skin, mood, a jittering ping, and the join and
 * leave timestamps. Online status has no flag of its own. Callers change it by moving lastJoinedAt
 * or lastDisconnectedAt, and isOnline compares the two. The ping keeps a base value: setPing moves
 * it and fluctuatePing wanders around it.
 */
package com.fenvonix.faketabbot.model;

import java.util.Random;
import java.util.UUID;

public class FakePlayerProfile {
    private final UUID uuid;
    private final String name;
    private String group;
    private int basePing;
    private int ping;
    private long lastJoinedAt;
    private long lastDisconnectedAt;
    private String customSkin;
    private String customMood;
    private final Random random = new Random();

    private static final String[] MOODS = {
        "happy and energetic",
        "tired and lazy",
        "tilted and annoyed",
        "chill and relaxed",
        "bored and talkative",
        "focused on grinding"
    };

    /**
     * Stamps the join time as now and records no disconnect, so a profile built this way starts
     * online.
     */
    public FakePlayerProfile(UUID uuid, String name, String group, int ping) {
        this(uuid, name, group, ping, System.currentTimeMillis(), 0L, null, null);
    }

    public FakePlayerProfile(UUID uuid, String name, String group, int ping, long lastJoinedAt, long lastDisconnectedAt) {
        this(uuid, name, group, ping, lastJoinedAt, lastDisconnectedAt, null, null);
    }

    public FakePlayerProfile(UUID uuid, String name, String group, int ping, long lastJoinedAt, long lastDisconnectedAt, String customSkin, String customMood) {
        this.uuid = uuid;
        this.name = name;
        this.group = group;
        this.basePing = ping;
        this.ping = ping;
        this.lastJoinedAt = lastJoinedAt;
        this.lastDisconnectedAt = lastDisconnectedAt;
        this.customSkin = customSkin;
        // A null or blank mood is replaced by one of the MOODS strings, picked at random; any
        // other text is kept as given.
        this.customMood = (customMood == null || customMood.isBlank()) ? MOODS[random.nextInt(MOODS.length)] : customMood;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getPing() {
        return ping;
    }

    public int getBasePing() {
        return basePing;
    }

    public void setPing(int ping) {
        // The ping fluctuates around the new value from now on.
        this.basePing = ping;
        this.ping = ping;
    }

    public String getCurrentMood() {
        return customMood;
    }

    /**
     * Unlike the constructor, this substitutes no random mood, so a null or blank value is stored
     * as given.
     */
    public void setCurrentMood(String mood) {
        this.customMood = mood;
    }

    public String getCustomSkin() {
        return customSkin;
    }

    public void setCustomSkin(String customSkin) {
        this.customSkin = customSkin;
    }

    /**
     * Falls back to the player's own name when the custom skin is null or blank.
     */
    public String getEffectiveSkin() {
        return (customSkin != null && !customSkin.isBlank()) ? customSkin : name;
    }

    public void fluctuatePing() {
        // Fluctuate ping by ±7ms natural variance
        int change = random.nextInt(15) - 7; 
        // Each call works from basePing, not the last value, so the ping never drifts. A
        // base of 40 gives 33..47.
        this.ping = basePing + change;
        // Clamps the result into 1..999; a base of 3 can draw 3 - 7 = -4, which becomes 1.
        if (this.ping < 0) this.ping = 1;
        if (this.ping > 999) this.ping = 999;
    }

    public long getLastJoinedAt() {
        return lastJoinedAt;
    }

    public void setLastJoinedAt(long lastJoinedAt) {
        this.lastJoinedAt = lastJoinedAt;
    }

    public long getLastDisconnectedAt() {
        return lastDisconnectedAt;
    }

    public void setLastDisconnectedAt(long lastDisconnectedAt) {
        this.lastDisconnectedAt = lastDisconnectedAt;
    }

    /**
     * Equal timestamps count as offline, so a profile with both set to 0 is offline. Setting
     * lastDisconnectedAt to now takes any profile that joined earlier offline.
     */
    public boolean isOnline() {
        return lastJoinedAt > lastDisconnectedAt;
    }
}
