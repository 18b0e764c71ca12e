// Stand-in for PacketEvents' WrapperPlayServerPlayerInfoUpdate: adds or updates tab entries.
package com.github.retrooper.packetevents.wrapper.play.server;

import java.util.EnumSet;
import java.util.List;

import com.github.retrooper.packetevents.protocol.chat.RemoteChatSession;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import net.kyori.adventure.text.Component;

public class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {
    private final EnumSet<Action> actions;
    private final List<PlayerInfo> entries;

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries) {
        this.actions = actions;
        this.entries = entries;
    }

    public EnumSet<Action> getActions() {
        return actions;
    }

    public List<PlayerInfo> getEntries() {
        return entries;
    }

    public enum Action {
        ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME, UPDATE_LIST_ORDER
    }

    public static class PlayerInfo {
        private final UserProfile profile;
        private final boolean listed;
        private final int latency;
        private final Component displayName;
        private final int listOrder;

        /**
         * This stub drops the gameMode and chatSession arguments, unlike PacketEvents, whose
         * PlayerInfo keeps both and returns them from getters.
         */
        public PlayerInfo(UserProfile profile, boolean listed, int latency, GameMode gameMode,
                          Component displayName, RemoteChatSession chatSession, int listOrder) {
            this.profile = profile;
            this.listed = listed;
            this.latency = latency;
            this.displayName = displayName;
            this.listOrder = listOrder;
        }

        public UserProfile getGameProfile() {
            return profile;
        }

        public boolean isListed() {
            return listed;
        }

        public int getLatency() {
            return latency;
        }

        public Component getDisplayName() {
            return displayName;
        }

        public int getListOrder() {
            return listOrder;
        }
    }
}
