/*
 * Command tests for /faketab. Each test drives a scripted run of console or player commands, then
 * checks the messages, tab-list lines, menu lines and player files that result. Tab-list lines
 * read "[viewer tablist] team name display=... ping=... order=... skin=...", and the team names
 * put real players (ftabord_a...) ahead of fakes (ftabord_z...). Some tests change config with
 * set(...) before running; two use runRealTime where timers must really elapse.
 */
package com.fenvonix.faketabbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FakeTabCommandTest {
    @TempDir
    Path folder;

    /**
     * Header of the help text; counting it shows how many times help was printed.
     */
    private static final String HELP = "[console] &6=== FakeTab AI Commands ===";

    @Test
    void helpIsShownForNoArgumentHelpAndUnknownSubcommands() throws Exception {
        String out = new StandInRun(folder).run("faketab", "faketab help", "faketab dance");
        // No argument, "help" and the unknown "dance" each fall back to help, giving exactly three
        // headers.
        assertEquals(3, StandInRun.lines(out, HELP).size(), out);
    }

    @Test
    void addPutsANewFakeInEveryTabListAndSavesIt() throws Exception {
        StandInRun server = new StandInRun(folder);
        // "vip 77" sets the group and the ping. The wait lets the tab update reach both joined
        // players before their lists are printed.
        String out = server.run("join Steve", "join Alex", "faketab add Bob vip 77", "wait 1", "tablist Steve", "tablist Alex", "faketab list");
        assertTrue(out.contains("[console] &aAdded fake player &fBob &a[Group: &fvip&a, Ping: &f77ms&a]."), out);
        // Each viewer's tab list holds a fake's team entry.
        assertTrue(out.contains("[Steve tablist] ftabord_z") && out.contains("[Alex tablist] ftabord_z"), out);
        assertTrue(out.contains("&a● &fBob &8| &7group: &fvip"), out);
        // Player files are named by the lowercased fake name.
        assertTrue(server.dataFolder.toPath().resolve("players/bob.yml").toFile().isFile());
    }

    @Test
    void addRefusesABadOrTakenName() throws Exception {
        // "x" and "bad-name" are refused as invalid. "BOB" collides with the existing Bob
        // regardless of case.
        String out = new StandInRun(folder).run("faketab add Bob", "faketab add x", "faketab add bad-name", "faketab add BOB");
        assertEquals(2, StandInRun.lines(out, "[console] &cInvalid name.").size(), out);
        assertTrue(out.contains("[console] &cFake player &fBOB &calready exists."), out);
    }

    @Test
    void removeAndDeleteTakeAFakeOutOfStoreFileAndTabList() throws Exception {
        StandInRun server = new StandInRun(folder);
        String out = server.run("join Steve", "faketab add Bob", "faketab add Amy", "wait 2",
                "faketab remove Bob", "faketab delete amy", "faketab remove Zed", "wait 1", "tablist Steve", "faketab list");
        assertTrue(out.contains("[console] &aRemoved fake player &fBob") && out.contains("[console] &aRemoved fake player &fAmy"), out);
        assertTrue(out.contains("[console] &cFake player not found: &fZed"), out);
        // After both removals, Steve's tab list holds only his own entry. His ping is not fixed,
        // so steveping reads it back from the same output.
        assertEquals(List.of("[Steve tablist] ftabord_a000 Steve display=Steve ping=" + steveping(out) + " order=0 skin=none"),
                StandInRun.lines(out, "[Steve tablist]"), out);
        assertTrue(out.contains("[console] &eNo fake players configured."), out);
        // remove also deletes the fake's player file.
        assertFalse(server.dataFolder.toPath().resolve("players/bob.yml").toFile().exists());
    }

    private static String steveping(String out) {
        String line = StandInRun.lines(out, "[Steve tablist] ftabord_a000 Steve").get(0);
        // Pulls the digits after "ping=" out of Steve's own tab line.
        return line.replaceAll(".* ping=(\\d+) .*", "$1");
    }

    @Test
    void clearRemovesEveryFake() throws Exception {
        StandInRun server = new StandInRun(folder);
        String out = server.run("join Steve", "faketab add Bob", "faketab add Amy", "wait 2",
                "faketab clear", "faketab clear", "wait 1", "tablist Steve", "faketab online");
        // The first clear reports the two fakes. The second finds none, and the players folder
        // must end up empty.
        assertTrue(out.contains("[console] &aCleared all &f2 &afake players."), out);
        assertTrue(out.contains("[console] &eNo fake players to clear."), out);
        assertEquals(1, StandInRun.lines(out, "[Steve tablist]").size(), out);
        assertTrue(out.contains("[console] &aFake Players Online: &f0&7/&f0"), out);
        assertEquals(0, server.dataFolder.toPath().resolve("players").toFile().list().length);
    }

    @Test
    void toggleTakesTheTabEntryAwayAndBringsItBack() throws Exception {
        String out = new StandInRun(folder).run("join Steve", "faketab add Bob", "wait 2",
                "faketab toggle Bob", "wait 1", "tablist Steve", "faketab online",
                "faketab toggle bob", "wait 1", "tablist Steve", "faketab toggle Zed");
        assertTrue(out.contains("[console] &eSet fake player &fBob &eto &cOFFLINE&e."), out);
        // A toggled-off fake still counts toward the total but not toward the online figure.
        assertTrue(out.contains("[console] &aFake Players Online: &f0&7/&f1"), out);
        assertTrue(out.contains("[console] &eSet fake player &fBob &eto &aONLINE&e."), out);
        // The two "tablist Steve" calls print 1 line (Steve, with Bob offline) and then 2 lines
        // (Steve, Bob), so the third line overall is Bob's.
        List<String> tab = StandInRun.lines(out, "[Steve tablist]");
        assertEquals(3, tab.size(), out);
        assertTrue(tab.get(2).contains(" Bob "), out);
        assertTrue(out.contains("[console] &cFake player &fZed &cnot found."), out);
    }

    @Test
    void autogenDrawsFromTheThemePoolAndChecksTheCount() throws Exception {
        String out = new StandInRun(folder).run("faketab autogen 0 global", "faketab autogen lots", "faketab list");
        // A count of 0 is raised to 1, and a name from the global pool is online at once.
        assertTrue(out.contains("auto-generated &f1 &arealistic fake players (Theme: &fglobal&a)!"), out);
        // "lots" is not a number, so the count is rejected.
        assertTrue(out.contains("[console] &cInvalid count. Please specify a number between 1 and 100."), out);
        assertTrue(out.contains("[console] &6Fake Players (1):"), out);
        // The generated name must be one of the global theme names listed here.
        assertTrue(out.matches("(?s).*&a● &f(ShadowNinja|FrostBite_99|Vortex_PvP|BlazeGamer|LunarCrafter|EnderKing|SolarKnight"
                + "|CyberWolf|Nova_Plays|Phantom_G|MysticFox|ThunderStorm|PixelGamer|Zenith_SMP|IronClad) .*"), out);
    }

    @Test
    void sayBroadcastsInTheChatFormatWithThePrefix() throws Exception {
        StandInRun server = new StandInRun(folder).set("format.default-prefix", "&7[Member] ");
        // "hello   world" reaches chat with single spaces, and the configured default-prefix comes
        // before the name.
        String out = server.run("join Steve", "faketab add Bob", "faketab say Bob hello   world", "wait 1", "faketab say Zed hi");
        assertTrue(out.contains("[Steve] &7[Member] Bob &7➠ &7hello world"), out);
        assertTrue(out.contains("[console] &aBroadcasted message as &fBob&a."), out);
        assertTrue(out.contains("[console] &cFake player &fZed &cnot found."), out);
    }

    @Test
    void dmWhispersToAnOnlinePlayerOnly() throws Exception {
        // Bob is never added here; the whisper only needs the recipient to be online, and it is
        // refused for Alex who never joined.
        String out = new StandInRun(folder).run("join Steve", "faketab dm Bob Steve meet at spawn", "faketab dm Bob Alex hi");
        assertTrue(out.contains("[Steve] &7[From Bob] &fmeet at spawn"), out);
        assertTrue(out.contains("[console] &cPlayer &fAlex &cis not online."), out);
    }

    @Test
    void setmoodIsStoredAndShown() throws Exception {
        StandInRun server = new StandInRun(folder);
        server.run("faketab add Bob", "faketab setmood Bob sleepy after mining");
        String out = server.run("faketab list");
        assertTrue(out.contains("&7mood: &dsleepy after mining"), out);
    }

    @Test
    void setpingIsStoredAndShown() throws Exception {
        StandInRun server = new StandInRun(folder);
        String out = server.run("faketab add Bob", "faketab setping Bob 200", "faketab setping Zed 5", "faketab list");
        assertTrue(out.contains("[console] &aUpdated ping for &fBob &ato &f200ms&a."), out);
        assertTrue(out.contains("[console] &cFake player &fZed &cnot found."), out);
        // The shown ping may drift from the set 200 by up to 7 either way, hence the range 193 to
        // 207.
        assertTrue(out.matches("(?s).*&fBob &8\\| &7group: &fmember &8\\| &7ping: &f(19[3-9]|20[0-7])ms.*"), out);
    }

    @Test
    void chatnowMakesAFakeSpeakAndRefusesAnOfflineOne() throws Exception {
        // Amy is toggled offline first, so chatnow refuses her and only Bob speaks.
        String out = new StandInRun(folder).run("join Steve", "faketab add Bob", "faketab add Amy", "faketab toggle Amy",
                "faketab chatnow Amy", "faketab chatnow Bob", "wait 8");
        assertTrue(out.contains("[console] &cFake player &fAmy &cnot found or offline."), out);
        assertTrue(out.contains("[console] &aTriggered AI chat generation for &fBob&a."), out);
        assertTrue(out.contains("[Steve] Bob &7➠ &7"), out);
    }

    @Test
    void onlineAndStatsCountTheFakes() throws Exception {
        String out = new StandInRun(folder).run("faketab add Bob", "faketab add Amy", "faketab toggle Amy",
                "faketab count", "faketab stats");
        assertTrue(out.contains("[console] &aFake Players Online: &f1&7/&f2"), out);
        assertTrue(out.contains("[console] &7Total Configured Fake Players: &f2"), out);
        assertTrue(out.contains("[console] &7Online In Tab: &a1"), out);
        assertTrue(out.contains("[console] &7LuckPerms Integration: &eFallback Mode"), out);
        // With no LuckPerms data present, the integration reports fallback mode, and no AI call
        // has started a cooldown.
        assertTrue(out.contains("[console] &7AI Provider Cooldown: &aReady"), out);
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        StandInRun server = new StandInRun(folder);
        String[] out = new String[1];
        // The run executes on its own thread in real time, so the test thread can change the
        // config file while the run is inside its 3-second wait.
        Thread run = new Thread(() -> {
            try {
                out[0] = server.runRealTime("join Steve", "faketab add Bob", "wait 3", "faketab reload", "faketab say Bob hi", "wait 1");
            } catch (Exception ex) {
                out[0] = ex.toString();
            }
        });
        run.start();
        // 1.5 s falls inside that wait, before "faketab reload", so the reload reads the new chat
        // format that "faketab say" then uses.
        Thread.sleep(1500);
        server.set("format.chat", "%name% says %message%");
        run.join();
        assertTrue(out[0].contains("[console] &aFakeTabAiPlugin configuration reloaded successfully."), out[0]);
        assertTrue(out[0].contains("[Steve] Bob says hi"), out[0]);
    }

    @Test
    void afterAReloadAMenuClickIsHandledOnce() throws Exception {
        String out = new StandInRun(folder).run("join Steve", "faketab add Bob", "faketab reload", "wait 2",
                "cmd Steve /faketab gui", "click Steve 0", "wait 1", "faketab online");
        // Exactly one toggle message after the click shows that the reload did not leave the click
        // handled twice.
        assertEquals(1, StandInRun.lines(out, "[Steve] &eSet fake player &fBob").size(), out);
        assertTrue(out.contains("[console] &aFake Players Online: &f0&7/&f1"), out);
    }

    @Test
    void tabCompletionOffersSubcommandsNamesCountsThemesAndPlayers() throws Exception {
        String out = new StandInRun(folder).run("join Steve", "faketab add Bob", "faketab add Amy",
                "tab Steve /faketab se", "tab Steve /faketab toggle b", "tab Steve /faketab autogen ",
                "tab Steve /faketab autogen 5 p", "tab Steve /faketab dm Bob S");
        // Completions filter case-insensitively ("b" gives Bob). autogen offers counts first and
        // themes second, and dm's recipient argument offers the online real player.
        assertEquals(List.of("[Steve tab] setskin, setmood, setgroup, setping", "[Steve tab] Bob",
                "[Steve tab] 5, 10, 20, 50", "[Steve tab] pvp", "[Steve tab] Steve"), StandInRun.lines(out, "[Steve tab]"), out);
    }

    @Test
    void theMenuIsForPlayersAndItsButtonsWork() throws Exception {
        List<String> script = new ArrayList<>(List.of("join Steve", "faketab gui"));
        // 46 fakes overflow the first page, so the menu has two pages.
        for (int i = 0; i < 46; i++) {
            script.add("faketab add Fake" + i);
        }
        // Slot 53 moves to page 2, whose slot 45 is "Previous Page", leading back to page 1. Slots
        // 0, 1 and 2 with plain, shift and right clicks toggle, force chat and remove. Slots 47,
        // 48, 50 and 51 trigger the bulk offline, bulk online, reload and autogen messages
        // asserted below.
        script.addAll(List.of("wait 1", "cmd Steve /faketab menu", "click Steve 53", "click Steve 45",
                "click Steve 0", "wait 1", "click Steve 1 shift", "click Steve 2 right", "wait 1",
                "click Steve 50", "click Steve 48", "click Steve 51", "click Steve 47", "wait 1"));
        String out = new StandInRun(folder).run(script.toArray(String[]::new));
        // "faketab gui" from the console is refused; only the player's /faketab menu opens it.
        assertTrue(out.contains("[console] &cOnly players can open the GUI."), out);
        assertTrue(out.contains("[Steve menu] &8Fake Players (Page 2/2)"), out);
        assertTrue(out.contains("[Steve menu] 45: ARROW &e« Previous Page"), out);
        assertTrue(out.contains("[Steve] &eSet fake player &fFake0 &eto &cOFFLINE&e."), out);
        assertTrue(out.contains("[Steve] &eForced Fake1 to speak."), out);
        assertTrue(out.contains("[Steve] &aRemoved fake player &fFake2"), out);
        assertTrue(out.contains("[Steve] &cAll fake players are now OFFLINE."), out);
        assertTrue(out.contains("[Steve] &aAll fake players are now ONLINE."), out);
        assertTrue(out.contains("[Steve] &aFakeTabAiPlugin reloaded successfully."), out);
        assertTrue(out.contains("[Steve] &aSuccessfully auto-generated &f"), out);
    }
}
