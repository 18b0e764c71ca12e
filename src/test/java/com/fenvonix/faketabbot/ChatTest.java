/*
 * End-to-end chat tests that drive a scripted server run. Each run(...) takes commands such as
 * "join", "chat" and "wait N" and returns the captured output, one line per message, tagged with
 * its receiver. The last test calls TypoEngine directly.
 */
package com.fenvonix.faketabbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.fenvonix.faketabbot.util.TypoEngine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatTest {
    @TempDir
    Path folder;

    @Test
    void aMentionedFakeTypesAndRepliesToColourStrippedChat() throws Exception {
        // Without follow-ups, a second line from Bob could only come from the chat line being handled twice.
        StandInRun server = new StandInRun(folder).set("chat.reply-to-fake-question", false);
        // The "&c" Steve typed is stripped before the line is broadcast, as the first assertion
        // shows.
        String out = server.run("join Steve", "faketab add Bob", "wait 2", "chat Steve &cbob hi there", "wait 8");
        assertTrue(out.contains("[Steve] <Steve> bob hi there"), out);
        assertTrue(out.contains("[Steve actionbar] Bob is typing..."), out);
        // Exactly one reply line from Bob, starting with his name and the arrow separator.
        assertEquals(1, StandInRun.lines(out, "[Steve] Bob &7➠ ").size(), out);
    }

    @Test
    void chatAfterAReloadIsStillRemembered() throws Exception {
        StandInRun server = new StandInRun(folder);
        server.run("join Steve", "faketab add Bob", "wait 2", "faketab reload", "chat Steve bob hi", "wait 8");
        // A friendship row for Steve and Bob after the reload shows that chat memory still reaches
        // the database once the plugin has restarted.
        assertEquals("Steve bob", server.firstRow("SELECT real_player, fake_player FROM player_friendships"));
    }

    @Test
    void aReplyAskedForWhileAnotherIsTypedWaitsInTheQueue() throws Exception {
        // Two replies are requested back to back. Both must appear within the wait, so the second
        // is queued rather than dropped.
        String out = new StandInRun(folder).run("join Steve", "join Alex", "faketab add Bob", "faketab add Amy", "wait 2",
                "chat Steve bob hi", "chat Alex amy any pvp tonight", "wait 12");
        assertTrue(out.contains("[Steve] Bob &7➠ "), out);
        assertTrue(out.contains("[Steve] Amy &7➠ "), out);
    }

    @Test
    void fakesFollowEachOtherUpWhileNoRealPlayerTalks() throws Exception {
        // No real player has joined, so the fakes' lines are delivered to the console.
        String out = new StandInRun(folder).run("faketab add Bob", "faketab add Amy", "faketab chatnow Bob", "wait 20");
        assertTrue(out.contains("[console] Bob &7➠ "), out);
        assertTrue(out.contains("[console] Amy &7➠ "), out);
    }

    @Test
    void theAmbientTimerMakesAFakeSpeakWhenChatIsQuiet() throws Exception {
        // Interval 9 s, minimum gap 8 s and chance 1.0 make the first timer tick speak. Typing
        // delay is off so the line lands within the 10-second real-time wait.
        StandInRun server = new StandInRun(folder).set("chat.auto-chat-interval-seconds", 9)
                .set("chat.auto-chat-min-gap-seconds", 8).set("chat.auto-chat-chance", 1.0).set("chat.typing-delay-enabled", false);
        String out = server.runRealTime("faketab add Bob", "wait 10");
        assertTrue(out.contains("[console] Bob &7➠ "), out);
    }

    @Test
    void aTypoIsOneLetterSwappedDroppedOrDoubledInsideAWord() {
        // Chance 0 never adds a typo, because nextDouble() >= 0 always holds.
        assertEquals("mine diamonds", TypoEngine.applyTypos("mine diamonds", 0));
        for (int i = 0; i < 50; i++) {
            String typo = TypoEngine.applyTypos("mine diamonds", 1);
            // Chance 1 always changes "mine diamonds" (13 chars). No two neighbouring letters are
            // equal, so a swap keeps 13 chars but changes order, a drop gives 12 and a double
            // gives 14.
            assertTrue(!typo.equals("mine diamonds") && Math.abs(typo.length() - 13) <= 1, typo);
            // Typos stay inside words, so both first letters and the single space survive.
            assertTrue(typo.matches("m\\w+ d\\w+"), typo);
        }
    }
}
