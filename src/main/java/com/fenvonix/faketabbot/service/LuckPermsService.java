/*
 * Connects fake player accounts to LuckPerms. Each async method loads a user through ensureUser,
 * then either edits inheritance nodes or reads cached prefix metadata. Any failure becomes a
 * logged warning plus a neutral result. Every public method still answers when no LuckPerms
 * instance was supplied, falling back to the plugin config. Tab weights come from getLoadedWeight,
 * which keeps a per-user and a per-group cache. Both caches are wiped together at most once a
 * minute, and the group-changing methods evict the affected user so the next lookup recomputes.
 */
package com.fenvonix.faketabbot.service;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsService {
    private final JavaPlugin plugin;
    private final LuckPerms luckPerms;

    /**
     * Keys are trimmed lower-case group names, so "VIP " and "vip" share one entry; values come
     * from LuckPerms or from the config.
     */
    private final Map<String, Integer> groupWeightCache = new ConcurrentHashMap<>();
    /**
     * Holds each user's best weight as computed by resolveWeight; entries leave on the one-minute
     * wipe or when this class rewrites the user's groups.
     */
    private final Map<UUID, Integer> userWeightCache = new ConcurrentHashMap<>();
    private long lastCacheClear = System.currentTimeMillis();

    public LuckPermsService(JavaPlugin plugin, LuckPerms luckPerms) {
        this.plugin = plugin;
        this.luckPerms = luckPerms;
    }

    public boolean isAvailable() {
        return luckPerms != null;
    }

    /**
     * Completes with null when LuckPerms is absent, so every caller checks for a null user before
     * touching it.
     */
    public CompletableFuture<User> ensureUser(UUID uuid, String username) {
        if (luckPerms == null) {
            return CompletableFuture.completedFuture(null);
        }
        return luckPerms.getUserManager().loadUser(uuid, username);
    }

    public CompletableFuture<Void> setGroup(UUID uuid, String username, String group) {
        // Evicted up front so the next weight lookup recomputes even when LuckPerms is absent.
        userWeightCache.remove(uuid);
        if (luckPerms == null) {
            return CompletableFuture.completedFuture(null);
        }
        return ensureUser(uuid, username).thenCompose(user -> {
            if (user == null) {
                return CompletableFuture.completedFuture(null);
            }
            // Clearing every inheritance node before adding the new one leaves the user in exactly
            // this one group; other node types stay.
            user.data().clear(node -> node.getType() == NodeType.INHERITANCE);
            user.data().add(InheritanceNode.builder(group).build());
            user.setPrimaryGroup(group);
            // Dropped again now that the user holds the new group: a lookup while the user was
            // loading may have cached the old weight.
            userWeightCache.remove(uuid);
            return luckPerms.getUserManager().saveUser(user);
        }).exceptionally(ex -> {
            plugin.getLogger().warning("LuckPerms setGroup failed for " + username + ": " + ex.getMessage());
            return null;
        });
    }

    /**
     * Falls back to the format.default-prefix config value, or an empty string, when LuckPerms is
     * absent, the user cannot be loaded, no prefix is set, or the lookup throws.
     */
    public CompletableFuture<String> getPrefix(UUID uuid, String username) {
        if (luckPerms == null) {
            String fallbackPrefix = plugin.getConfig().getString("format.default-prefix", "");
            return CompletableFuture.completedFuture(fallbackPrefix);
        }
        return ensureUser(uuid, username).thenApply(user -> {
            if (user == null) {
                return plugin.getConfig().getString("format.default-prefix", "");
            }
            CachedMetaData meta = user.getCachedData().getMetaData();
            String prefix = meta.getPrefix();
            if (prefix == null) {
                return plugin.getConfig().getString("format.default-prefix", "");
            }
            return prefix;
        }).exceptionally(ex -> {
            plugin.getLogger().warning("LuckPerms prefix fetch failed for " + username + ": " + ex.getMessage());
            return plugin.getConfig().getString("format.default-prefix", "");
        });
    }

    public CompletableFuture<Void> ensureGroupIfMissing(UUID uuid, String username, String fallbackGroup) {
        if (luckPerms == null) {
            return CompletableFuture.completedFuture(null);
        }
        return ensureUser(uuid, username).thenCompose(user -> {
            if (user == null) {
                return CompletableFuture.completedFuture(null);
            }
            // Any inheritance node counts, whatever its group, so a user already in some group is
            // left untouched.
            boolean hasInheritance = user.getNodes(NodeType.INHERITANCE).stream()
                    .map(InheritanceNode::getGroupName)
                    .findAny()
                    .isPresent();
            
            if (!hasInheritance) {
                userWeightCache.remove(uuid);
                user.data().add(InheritanceNode.builder(fallbackGroup).build());
                user.setPrimaryGroup(fallbackGroup);
                // The log line is written only after the save completes; a failed save goes to the
                // warning handler below instead.
                return luckPerms.getUserManager().saveUser(user).thenRun(() -> {
                    plugin.getLogger().info("Registered fake player in LuckPerms: " + username + " (" + fallbackGroup + ")");
                });
            }
            return CompletableFuture.completedFuture(null);
        }).exceptionally(ex -> {
            plugin.getLogger().warning("LuckPerms ensure group failed for " + username + ": " + ex.getMessage());
            return null;
        });
    }

    /**
     * Synchronous: getUser returns only users already in memory. A user not yet loaded through
     * ensureUser therefore gets the fallback group's weight, and that value stays cached until
     * eviction or expiry. Without LuckPerms nothing is cached per user.
     */
    public int getLoadedWeight(UUID uuid, String fallbackGroup) {
        checkCacheExpiry();
        if (luckPerms == null) {
            return resolveGroupWeight(fallbackGroup);
        }
        return userWeightCache.computeIfAbsent(uuid, k -> {
            User user = luckPerms.getUserManager().getUser(uuid);
            if (user == null) {
                return resolveGroupWeight(fallbackGroup);
            }
            return resolveWeight(user, fallbackGroup);
        });
    }

    /**
     * Blank or null names weigh 0. Without LuckPerms, the config key format.group-weights.<name>
     * is read on each call; with LuckPerms, results are cached per normalized name, including
     * config fallbacks for unknown groups.
     */
    public int resolveGroupWeight(String groupName) {
        if (groupName == null || groupName.isBlank()) {
            return 0;
        }
        String normalized = groupName.trim().toLowerCase(Locale.ROOT);
        if (luckPerms == null) {
            return plugin.getConfig().getInt("format.group-weights." + normalized, 0);
        }
        return groupWeightCache.computeIfAbsent(normalized, k -> {
            // The exact lookup comes first; the loop then scans loaded groups case-insensitively,
            // in case the stored name differs in case from the lower-cased key.
            Group group = luckPerms.getGroupManager().getGroup(k);
            if (group == null) {
                for (Group g : luckPerms.getGroupManager().getLoadedGroups()) {
                    if (g.getName().equalsIgnoreCase(k)) {
                        group = g;
                        break;
                    }
                }
            }
            if (group == null) {
                return plugin.getConfig().getInt("format.group-weights." + k, 0);
            }
            return safeWeight(group::getWeight);
        });
    }

    /**
     * Takes the highest weight among the primary group and every inherited group. For example,
     * primary "default" weighing 0 with an inheritance node for "vip" weighing 10 gives 10. A
     * blank primary group is replaced by the fallback.
     */
    private int resolveWeight(User user, String fallbackGroup) {
        String primaryGroup = user.getPrimaryGroup();
        if (primaryGroup == null || primaryGroup.isBlank()) {
            primaryGroup = fallbackGroup;
        }
        int bestWeight = resolveGroupWeight(primaryGroup);
        for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
            int inheritedWeight = resolveGroupWeight(node.getGroupName());
            if (inheritedWeight > bestWeight) {
                bestWeight = inheritedWeight;
            }
        }
        return bestWeight;
    }

    private int safeWeight(Supplier<?> weightSupplier) {
        try {
            Object raw = weightSupplier.get();
            if (raw == null) {
                return 0;
            }
            if (raw instanceof Number number) {
                return number.intValue();
            }
            String text = raw.toString().trim();
            if (text.isEmpty()) {
                return 0;
            }
            // Non-Number values are reduced to digits and minus signs, so text "[10]" gives 10.
            // Text with no digits leaves an empty string, parseInt throws, and the catch returns
            // 0.
            return Integer.parseInt(text.replaceAll("[^0-9\\-]", ""));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Runs only from getLoadedWeight. Once more than 60 seconds have passed since the last wipe,
     * both caches are emptied together and the window restarts.
     */
    private void checkCacheExpiry() {
        long now = System.currentTimeMillis();
        if (now - lastCacheClear > 60_000) {
            groupWeightCache.clear();
            userWeightCache.clear();
            lastCacheClear = now;
        }
    }
}
