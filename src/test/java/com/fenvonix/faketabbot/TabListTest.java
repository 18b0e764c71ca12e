package com.fenvonix.faketabbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabListTest {
    @TempDir
    Path folder;

    @Test
    void fakesShowTheirPrefixAfterTheRealPlayersWithAFluctuatingPing() throws Exception {
        StandInRun server = new StandInRun(folder).set("format.default-prefix", "&7[Member] ");
        // Bob is added with group member and a base ping of 100.
        String out = server.run("join Steve", "faketab add Bob member 100", "wait 2", "tablist Steve");
        List<String> tab = StandInRun.lines(out, "[Steve tablist]");
        assertEquals(2, tab.size(), out);
        assertTrue(tab.get(0).startsWith("[Steve tablist] ftabord_a000 Steve display=Steve "), out);
        // The ping pattern accepts 93 to 107, which is the base of 100 give or take 7.
        assertTrue(tab.get(1).matches("\\[Steve tablist] ftabord_z\\d{3} Bob display=&7\\[Member] Bob ping=(9[3-9]|10[0-7]) .*"), out);
    }

    @Test
    void fakesAreOrderedByGroupWeightThenName() throws Exception {
        String out = new StandInRun(folder).run("join Steve", "faketab add Amy member", "faketab add Zed vip",
                "faketab add Bob member", "wait 2", "tablist Steve");
        List<String> tab = StandInRun.lines(out, "[Steve tablist]");
        // Fields 2 and 3 of each line are the team and the name. Zed of vip comes before Amy and
        // Bob of member, and within member Amy comes before Bob by name, numbered z000 to z002.
        assertEquals(List.of("ftabord_a000 Steve", "ftabord_z000 Zed", "ftabord_z001 Amy", "ftabord_z002 Bob"),
                tab.stream().map(line -> line.split(" ")[2] + " " + line.split(" ")[3]).toList(), out);
    }

    @Test
    void theListOrderPacketNumbersRealPlayersThenFakes() throws Exception {
        StandInRun server = new StandInRun(folder).set("tab.use-list-order-packet", true);
        String out = server.run("join Steve", "faketab add Bob", "wait 2", "tablist Steve");
        // With the list-order packet enabled, the entries carry an order field: 0 for the real
        // player and 1000 for the fake.
        assertTrue(out.contains(" Steve display=Steve ") && out.contains(" order=0 "), out);
        assertTrue(out.contains(" Bob display=Bob ") && out.contains(" order=1000 "), out);
    }

    @Test
    void aFakeThatWentOfflineBeforeItsRefreshLandsStaysOutOfTheTabList() throws Exception {
        // The toggle takes Bob offline before the setgroup refresh lands, and that refresh must
        // not list him again.
        String out = new StandInRun(folder).run("join Steve", "faketab add Bob", "faketab toggle Bob", "wait 2",
                "faketab setgroup Bob vip", "wait 2", "tablist Steve");
        assertEquals(List.of("Steve"), StandInRun.lines(out, "[Steve tablist]").stream().map(line -> line.split(" ")[3]).toList(), out);
    }

    @Test
    void fakesDisconnectAfterTheirUptimeAndRejoinAfterTheirDowntime() throws Exception {
        StandInRun server = new StandInRun(folder).set("tab.auto-check-seconds", 1);
        long hour = 3_600_000L;
        long now = System.currentTimeMillis();
        Path players = Files.createDirectories(server.dataFolder.toPath().resolve("players"));
        // Bob joined 9 hours ago and has lastDisconnectedAt 0. Amy played from 20 hours ago until
        // 16 hours ago and has been offline since.
        Files.writeString(players.resolve("bob.yml"), "name: Bob\nlastJoinedAt: " + (now - 9 * hour) + "\nlastDisconnectedAt: 0\n");
        Files.writeString(players.resolve("amy.yml"), "name: Amy\nlastJoinedAt: " + (now - 20 * hour)
                + "\nlastDisconnectedAt: " + (now - 16 * hour) + "\n");
        // Checks run every second, so the 3-second wait lets them disconnect Bob and bring Amy
        // back, as the [-] and [+] lines and the list show.
        String out = server.run("join Steve", "wait 3", "faketab list");
        assertTrue(out.contains("[Steve] &7[&c-&7] &fBob"), out);
        assertTrue(out.contains("[Steve] &7[&a+&7] &fAmy"), out);
        assertTrue(out.contains("[console] &7&a● &fAmy") && out.contains("[console] &7&c○ &fBob"), out);
    }
}
