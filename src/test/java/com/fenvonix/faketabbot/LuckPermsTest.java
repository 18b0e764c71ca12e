/*
 * LuckPerms tests: a luckperms.yml in the test folder supplies groups (weight, prefix) and users,
 * and the scripted run reads it and writes group memberships back. The checks compare tab order
 * and display names, chat prefixes, and each user's saved groups, including a run without that
 * file where weights come from the plugin config.
 */
package com.fenvonix.faketabbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LuckPermsTest {
    @TempDir
    Path folder;

    /**
     * Weights: member 10, vip 50, builder 20; builder has no prefix.
     */
    private static final String GROUPS = "groups:\n"
            + "  member:\n    weight: 10\n    prefix: '&7[Member] '\n"
            + "  vip:\n    weight: 50\n    prefix: '&6[VIP] '\n"
            + "  builder:\n    weight: 20\n";

    private static List<String> teamAndDisplay(String out) {
        return StandInRun.lines(out, "[Steve tablist]").stream()
                .map(line -> line.split(" ")[2] + " " + line.replaceAll(".* display=(.*) ping=.*", "$1")).toList();
    }

    @Test
    void groupsPrefixesAndWeightsComeFromLuckPerms() throws Exception {
        StandInRun server = new StandInRun(folder);
        // Written after the run object is built but before run(), so the file is there when the
        // plugin starts.
        Files.writeString(folder.resolve("luckperms.yml"), GROUPS);
        String out = server.run("join Steve", "faketab add Amy", "faketab add Zed vip", "wait 2",
                "faketab say Zed hi", "tablist Steve", "faketab setgroup Amy vip", "wait 2", "tablist Steve", "faketab stats");
        assertTrue(out.contains("[Steve] &6[VIP] Zed &7➠ &7hi"), out);
        // Heavier vip Zed (50) sorts above member Amy (10). Once Amy is vip as well, she comes
        // first at equal weight.
        assertEquals(List.of("ftabord_a000 Steve", "ftabord_z000 &6[VIP] Zed", "ftabord_z001 &7[Member] Amy",
                "ftabord_a000 Steve", "ftabord_z000 &6[VIP] Amy", "ftabord_z001 &6[VIP] Zed"), teamAndDisplay(out), out);
        assertTrue(out.contains("[console] &7LuckPerms Integration: &aActive"), out);
        YamlConfiguration users = YamlConfiguration.loadConfiguration(folder.resolve("luckperms.yml").toFile());
        // Both fakes end with the single group vip in the users section.
        assertEquals(List.of(List.of("vip"), List.of("vip")), users.getConfigurationSection("users").getKeys(false).stream()
                .map(id -> users.getStringList("users." + id + ".groups")).toList());
    }

    @Test
    void aFakeWithoutAGroupGetsTheDefaultOneAndOthersKeepTheirs() throws Exception {
        StandInRun server = new StandInRun(folder).set("format.default-prefix", "&8");
        String oldTimer = "00000000-0000-0000-0000-000000000001";
        Files.writeString(folder.resolve("luckperms.yml"), GROUPS
                + "users:\n  " + oldTimer + ":\n    name: OldTimer\n    primary-group: builder\n    groups: [builder]\n");
        Path players = Files.createDirectories(server.dataFolder.toPath().resolve("players"));
        // OldTimer already has a file with group builder and a LuckPerms user. Newbie's file has
        // no group.
        Files.writeString(players.resolve("oldtimer.yml"), "name: OldTimer\nuuid: " + oldTimer + "\ngroup: builder\n");
        Files.writeString(players.resolve("newbie.yml"), "name: Newbie\nuuid: 00000000-0000-0000-0000-000000000002\n");
        String out = server.run("join Steve", "wait 4", "tablist Steve");
        // Newbie is given the default group member and registered.
        assertTrue(out.contains("[FakeTabAi] INFO Registered fake player in LuckPerms: Newbie (member)"), out);
        // builder has no prefix, so OldTimer shows the default-prefix "&8". builder (20) outweighs
        // member (10), so OldTimer sorts first.
        assertEquals(List.of("ftabord_a000 Steve", "ftabord_z000 &8OldTimer", "ftabord_z001 &7[Member] Newbie"), teamAndDisplay(out), out);
        YamlConfiguration users = YamlConfiguration.loadConfiguration(folder.resolve("luckperms.yml").toFile());
        // The existing user's groups are left unchanged.
        assertEquals(List.of("builder"), users.getStringList("users." + oldTimer + ".groups"));
        assertEquals(List.of("member"), users.getStringList("users.00000000-0000-0000-0000-000000000002.groups"));
    }

    @Test
    void withoutLuckPermsSetgroupMovesAFakeByTheConfiguredWeights() throws Exception {
        StandInRun server = new StandInRun(folder).set("format.default-prefix", "&7");
        String out = server.run("join Steve", "faketab add Amy", "faketab add Zed", "wait 2", "tablist Steve",
                "faketab setgroup Zed vip", "wait 2", "tablist Steve", "faketab list");
        // Without luckperms.yml, setgroup vip moves Zed above Amy by the configured weights, and
        // Zed's player file is kept.
        assertEquals(List.of("ftabord_a000 Steve", "ftabord_z000 &7Amy", "ftabord_z001 &7Zed",
                "ftabord_a000 Steve", "ftabord_z000 &7Zed", "ftabord_z001 &7Amy"), teamAndDisplay(out), out);
        assertTrue(out.contains("&fZed &8| &7group: &fvip"), out);
        assertTrue(new File(server.dataFolder, "players/zed.yml").isFile());
    }
}
