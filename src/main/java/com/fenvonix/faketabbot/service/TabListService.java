/*
 * Shows fake players in each online viewer's tab list by sending PacketEvents player-info packets
 * straight to that viewer, so no server-side player exists for them. One set of calls adds or
 * refreshes an entry with its skin, ping and display name, and a matching call removes it by UUID.
 * List position is set two ways: the packet list-order field, and per-viewer scoreboard teams
 * whose names sort in the wanted order. Each ForAll method loops over online players and calls its
 * ForViewer form. Each per-viewer call catches and logs its own failure, so one viewer's error
 * does not stop the rest.
 */
package com.fenvonix.faketabbot.service;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.TextureProperty;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.fenvonix.faketabbot.FakeTabAiPlugin;
import com.fenvonix.faketabbot.model.FakePlayerProfile;
import com.fenvonix.faketabbot.util.TextColorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class TabListService {
    private static final String ORDER_TEAM_PREFIX = "ftabord_";
    private final FakeTabAiPlugin plugin;

    public TabListService(FakeTabAiPlugin plugin) {
        this.plugin = plugin;
    }

    public void addOrUpdateForAll(FakePlayerProfile fake, String displayName) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            addOrUpdateForViewer(viewer, fake, displayName);
        }
    }

    /**
     * Builds one entry from the fake's UUID and name and attaches the skin textures only when the
     * lookup is valid. With no valid skin the profile has no textures. The entry is marked listed,
     * in survival mode, with no chat session and list order 0. Because ADD_PLAYER is among the
     * actions, the first send creates the entry and later sends overwrite it with the new ping and
     * name.
     */
    public void addOrUpdateForViewer(Player viewer, FakePlayerProfile fake, String displayName) {
        try {
            // The display name is colorized first, then parsed as section-sign legacy text into a
            // component.
            Component component = LegacyComponentSerializer.legacySection().deserialize(
                    TextColorUtil.colorize(displayName)
            );

            UserProfile profile = new UserProfile(fake.getUuid(), fake.getName());

            SkinService.SkinData skin = plugin.getSkinService().getSkin(fake.getEffectiveSkin());
            if (skin.isValid()) {
                profile.setTextureProperties(Collections.singletonList(
                        new TextureProperty("textures", skin.value(), skin.signature())
                ));
            }

            WrapperPlayServerPlayerInfoUpdate.PlayerInfo playerInfo = new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
                    profile,
                    true,
                    fake.getPing(),
                    GameMode.SURVIVAL,
                    component,
                    null,
                    0
            );

            EnumSet<WrapperPlayServerPlayerInfoUpdate.Action> actions = EnumSet.of(
                    WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_DISPLAY_NAME
            );

            WrapperPlayServerPlayerInfoUpdate packet = new WrapperPlayServerPlayerInfoUpdate(
                    actions,
                    Collections.singletonList(playerInfo)
            );
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, packet);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to send fake tab entry for " + fake.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Holds the order most recently broadcast by updateListOrderForAll. Only that method reads or
     * writes it; per-viewer calls bypass it.
     */
    private List<TabOrderEntry> lastKnownOrder = Collections.emptyList();

    public void updateListOrderForAll(List<TabOrderEntry> orderedEntries) {
        // Skips the broadcast when nothing changed, relying on record equality of each entry, so a
        // ping change alone also counts as a change. An empty list is ignored and leaves the
        // cached order untouched.
        if (orderedEntries.isEmpty() || orderedEntries.equals(lastKnownOrder)) return;
        // Stores a copy, so later changes to the caller's list cannot make the next comparison
        // falsely equal.
        lastKnownOrder = new ArrayList<>(orderedEntries);
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            updateListOrderForViewer(viewer, orderedEntries);
        }
    }

    /**
     * Sends the order for every entry, real or fake, in one packet that carries only the
     * list-order action. Unlike addOrUpdateForViewer, this method looks up a fake's skin by entry
     * name rather than by the profile's effective skin.
     */
    public void updateListOrderForViewer(Player viewer, List<TabOrderEntry> orderedEntries) {
        try {
            List<WrapperPlayServerPlayerInfoUpdate.PlayerInfo> infos = new ArrayList<>(orderedEntries.size());
            for (TabOrderEntry entry : orderedEntries) {
                UserProfile profile = new UserProfile(entry.uuid(), entry.name());
                if (entry.isFake()) {
                    SkinService.SkinData skin = plugin.getSkinService().getSkin(entry.name());
                    if (skin.isValid()) {
                        profile.setTextureProperties(Collections.singletonList(
                                new TextureProperty("textures", skin.value(), skin.signature())
                        ));
                    }
                }
                WrapperPlayServerPlayerInfoUpdate.PlayerInfo info = new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
                        profile, true, entry.ping(), GameMode.SURVIVAL, null, null, entry.listOrder()
                );
                infos.add(info);
            }
            EnumSet<WrapperPlayServerPlayerInfoUpdate.Action> actions = EnumSet.of(
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LIST_ORDER
            );
            var packet = new WrapperPlayServerPlayerInfoUpdate(actions, infos);
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, packet);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to update tab list order for " + viewer.getName() + ": " + ex.getMessage());
        }
    }

    public void applyScoreboardOrderForAll(List<TabOrderEntry> orderedEntries) {
        if (orderedEntries.isEmpty()) return;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            applyScoreboardOrderForViewer(viewer, orderedEntries);
        }
    }

    /**
     * Brings the viewer's scoreboard into line with the ordering in four passes. It maps each name
     * to its team, creates missing teams, strips stale teams and members, then adds missing
     * members. Only teams named with the prefix are touched. If two entries share a name, the
     * later one's team wins. After clamping, different orders can also share one team, for example
     * real orders 999 and 1200 both map to "ftabord_a999".
     */
    public void applyScoreboardOrderForViewer(Player viewer, List<TabOrderEntry> orderedEntries) {
        try {
            var scoreboard = viewer.getScoreboard();
            if (scoreboard == null) return;

            var entryToTeam = new java.util.HashMap<String, String>();
            var desiredTeams = new HashSet<String>();
            for (var entry : orderedEntries) {
                String teamName = teamNameForOrder(entry.listOrder(), entry.isFake());
                entryToTeam.put(entry.name(), teamName);
                desiredTeams.add(teamName);
            }

            for (String teamName : desiredTeams) {
                if (scoreboard.getTeam(teamName) == null) {
                    scoreboard.registerNewTeam(teamName);
                }
            }

            // Iterates over copies because unregistering teams and removing entries would
            // otherwise change the collections being looped over.
            for (var team : new ArrayList<>(scoreboard.getTeams())) {
                if (!team.getName().startsWith(ORDER_TEAM_PREFIX)) continue;
                if (!desiredTeams.contains(team.getName())) {
                    team.unregister();
                    continue;
                }
                for (String existing : new HashSet<>(team.getEntries())) {
                    String expected = entryToTeam.get(existing);
                    // An entry is dropped if it no longer appears in the ordering or now belongs
                    // in a different order team, so each name ends up in at most one prefixed
                    // team.
                    if (expected == null || !team.getName().equals(expected)) {
                        team.removeEntry(existing);
                    }
                }
            }

            for (var mapping : entryToTeam.entrySet()) {
                var team = scoreboard.getTeam(mapping.getValue());
                // The null check covers a team that could not be found after the creation pass.
                if (team != null && !team.hasEntry(mapping.getKey())) {
                    team.addEntry(mapping.getKey());
                }
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed scoreboard tab ordering for " + viewer.getName() + ": " + ex.getMessage());
        }
    }

    private String teamNameForOrder(int order, boolean isFake) {
        // Fakes are numbered from 1000, so their rank among the fakes is order - 1000. Clamped to
        // 0..999 so the name always has three digits; for example 1500 becomes 500 for a fake, and
        // -3 becomes 0.
        int safe = Math.max(0, Math.min(999, isFake ? order - 1000 : order));
        String sub = isFake ? "z" : "a";
        // Zero padding keeps text order equal to number order, and "a" sorts before "z", so every
        // real player's team precedes every fake's: order 7 real gives "ftabord_a007", order 1042
        // fake gives "ftabord_z042".
        return ORDER_TEAM_PREFIX + sub + String.format("%03d", safe);
    }

    public void removeForAll(UUID uuid) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            removeForViewer(viewer, uuid);
        }
    }

    /**
     * Sends a removal for just this one UUID; a UUID the viewer never received is still sent.
     */
    public void removeForViewer(Player viewer, UUID uuid) {
        try {
            WrapperPlayServerPlayerInfoRemove packet = new WrapperPlayServerPlayerInfoRemove(new UUID[]{uuid});
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, packet);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to remove fake tab entry " + uuid + ": " + ex.getMessage());
        }
    }

    /**
     * listOrder feeds both the packet's list-order field and the team rank. isFake chooses whether
     * a skin is looked up and which team letter and offset apply.
     */
    public record TabOrderEntry(UUID uuid, String name, int ping, int listOrder, boolean isFake) {}
}
