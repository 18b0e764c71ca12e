/*
 * Builds a paged 54-slot chest menu of fake players and handles clicks in it. openGui places up to
 * 45 player heads per page in slots 0-44 and a control row in slots 45-53. It records the shown
 * page per viewer UUID, so later clicks and reopens know the current page. The click listener
 * recognises the menu by its title prefix, cancels every click in it and dispatches on the raw
 * slot. Bulk controls change profiles directly; clicks on a head run faketab commands, and toggles
 * and removals reopen the menu a few ticks later.
 */
package com.fenvonix.faketabbot.service;

import com.fenvonix.faketabbot.FakeTabAiPlugin;
import com.fenvonix.faketabbot.model.FakePlayerProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GuiManager implements Listener {
    private final FakeTabAiPlugin plugin;
    private final Map<UUID, Integer> playerPageMap = new HashMap<>();

    /**
     * Registers itself as an event listener on construction, so no separate registration is
     * needed.
     */
    public GuiManager(FakeTabAiPlugin plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Reopens the last page this player saw, or the first page.
     */
    public void openGui(Player player) {
        openGui(player, playerPageMap.getOrDefault(player.getUniqueId(), 0));
    }

    public void openGui(Player player, int page) {
        List<FakePlayerProfile> allFakes = new ArrayList<>(plugin.getFakePlayerStore().getAll());
        int totalFakes = allFakes.size();
        int playersPerPage = 45; // 5 rows of fakes
        // Never below 1, so an empty store still gets one empty page; 46 fakes give ceil(46 / 45)
        // = 2 pages, and the second holds only index 45.
        int maxPages = (int) Math.max(1, Math.ceil((double) totalFakes / playersPerPage));

        // Pulls an out-of-range request into 0..maxPages-1, such as a page past the end after
        // fakes were removed.
        if (page >= maxPages) page = maxPages - 1;
        if (page < 0) page = 0;

        playerPageMap.put(player.getUniqueId(), page);

        // onInventoryClick matches this title by its DARK_GRAY "Fake Players" prefix, so the two
        // must change together.
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.DARK_GRAY + "Fake Players (Page " + (page + 1) + "/" + maxPages + ")");

        int startIndex = page * playersPerPage;
        int endIndex = Math.min(startIndex + playersPerPage, totalFakes);

        int slot = 0;
        for (int i = startIndex; i < endIndex; i++) {
            FakePlayerProfile fake = allFakes.get(i);
            ItemStack item = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // The click handler strips the color from this display name to get the name it
                // passes to faketab commands.
                meta.setDisplayName((fake.isOnline() ? ChatColor.GREEN : ChatColor.RED) + fake.getName());
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "Status: " + (fake.isOnline() ? ChatColor.GREEN + "● Online" : ChatColor.RED + "○ Offline"));
                lore.add(ChatColor.GRAY + "Group: " + ChatColor.YELLOW + fake.getGroup());
                lore.add(ChatColor.GRAY + "Ping: " + ChatColor.AQUA + fake.getPing() + "ms");
                lore.add(ChatColor.GRAY + "Mood: " + ChatColor.LIGHT_PURPLE + fake.getCurrentMood());
                // A blank custom skin still adds a Skin line, because only null is excluded.
                if (fake.getCustomSkin() != null) {
                    lore.add(ChatColor.GRAY + "Skin: " + ChatColor.GOLD + fake.getCustomSkin());
                }
                lore.add("");
                lore.add(ChatColor.YELLOW + "Left-Click: " + ChatColor.WHITE + "Toggle Online/Offline");
                lore.add(ChatColor.GOLD + "Shift-Left-Click: " + ChatColor.WHITE + "Force Speak");
                lore.add(ChatColor.RED + "Right-Click: " + ChatColor.WHITE + "Delete Player");
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
            inv.setItem(slot++, item);
        }

        // Controls Row (bottom slots 45 - 53)
        if (page > 0) {
            // page is zero-based, so it equals the one-based number of the previous page: at index
            // 2, shown as page 3, this reads "Go to page 2".
            inv.setItem(45, createGuiItem(Material.ARROW, ChatColor.YELLOW + "« Previous Page", ChatColor.GRAY + "Go to page " + page));
        }

        inv.setItem(47, createGuiItem(Material.EMERALD, ChatColor.GREEN + "[+] Auto-Generate 10 Players", ChatColor.GRAY + "Instantly generate 10 realistic", ChatColor.GRAY + "fake players with random skins & groups"));

        inv.setItem(48, createGuiItem(Material.LIME_DYE, ChatColor.GREEN + "Connect All", ChatColor.GRAY + "Set all fake players online"));
        // Slot 49 is for display only, and a click on it matches no branch. The cooldown is shown
        // in whole seconds, so 2500 ms reads as 2s.
        inv.setItem(49, createGuiItem(Material.NETHER_STAR, ChatColor.AQUA + "AI & System Stats",
            ChatColor.GRAY + "Total Fake Players: " + ChatColor.WHITE + totalFakes,
            ChatColor.GRAY + "Online Now: " + ChatColor.GREEN + plugin.getFakePlayerStore().getOnline().size(),
            ChatColor.GRAY + "AI Cooldown: " + ChatColor.YELLOW + (plugin.getGeminiService().getQuotaCooldownRemainingMillis() / 1000L) + "s",
            ChatColor.GRAY + "Offline Engine: " + ChatColor.GREEN + "Active & Ready"
        ));
        inv.setItem(50, createGuiItem(Material.GRAY_DYE, ChatColor.RED + "Disconnect All", ChatColor.GRAY + "Set all fake players offline"));
        inv.setItem(51, createGuiItem(Material.COMPASS, ChatColor.GOLD + "Reload Plugin", ChatColor.GRAY + "Reload config.yml and AI"));

        if (page < maxPages - 1) {
            // page + 2 turns the zero-based index into the one-based number of the next page.
            inv.setItem(53, createGuiItem(Material.ARROW, ChatColor.YELLOW + "Next Page »", ChatColor.GRAY + "Go to page " + (page + 2)));
        }

        player.openInventory(inv);
    }

    private ItemStack createGuiItem(Material mat, String name, String... loreLines) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            List<String> lore = new ArrayList<>();
            for (String l : loreLines) {
                lore.add(l);
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!event.getView().getTitle().startsWith(ChatColor.DARK_GRAY + "Fake Players")) {
            return;
        }

        // The click is cancelled before any other check, so no item can be taken or placed while
        // this view is open, including in the player's own inventory.
        event.setCancelled(true); // Cancel taking items

        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        // Raw slots 0-53 are the menu and the player's own inventory starts at 54, so the head
        // range check below ignores it.
        int slot = event.getRawSlot();
        // Read from the map rather than the title; openGui wrote it when it showed the page.
        int currentPage = playerPageMap.getOrDefault(player.getUniqueId(), 0);

        // --- CONTROLS ---
        if (slot == 45 && event.getCurrentItem().getType() == Material.ARROW) {
            openGui(player, currentPage - 1);
            return;
        }
        if (slot == 53 && event.getCurrentItem().getType() == Material.ARROW) {
            openGui(player, currentPage + 1);
            return;
        }
        if (slot == 47) {
            // Auto-generate 10 players
            player.performCommand("faketab autogen 10");
            // Re-open inventory later to refresh
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                openGui(player, currentPage);
            }, 5L);
            return;
        }
        if (slot == 48) {
            // Connect all
            for (FakePlayerProfile fake : plugin.getFakePlayerStore().getAll()) {
                // A join time of now and a disconnect time of 0 make isOnline true. The timestamps
                // are set directly, not through the store's setOnline, and the save and tab-order
                // sync run once after the loop.
                fake.setLastJoinedAt(System.currentTimeMillis());
                fake.setLastDisconnectedAt(0L);
                plugin.refreshFakePlayer(fake);
            }
            plugin.getFakePlayerStore().save();
            plugin.syncTabOrderNow();
            player.sendMessage(ChatColor.GREEN + "All fake players are now ONLINE.");
            openGui(player, currentPage);
            return;
        }
        if (slot == 50) {
            // Disconnect all
            for (FakePlayerProfile fake : plugin.getFakePlayerStore().getAll()) {
                // Only the disconnect time moves, to now, which takes any profile that joined
                // earlier offline.
                fake.setLastDisconnectedAt(System.currentTimeMillis());
                plugin.getTabListService().removeForAll(fake.getUuid());
            }
            plugin.getFakePlayerStore().save();
            plugin.syncTabOrderNow();
            player.sendMessage(ChatColor.RED + "All fake players are now OFFLINE.");
            openGui(player, currentPage);
            return;
        }
        if (slot == 51) {
            plugin.reloadPlugin();
            player.sendMessage(ChatColor.GREEN + "FakeTabAiPlugin reloaded successfully.");
            openGui(player, currentPage);
            return;
        }

        // --- PLAYER INTERACTION ---
        if (slot >= 0 && slot < 45) {
            ItemMeta meta = event.getCurrentItem().getItemMeta();
            if (meta == null || !meta.hasDisplayName()) return;

            String targetName = ChatColor.stripColor(meta.getDisplayName());

            // Shift-left must be tested first, because a shift-left click also satisfies
            // isLeftClick and would otherwise toggle.
            if (event.isShiftClick() && event.isLeftClick()) {
                // Force Speak
                player.performCommand("faketab chatnow " + targetName);
                player.sendMessage(ChatColor.YELLOW + "Forced " + targetName + " to speak.");
            } else if (event.isLeftClick()) {
                // Toggle
                player.performCommand("faketab toggle " + targetName);
                // Refresh active display
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    openGui(player, currentPage);
                }, 3L);
            } else if (event.isRightClick()) {
                // Delete
                player.performCommand("faketab remove " + targetName);
                // The reopen uses the page captured at click time, and openGui clamps it. Removing
                // the 46th of 46 fakes from page 2 leaves one page, so page 1 is shown.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    openGui(player, currentPage);
                }, 3L);
            }
        }
    }
}
