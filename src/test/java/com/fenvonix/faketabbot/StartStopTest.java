/*
 * Runs the plug-in through StandInRun in a fresh @TempDir folder for each test and checks what
 * starting, failing to start, migrating and restarting leave behind. The checks cover the console
 * output, config.yml, the per-player YAML files and database.db. Tests that restart call run twice
 * on one StandInRun, so the second start reads whatever the first one saved in the same folder.
 */
package com.fenvonix.faketabbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Runner;

class StartStopTest {
    @TempDir
    Path folder;

    @Test
    void enableAddsConfigVersionAndRegistersCommandListenersAndPlaceholders() throws Exception {
        // Setting config-version to null removes the key from config.yml, so the check below that
        // it reads 1 shows that enabling wrote it back.
        StandInRun server = new StandInRun(folder).set("config-version", null);
        String out = server.run("join Steve", "faketab list", "chat Steve hello", "papi %faketab_fake_online%");
        assertTrue(out.contains("[FakeTabAi] INFO LuckPerms not found. Using config/Vault fallback"), out);
        assertTrue(out.contains("[FakeTabAi] INFO FakeTabAiPlugin enabled. Loaded fake players: 0"), out);
        assertTrue(out.contains("[console] &eNo fake players configured."), out);
        assertTrue(out.contains("[FakeTabAi] INFO [Debug] Captured Paper AsyncChatEvent from Steve: hello"), out);
        assertTrue(out.contains("[papi] 0"), out);
        assertTrue(YamlConfiguration.loadConfiguration(new File(server.dataFolder, "config.yml")).getInt("config-version", 0) == 1);
        assertTrue(new File(server.dataFolder, "database.db").isFile());
    }

    @Test
    void withoutPacketEventsThePluginLogsAndDisablesItself() throws Exception {
        // Calls Runner directly so the third argument can be false, where StandInRun always passes
        // true. Without PacketEvents the plug-in disables itself and faketab becomes an unknown
        // command.
        String out = Runner.run(folder.toFile(), true, false, List.of("faketab list"));
        assertTrue(out.contains("[FakeTabAi] SEVERE PacketEvents is required for FakeTabAiPlugin."), out);
        assertTrue(out.contains("[FakeTabAi] INFO Disabling FakeTabAi"), out);
        assertTrue(out.contains("[console] Unknown command."), out);
    }

    @Test
    void theLegacyFakePlayersFileIsMigratedOnce() throws Exception {
        StandInRun server = new StandInRun(folder);
        // One legacy entry is stored under the key old. Its lastJoinedAt of 2 is later than its
        // lastDisconnectedAt of 1, and the list line below expects it online with group vip and
        // ping 70 kept.
        Files.writeString(server.dataFolder.toPath().resolve("fake-players.yml"),
                "players:\n  old:\n    name: OldTimer\n    group: vip\n    ping: 70\n    lastJoinedAt: 2\n    lastDisconnectedAt: 1\n");
        String out = server.run("faketab list");
        assertTrue(out.contains("&a● &fOldTimer &8| &7group: &fvip &8| &7ping: &f70ms"), out);
        assertFalse(server.dataFolder.toPath().resolve("fake-players.yml").toFile().exists());
        // The migrated file is named after the player's name in lower case, oldtimer.yml, not
        // after the legacy key old.
        assertTrue(server.dataFolder.toPath().resolve("players/oldtimer.yml").toFile().isFile());
    }

    @Test
    void aRestartBringsBackTheFakesAndTheChatMemory() throws Exception {
        // A chance of 1.0 makes Bob greet Steve when Steve joins again on the second start.
        StandInRun server = new StandInRun(folder).set("chat.returning-greet-chance", 1.0);
        String first = server.run("join Steve", "faketab add Bob", "wait 2", "chat Steve bob you there?", "wait 8");
        assertTrue(first.contains("[Steve] Bob &7➠ "), first);
        String second = server.run("faketab list", "join Steve", "wait 10");
        assertTrue(second.contains("&a● &fBob"), second);
        // The greeting comes from Bob loaded back from disk, since the second run never adds him.
        assertTrue(StandInRun.lines(second, "[Steve] Bob &7➠ ").size() >= 1, second);
        // Steve's line was stored with his name in front, and it is still in conversation_history
        // after the restart.
        assertEquals("Steve: bob you there?", server.firstRow("SELECT line FROM conversation_history ORDER BY id"));
    }

    @Test
    void aFakesPingIsSavedAtItsBaseSoRestartsDoNotMoveIt() throws Exception {
        StandInRun server = new StandInRun(folder);
        File bob = new File(server.dataFolder, "players/bob.yml");
        // Shown pings move around the base (TabListTest expects 93 to 107 for a base of 100). The
        // saved value is therefore checked after this run and again after a second start and stop.
        server.run("faketab add Bob", "faketab setping Bob 200", "wait 1");
        assertEquals(200, YamlConfiguration.loadConfiguration(bob).getInt("ping", 0));
        server.run("wait 1");
        assertEquals(200, YamlConfiguration.loadConfiguration(bob).getInt("ping", 0));
    }
}
