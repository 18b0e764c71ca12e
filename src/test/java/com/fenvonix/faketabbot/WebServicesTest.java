/*
 * Starts one StandInWeb for the whole class and points each server's groq, deepseek and google-ai
 * endpoints and its skin lookups at it. Chat replies, quota errors and skins therefore come from
 * it, not from the real services. Its replies read "got it, ...". As the expected log lines show,
 * keys starting with limited draw HTTP 429 and the model broken-model fails. Debug is on in every
 * server, so provider successes and fallbacks reach the console for the assertions. Some tests run
 * twice in one folder and rely on the fakes that the first run saved.
 */
package com.fenvonix.faketabbot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInWeb;

class WebServicesTest {
    private static StandInWeb web;

    @TempDir
    Path folder;

    @BeforeAll
    static void startWeb() throws Exception {
        // Port 0 lets StandInWeb bind any free port, and web.port() later gives the port it got.
        web = StandInWeb.start(0);
    }

    @AfterAll
    static void stopWeb() {
        // These methods are static because JUnit runs @BeforeAll and @AfterAll once for the class,
        // without an instance.
        web.stop();
    }

    /** A server whose AI providers and skin service are the web stand-in, with groq's key as given. */
    private StandInRun server(String groqKey) throws Exception {
        // Only the host changes. The endpoints keep the %model%, %api_key%, %name% and %uuid%
        // markers that the plug-in fills in for each request.
        String base = "http://127.0.0.1:" + web.port();
        return new StandInRun(folder).set("chat.debug", true).set("groq.api-key", groqKey)
                .set("groq.endpoint", base + "/openai/v1/chat/completions")
                .set("deepseek.endpoint", base + "/chat/completions")
                .set("google-ai.endpoint", base + "/v1beta/models/%model%:generateContent?key=%api_key%")
                .set("skins.profile-endpoint", base + "/users/profiles/minecraft/%name%")
                .set("skins.session-endpoint", base + "/session/minecraft/profile/%uuid%?unsigned=false");
    }

    @Test
    void aiRepliesReachChatAndDirectMessages() throws Exception {
        // Bob answers both a public line that starts with his name and a /msg, and each reply
        // repeats the end of what Steve wrote.
        String out = server("k1").run("join Steve", "faketab add Bob", "wait 2", "chat Steve bob any diamonds at spawn", "wait 8",
                "cmd Steve /msg Bob meet me at the nether portal", "wait 8");
        assertTrue(out.contains("[Steve] Bob &7➠ &7got it, diamonds at spawn"), out);
        assertTrue(out.contains("[Steve] &7[From Bob] &fgot it, the nether portal"), out);
    }

    @Test
    void aRateLimitedKeyCoolsDownAndTheOfflineEngineSpeaksOnlyIfAllowed() throws Exception {
        // With fallback off, the 429 on the only groq key leaves Bob silent in chat and in /msg.
        String quiet = server("limited-1").set("chat.use-fallback-on-api-failure", false).run("join Steve", "faketab add Bob",
                "wait 2", "faketab chatnow Bob", "wait 8", "cmd Steve /msg Bob you there", "wait 8");
        assertTrue(quiet.contains("[FakeTabAi] WARNING AI quota hit (HTTP 429) for provider groq"), quiet);
        assertFalse(quiet.contains("Bob &7➠ ") || quiet.contains("[From Bob]"), quiet);
        // This second run uses the same folder, so Bob already exists. With fallback on, the
        // offline engine speaks, so his line is not a got-it reply.
        String out = server("limited-1").set("chat.use-fallback-on-api-failure", true).run("join Steve", "faketab chatnow Bob", "wait 8",
                "faketab stats", "cmd Steve /faketab gui");
        assertTrue(out.contains("[FakeTabAi] WARNING AI quota hit (HTTP 429) for provider groq"), out);
        assertTrue(out.contains("[Steve] Bob &7➠ ") && !out.contains("[Steve] Bob &7➠ &7got it"), out);
        // The pattern (2\d|30) accepts a cooldown of 20 to 30 seconds, shown in the stats output
        // and in slot 49 of the menu Steve opens.
        assertTrue(out.matches("(?s).*\\[console] &7AI Provider Cooldown: &c(2\\d|30)s.*"), out);
        assertTrue(out.matches("(?s).*\\[Steve menu] 49: NETHER_STAR .*&7AI Cooldown: &e(2\\d|30)s.*"), out);
    }

