/*
 * Listener tests: real players join and use ordinary commands, then the checks confirm that online
 * fakes appear in tab lists, /list, the leaderboard and tab completion. They also cover the
 * server-list count, PlaceholderAPI output, and the plugin messages sent on the faketab:sync
 * channel.
 */
package com.fenvonix.faketabbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListenerTest {
    @TempDir
    Path folder;

    @Test
    void aJoiningPlayerIsSentTheOnlineFakes() throws Exception {
        String out = new StandInRun(folder).run("faketab add Bob", "faketab add Amy", "wait 2", "faketab toggle Amy",
                "join Alex", "wait 2", "tablist Alex");
        List<String> tab = StandInRun.lines(out, "[Alex tablist]");
        // Amy is toggled off before Alex joins, so Alex's list holds only himself and Bob.
        assertEquals(2, tab.size(), out);
        assertTrue(tab.get(1).startsWith("[Alex tablist] ftabord_z000 Bob display=Bob "), out);
    }

    @Test
    void messagesToAFakeGetAReply() throws Exception {
        // /msg to a fake echoes the sent message, and a reply from the fake arrives later.
        String out = new StandInRun(folder).run("join Steve", "faketab add Bob", "wait 2", "cmd Steve /msg Bob hello", "wait 8");
        assertTrue(out.contains("[Steve] &7[To Bob] &fhello"), out);
        assertTrue(out.contains("[Steve] &7[From Bob] &f"), out);
    }

    @Test
    void teleportTradeAndOtherPlayerCommandsGetTheirFeedback() throws Exception {
        // Adds "pay" to the commands whose player argument may be a fake name.
        StandInRun server = new StandInRun(folder).set("command-bridge.player-arg-commands", List.of("pay"));
        String out = server.run("join Steve", "faketab add Bob", "wait 2", "cmd Steve /tpa Bob", "cmd Steve /tpahere bob",
                "cmd Steve /trade Bob", "cmd Steve /pay Bob 10", "cmd Steve /tpa Nobody", "wait 8");
        assertTrue(out.contains("[Steve] &aTeleport request sent to &fBob&a."), out);
        assertTrue(out.contains("[Steve] &aRequest sent to &fBob &ato teleport to you."), out);
        assertTrue(out.contains("[Steve] &aTrade request sent to &fBob&a."), out);
        assertTrue(out.contains("[Steve] &aRequest sent to &fBob&a."), out);
        // A name that is neither real nor fake falls through to the server's normal
        // unknown-command answer.
        assertTrue(out.contains("[Steve] Unknown command."), out);
        // Within the wait, Bob whispers back exactly twice across the four requests.
        assertEquals(2, StandInRun.lines(out, "[Steve] &7[From Bob] &f").size(), out);
    }

    @Test
    void listAndLeaderboardCountTheOnlineFakes() throws Exception {
        StandInRun server = new StandInRun(folder);
        String out = server.run("join Steve", "faketab add Bob", "faketab add Amy vip", "faketab add Zed", "faketab toggle Zed",
                "cmd Steve /list", "cmd Steve /lb");
        // Steve plus online Bob and Amy; Zed is toggled off and left out, giving 3 of 20.
        assertTrue(out.contains("[Steve] &7There are &f3&7 of a max of &f20&7 players online."), out);
        assertTrue(out.contains("[Steve] &7Online: &fSteve&7, &fBob&7, &fAmy"), out);
        List<String> shown = StandInRun.lines(out, "[Steve] &");
        // The last four lines are the leaderboard. Steve (score 0) is first, then Amy as vip with
        // 50 above Bob with 10.
        assertEquals(List.of("[Steve] &6Leaderboard &7(online: 3)", "[Steve] &e#1 &fSteve &8| &7rank-score: &f0",
                "[Steve] &e#2 &fAmy &8| &7rank-score: &f50", "[Steve] &e#3 &fBob &8| &7rank-score: &f10"),
                shown.subList(shown.size() - 4, shown.size()), out);
    }

    @Test
    void fakeNamesAreOfferedForPlayerCommands() throws Exception {
        String out = new StandInRun(folder).run("join Steve", "faketab add Bob", "faketab add Bella",
                "tab Steve /msg B", "tab Steve /tpa ", "tab Steve /spawn B");
        // Fake names complete after /msg and /tpa, with /tpa also offering Steve. /spawn gets an
        // empty list.
        assertEquals(List.of("[Steve tab] Bob, Bella", "[Steve tab] Steve, Bob, Bella", "[Steve tab] "),
                StandInRun.lines(out, "[Steve tab]"), out);
    }

    @Test
    void theServerListCountsOnlineFakesUnlessTurnedOff() throws Exception {
        StandInRun server = new StandInRun(folder);
        // Toggled-off Amy is excluded, so Steve plus Bob gives 2/20.
        assertTrue(server.run("join Steve", "faketab add Bob", "faketab add Amy", "faketab toggle Amy", "ping").contains("[ping] 2/20"));
        // With the setting turned off, the second run counts only the real player.
        server.set("command-bridge.count-fake-in-server-list", false);
        assertTrue(server.run("join Steve", "ping").contains("[ping] 1/20"));
    }

    @Test
    void placeholdersCountPlayersAndOnlineFakes() throws Exception {
        String out = new StandInRun(folder).run("join Steve", "faketab add Bob", "faketab add Amy", "faketab toggle Amy",
                "papi online: %faketab_online%, fakes: %faketab_fake_online%, %faketab_other%");
        // Known placeholders are replaced, and the unknown one stays as typed.
        assertTrue(out.contains("[papi] online: 2, fakes: 1, %faketab_other%"), out);
    }

    @Test
    void fakePlayerStateGoesToTheProxy() throws Exception {
        String out = new StandInRun(folder).run("join Steve", "faketab add Bob", "wait 1", "faketab toggle Bob");
        List<String> sent = StandInRun.lines(out, "[Steve plugin-message faketab:sync] ");
        assertTrue(sent.size() >= 2, out);
        // The second-to-last sync lists Bob with a uuid and ping. Toggling him off then sends
        // sync_all with an empty player list.
        assertTrue(sent.get(sent.size() - 2).matches(".*\\{\"action\":\"sync_all\",\"players\":\\[\\{\"uuid\":\"[-0-9a-f]+\",\"name\":\"Bob\",\"ping\":\\d+}]}"), out);
        assertTrue(sent.get(sent.size() - 1).endsWith("{\"action\":\"sync_all\",\"players\":[]}"), out);
    }
}
