// Stand-in for a Paper player: keeps what its client would show (messages, action bar, tab list, open menu).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.github.retrooper.packetevents.protocol.player.TextureProperty;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final int ping;
    private final Map<UUID, TabEntry> tabList = new ConcurrentHashMap<>();
    volatile StandInServer.Menu openMenu;

    StandInPlayer(StandInServer server, String name, int ping) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.ping = ping;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    /** Players of the stand-in server never leave. */
    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public int getPing() {
        // Gives the value fixed at construction, unlike Paper, where getPing follows the
        // connection's measured latency.
        return ping;
    }

    @Override
    public void sendMessage(String message) {
        // Prints to the server output instead of reaching a client, unlike Paper, which shows the
        // text in the player's chat; the action bar, menus and plugin messages below are printed
        // the same way.
        server.print("[" + name + "] " + message);
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[" + name + " actionbar] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.scoreboard;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Only menus made by StandInServer.createInventory work here: any other Inventory fails
        // this cast with ClassCastException, while Paper opens any inventory.
        StandInServer.Menu menu = (StandInServer.Menu) inventory;
        openMenu = menu;
        server.print("[" + name + " menu] " + menu.title);
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            if (item != null) {
                server.print("[" + name + " menu] " + slot + ": " + item.getType() + " " + describe(item));
            }
        }
        return menu;
    }

    private static String describe(ItemStack item) {
        var meta = item.getItemMeta();
        if (meta == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        parts.add(meta.hasDisplayName() ? meta.getDisplayName() : "");
        if (meta.getLore() != null) {
            parts.addAll(meta.getLore());
        }
        return String.join(" | ", parts);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " tried to send on unregistered channel " + channel);
        }
        server.print("[" + name + " plugin-message " + channel + "] " + new String(message, StandardCharsets.UTF_8));
    }

    /** Applies a PacketEvents tab packet as the client does. */
    void receive(PacketWrapper<?> packet) {
        if (packet instanceof WrapperPlayServerPlayerInfoRemove remove) {
            remove.getProfileIds().forEach(tabList::remove);
            return;
        }
        WrapperPlayServerPlayerInfoUpdate update = (WrapperPlayServerPlayerInfoUpdate) packet;
        for (WrapperPlayServerPlayerInfoUpdate.PlayerInfo info : update.getEntries()) {
            UUID id = info.getGameProfile().getUUID();
            if (update.getActions().contains(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER)) {
                TabEntry added = new TabEntry(info.getGameProfile().getName());
                for (TextureProperty property : info.getGameProfile().getTextureProperties()) {
                    if (property.getName().equals("textures")) {
                        added.skin = property.getValue() + " signed " + property.getSignature();
                    }
                }
                tabList.put(id, added);
            }
            TabEntry entry = tabList.get(id);
            if (entry == null) {
                continue;
            }
            for (WrapperPlayServerPlayerInfoUpdate.Action action : update.getActions()) {
                switch (action) {
                    case UPDATE_LISTED -> entry.listed = info.isListed();
                    case UPDATE_LATENCY -> entry.latency = info.getLatency();
                    case UPDATE_DISPLAY_NAME -> entry.displayName = info.getDisplayName() == null ? null
                            : LegacyComponentSerializer.legacySection().serialize(info.getDisplayName());
                    case UPDATE_LIST_ORDER -> entry.listOrder = info.getListOrder();
                    default -> {
                    }
                }
            }
        }
    }

    void addRealEntry(StandInPlayer player) {
        TabEntry entry = new TabEntry(player.getName());
        entry.listed = true;
        entry.latency = player.getPing();
        tabList.put(player.getUniqueId(), entry);
    }

    /** The listed entries in client order: team name, then player name. */
    List<String> tabLines() {
        List<String> lines = new ArrayList<>();
        tabList.values().stream().filter(e -> e.listed)
                .sorted(Comparator.comparing((TabEntry e) -> teamOf(e.name)).thenComparing(e -> e.name.toLowerCase(Locale.ROOT)))
                .forEach(e -> lines.add(teamOf(e.name) + " " + e.name + " display=" + (e.displayName == null ? e.name : e.displayName)
                        + " ping=" + e.latency + " order=" + e.listOrder + " skin=" + (e.skin == null ? "none" : e.skin)));
        return lines;
    }

    private String teamOf(String entry) {
        Team team = server.scoreboard.getEntryTeam(entry);
        return team == null ? "-" : team.getName();
    }

    private static final class TabEntry {
        private final String name;
        private volatile boolean listed;
        private volatile int latency;
        private volatile String displayName;
        private volatile int listOrder;
        private volatile String skin;

        private TabEntry(String name) {
            this.name = name;
        }
    }
}