    @Test
    void aLimitedKeyGivesWayToTheNextKeyThenToTheNextProvider() throws Exception {
        // groq gets k1 and, in api-keys, limited-a. The debug success line shows groq still
        // answered once the limited key gave way.
        StandInRun rotation = server("k1").set("groq.api-keys", List.of("limited-a"));
        String out = rotation.run("faketab add Bob", "faketab chatnow Bob", "wait 8");
        assertTrue(out.contains("[FakeTabAi] INFO [Debug] groq success (llama-3.1-8b-instant): got it"), out);
        // groq's only key is now limited-1 with no extra keys, so after its 429 deepseek answers
        // with key k2. Bob comes from the first run in this folder.
        StandInRun failover = server("limited-1").set("groq.api-keys", List.of()).set("deepseek.api-key", "k2");
        out = failover.run("faketab chatnow Bob", "wait 8");
        assertTrue(out.contains("[FakeTabAi] WARNING AI quota hit (HTTP 429) for provider groq"), out);
        assertTrue(out.contains("[FakeTabAi] INFO [Debug] deepseek success (deepseek-chat): got it"), out);
        assertTrue(out.contains("[console] Bob &7➠ &7got it"), out);
    }

    @Test
    void aFailedModelFallsBackToTheNextModel() throws Exception {
        // broken-model fails, and the warning shows llama-3.1-8b-instant tried next, which then
        // answers.
        String out = server("k1").set("groq.model", "broken-model").run("faketab add Bob", "faketab chatnow Bob", "wait 8");
        assertTrue(out.contains("[FakeTabAi] WARNING [Debug] Model broken-model failed, trying fallback: llama-3.1-8b-instant"), out);
        assertTrue(out.contains("[console] Bob &7➠ &7got it"), out);
    }

    @Test
    void aQuestionNeedingReasonsGoesToTheHighTierFirst() throws Exception {
        // With a Google key set, the how-to question goes to gemini-2.0-flash, while the plain
        // chatnow that follows is served by groq.
        String out = server("k1").set("google-ai.api-key", "g1").run("join Steve", "faketab add Bob", "wait 2",
                "chat Steve bob how to find diamonds", "wait 8", "faketab chatnow Bob", "wait 8");
        assertTrue(out.contains("[FakeTabAi] INFO [Debug] google success (gemini-2.0-flash): got it, to find diamonds"), out);
        assertTrue(out.contains("[FakeTabAi] INFO [Debug] groq success (llama-3.1-8b-instant): got it"), out);
    }

    @Test
    void aLowQualityReplyIsRefusedForTheOfflineEngine() throws Exception {
        // The reply "got it, to go to" is logged as low quality and dropped, and Steve sees an
        // offline-engine line from Bob instead.
        String out = server("k1").run("join Steve", "faketab add Bob", "wait 2", "chat Steve bob i want to go to", "wait 8");
        assertTrue(out.contains("[FakeTabAi] WARNING [Debug] groq low-quality output (llama-3.1-8b-instant): got it, to go to"), out);
        assertTrue(out.contains("[Steve] Bob &7➠ "), out);
        assertFalse(out.contains("[Steve] Bob &7➠ &7got it"), out);
    }

    @Test
    void aDownloadedSkinReachesTheTabEntry() throws Exception {
        // Notch resolves through the skin lookup and no-such-name does not. Bob's entry therefore
        // carries a texture value and a signature, while Amy's shows skin=none.
        String out = server("k1").run("join Steve", "faketab add Bob", "faketab add Amy", "wait 2",
                "faketab setskin Bob Notch", "faketab setskin Amy no-such-name", "wait 2", "tablist Steve");
        assertTrue(out.matches("(?s).*\\[Steve tablist] \\S+ Bob display=Bob .* skin=eyJ\\S+ signed \\S+=\n.*"), out);
        assertTrue(out.matches("(?s).*\\[Steve tablist] \\S+ Amy display=Amy .* skin=none\n.*"), out);
    }
}
