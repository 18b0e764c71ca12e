/*
 * Drives AI-written chat from fake players on a Bukkit server. Real-player chat, joins, private
 * messages and two repeating timers all lead into trigger, which picks a speaker and builds a
 * prompt from remembered state. It asks the AI service for a reply off the server thread, filters
 * and humanizes that reply, then broadcasts it after a simulated typing delay. A volatile
 * generating flag allows one trigger-path reply at a time; real-player requests that cannot start
 * wait in a bounded queue that drains as each reply finishes. Every sent line goes through
 * onFakeMessageSent, which updates per-player memory (friendship scores, conversation locks,
 * topics) and may schedule fake-to-fake follow-ups. Shared collections are guarded by stateLock,
 * and a dirty flag lets a timer persist them to database tables that loadMemory reads back in
 * start.
 */
package com.fenvonix.faketabbot.service;

import com.fenvonix.faketabbot.FakeTabAiPlugin;
import com.fenvonix.faketabbot.model.ChatMessage;
import com.fenvonix.faketabbot.model.FakePlayerProfile;
import com.fenvonix.faketabbot.store.FakePlayerStore;
import com.fenvonix.faketabbot.util.TypoEngine;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.scheduler.BukkitTask;

/**
 * The join and chat handlers hop onto the server thread and AI calls run in async tasks, so state
 * that both sides touch is either volatile or read and written under stateLock.
 */
public class FakeChatService {

    private final FakeTabAiPlugin plugin;
    private final FakePlayerStore store;
    private final LuckPermsService luckPermsService;
    private final GeminiService geminiService;
    private final Random random = new Random();
    /**
     * Holds the ten newest chat lines, real and fake, oldest first, and copies them into every
     * prompt; the cap is enforced in addRecentContextLocked.
     */
    private final Deque<String> recentContext = new ArrayDeque<>();
    /**
     * Normalized texts of recent fake replies, at most repetitionWindow of them, which
     * isRepetitiveReply compares each new draft against.
     */
    private final Deque<String> recentFakeReplies = new ArrayDeque<>();
    /**
     * Timestamped chat lines kept oldest first for memoryRetentionMillis; pruning removes only
     * from the front, so entries must stay in time order.
     */
    private final Deque<HistoryEntry> dayHistory = new ArrayDeque<>();
    /**
     * Keyed by lowercase real-player name; each entry holds friendship scores, the conversation
     * lock and the last topic, advice and location.
     */
    private final Map<String, PlayerMemory> playerMemories = new HashMap<>();
    /**
     * Keyed by lowercase fake name; holds the activity each fake claims to be doing until
     * activityStickinessMillis passes and a new one is rolled.
     */
    private final Map<String, FakeActivityMemory> fakeActivityMemories = new HashMap<>();
    /**
     * Maps lowercase "speaker:message" keys to the time they were last handled, for the two-second
     * duplicate filter.
     */
    private final Map<String, Long> lastProcessedMessages = new HashMap<>();
    /**
     * Real-player reply requests that trigger refused, oldest first, capped at ten.
     */
    private final Deque<PendingReply> replyQueue = new ArrayDeque<>();
    /**
     * Maps lowercase fake name to a persona id from chat.persona.assignments; rebuilt on every
     * reloadConfig.
     */
    private final Map<String, String> personaAssignments = new HashMap<>();
    /**
     * Guards every collection above plus lastSpeakerName, lastMessage and lastChatActivityMillis;
     * methods whose names end in Locked expect the caller to already hold it.
     */
    private final Object stateLock = new Object();
    private final File memoryFile;
    private boolean chatEnabled;
    private long idleCheckSeconds;
    private boolean autoChatEnabled;
    private long autoChatIntervalSeconds;
    private long memoryFlushSeconds;
    private boolean reactToPlayerChat;
    private double friendPreferChance;
    private boolean replyOnlyQuestions;
    private double reactChance;
    private boolean useFallbackOnApiFailure;
    private boolean humanizeTyping;
    private boolean typingDelayEnabled;
    private int typingSpeedCharsPerSec;
    private double typingMinDelaySeconds;
    private double typingMaxDelaySeconds;
    private double confusionExtraDelaySeconds;
    private double globalMinReplyGapSeconds;
    private int repetitionWindow;
    private long conversationLockMinMillis;
    private long conversationLockMaxMillis;
    private boolean personaEnabled;
    private List<String> personaPool = List.of("miner", "builder", "pvper", "farmer", "explorer", "trader");
    private boolean lifestealContextGuardrail;
    private double typoChance;
    private double casualLowercaseChance;
    private long memoryRetentionMillis;
    private long activityStickinessMillis;
    private BukkitTask idleTask;
    private BukkitTask ambientTask;
    private BukkitTask memoryFlushTask;
    /**
     * True while a trigger reply is being generated or waiting out its typing delay; set before
     * the async task is scheduled and cleared on each exit path of that task.
     */
    private volatile boolean generating;
    /**
     * Set by any memory change and cleared only after a full load or a successful save, so
     * flushMemoryIfDirty writes nothing when nothing changed.
     */
    private volatile boolean memoryDirty;
    /**
     * Time of the last accepted real chat line; 0 means none since start, which
     * hasRecentRealPlayerChat treats as no recent chat.
     */
    private volatile long lastRealPlayerChatMillis;
    /**
     * Read by calculateTypingDelayTicks to keep replies at least globalMinReplyGapSeconds apart.
     */
    private volatile long lastFakeMessageSentMillis;
    /**
     * Stored lowercase; pickRandomSpeaker leaves this fake out when another is online, so one fake
     * rarely speaks twice in a row.
     */
    private String lastSpeakerName;
    private String lastMessage;
    /**
     * Last time a chat line was recorded or a timer fired a trigger; the idle and ambient timers
     * measure silence from it.
     */
    private long lastChatActivityMillis;

    /**
     * Config is read at once, but no timers run and no memory is loaded until start is called.
     */
    public FakeChatService(FakeTabAiPlugin plugin, FakePlayerStore store, LuckPermsService luckPermsService, GeminiService geminiService) {
        this.plugin = plugin;
        this.store = store;
        this.luckPermsService = luckPermsService;
        this.geminiService = geminiService;
        this.memoryFile = new File(plugin.getDataFolder(), "chat-memory.yml");
        reloadConfig();
    }

    /**
     * Reads the chat settings with floors that keep each interval positive and each range ordered.
     * For example, a typing max of 1.0 with typing min 1.4 becomes 1.4. Timer periods only change
     * when start reschedules them.
     */
    public void reloadConfig() {
        ConfigurationSection config = plugin.getConfig();
        this.chatEnabled = config.getBoolean("chat.enabled", true);
        this.idleCheckSeconds = Math.max(2, config.getLong("chat.idle-check-seconds", 5));
        this.autoChatEnabled = config.getBoolean("chat.auto-chat-enabled", true);
        this.autoChatIntervalSeconds = Math.max(8, config.getLong("chat.auto-chat-interval-seconds", 32));
        this.memoryFlushSeconds = Math.max(20, config.getLong("chat.memory-flush-seconds", 60));
        this.reactToPlayerChat = config.getBoolean("chat.react-to-player-chat", true);
        // Clamped to 0..1 because it is compared with random.nextDouble(). react-chance is not
        // clamped, so a value of 1 or more never skips and a negative value always skips
        // untargeted statements.
        this.friendPreferChance = clamp(config.getDouble("chat.friend-prefer-chance", 0.7), 0.0D, 1.0D);
        this.replyOnlyQuestions = config.getBoolean("chat.reply-only-questions", false);
        this.reactChance = config.getDouble("chat.react-chance", 0.85);
        this.useFallbackOnApiFailure = config.getBoolean("chat.use-fallback-on-api-failure", false);
        this.humanizeTyping = config.getBoolean("chat.humanize-typing", true);
        this.typingDelayEnabled = config.getBoolean("chat.typing-delay-enabled", true);
        this.typingSpeedCharsPerSec = Math.max(1, config.getInt("chat.typing-speed-chars-per-sec", 15));
        this.typingMinDelaySeconds = Math.max(0.4D, config.getDouble("chat.typing-min-delay-seconds", 1.4D));
        this.typingMaxDelaySeconds = Math.max(this.typingMinDelaySeconds, config.getDouble("chat.typing-max-delay-seconds", 6.0D));
        this.confusionExtraDelaySeconds = Math.max(0.0D, config.getDouble("chat.confusion-extra-delay-seconds", 0.9D));
        this.globalMinReplyGapSeconds = Math.max(0.0D, config.getDouble("chat.global-min-reply-gap-seconds", 2.5D));
        this.repetitionWindow = Math.max(4, config.getInt("chat.repetition-window", 20));
        // Ten-second floor, and max is raised to at least min: a configured min 25 with max 15
        // gives 25 for both.
        long lockMinSeconds = Math.max(10, config.getLong("chat.conversation-lock-min-seconds", 20));
        long lockMaxSeconds = Math.max(lockMinSeconds, config.getLong("chat.conversation-lock-max-seconds", 40));
        this.conversationLockMinMillis = lockMinSeconds * 1000L;
        this.conversationLockMaxMillis = lockMaxSeconds * 1000L;
        this.personaEnabled = config.getBoolean("chat.persona.enabled", true);
        this.lifestealContextGuardrail = config.getBoolean("chat.lifesteal-context-guardrail", true);
        // Entries are trimmed, lowercased and de-duplicated, so " Miner" and "miner" count once;
        // if no usable entry remains, the previous pool is kept.
        List<String> configuredPool = config.getStringList("chat.persona.pool");
        if (configuredPool != null && !configuredPool.isEmpty()) {
            List<String> normalized = new ArrayList<>();
            for (String raw : configuredPool) {
                if (raw == null) {
                    continue;
                }
                String cleaned = raw.trim().toLowerCase(Locale.ROOT);
                if (!cleaned.isBlank() && !normalized.contains(cleaned)) {
                    normalized.add(cleaned);
                }
            }
            if (!normalized.isEmpty()) {
                this.personaPool = normalized;
            }
        }
        // Cleared first so assignments removed from the config disappear on reload.
        this.personaAssignments.clear();
        ConfigurationSection personaAssignmentsSection = config.getConfigurationSection("chat.persona.assignments");
        if (personaAssignmentsSection != null) {
            for (String key : personaAssignmentsSection.getKeys(false)) {
                // Keys are lowercased to match the lookup in resolvePersonaLocked; blank personas
                // are skipped, so those fakes fall back to the hashed definition.
                String persona = personaAssignmentsSection.getString(key, "").trim().toLowerCase(Locale.ROOT);
                if (persona.isBlank()) {
                    continue;
                }
                personaAssignments.put(key.toLowerCase(Locale.ROOT), persona);
            }
        }
        this.typoChance = config.getDouble("chat.typo-chance", 0.18);
        this.casualLowercaseChance = config.getDouble("chat.casual-lowercase-chance", 0.45);
        // Hours to milliseconds with a one-hour floor; the default 24 gives 86,400,000 ms.
        this.memoryRetentionMillis = Math.max(1, config.getLong("chat.memory-retention-hours", 24)) * 60L * 60L * 1000L;
        // Minutes to milliseconds with a five-minute floor; the default 15 gives 900,000 ms.
        this.activityStickinessMillis = Math.max(5, config.getLong("chat.activity-stickiness-minutes", 15)) * 60L * 1000L;
    }

    /**
     * stop runs first so repeated calls cancel the old timers before new ones are made, and it
     * flushes pending memory before the maps are cleared and reloaded. Seconds become ticks at 20
     * per second, so the default 5-second idle check runs every 100 ticks.
     */
    public void start() {
        stop();
        reloadConfig();
        if (!chatEnabled) {
            return;
        }
        // State is wiped before loadMemory so database rows do not merge with stale entries.
        // lastChatActivityMillis is set to now, so the idle timer waits a full idle window before
        // its first revive.
        synchronized (stateLock) {
            recentContext.clear();
            recentFakeReplies.clear();
            dayHistory.clear();
            playerMemories.clear();
            fakeActivityMemories.clear();
            lastProcessedMessages.clear();
            lastFakeMessageSentMillis = 0L;
            lastSpeakerName = null;
            lastMessage = null;
            lastChatActivityMillis = System.currentTimeMillis();
            lastRealPlayerChatMillis = 0L;
        }
        loadMemory();
        long checkTicks = idleCheckSeconds * 20L;
        idleTask = Bukkit.getScheduler().runTaskTimer(plugin, this::checkIdleConversation, checkTicks, checkTicks);
        if (autoChatEnabled) {
            long ambientTicks = autoChatIntervalSeconds * 20L;
            // With the default 32 seconds the ambient check runs every 640 ticks, and only when
            // auto chat is enabled.
            ambientTask = Bukkit.getScheduler().runTaskTimer(plugin, this::checkAmbientConversation, ambientTicks, ambientTicks);
        }
        // Dirty memory is written at most once per memoryFlushSeconds, which is 60 seconds (1200
        // ticks) by default.
        memoryFlushTask = Bukkit.getScheduler().runTaskTimer(plugin, this::flushMemoryIfDirty, memoryFlushSeconds * 20L, memoryFlushSeconds * 20L);
    }

    /**
     * Cancels each timer and nulls its handle, so a later start or stop sees that nothing is
     * scheduled.
     */
    public void stop() {
        if (idleTask != null) {
            idleTask.cancel();
            idleTask = null;
        }
        if (ambientTask != null) {
            ambientTask.cancel();
            ambientTask = null;
        }
        if (memoryFlushTask != null) {
            memoryFlushTask.cancel();
            memoryFlushTask = null;
        }
        // Only changes are written: start() calls this before loading, and saving the empty state
        // then would wipe the stored history.
        flushMemoryIfDirty();
    }

    /**
     * Records the join time and, for a player seen before, may schedule a welcome from the fake
     * with the highest friendship score.
     */
    public void onRealPlayerJoin(String playerName) {
        // Calls made off the server thread are re-dispatched to it, so the remaining steps always
        // run there.
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> onRealPlayerJoin(playerName));
            return;
        }

        String cleaned = playerName == null ? "" : playerName.trim();
        if (cleaned.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        long previousSeen;
        synchronized (stateLock) {
            // Pruning comes before reading lastSeenMillis, so a player whose memory expired counts
            // as new and is not greeted.
            pruneExpiredMemoryLocked(now);
            PlayerMemory memory = playerMemories.computeIfAbsent(cleaned.toLowerCase(Locale.ROOT), key -> new PlayerMemory(cleaned));
            // Read before it is overwritten; 0 means the player had no memory entry, which blocks
            // the greeting below.
            previousSeen = memory.lastSeenMillis;
            memory.name = cleaned;
            memory.lastSeenMillis = now;
            markMemoryDirtyLocked();
        }
        if (!plugin.getConfig().getBoolean("chat.greet-returning-players", true)) {
            return;
        }
        if (previousSeen <= 0L) {
            return;
        }
        double chance = clamp(plugin.getConfig().getDouble("chat.returning-greet-chance", 0.55), 0.0D, 1.0D);
        // Skips when the roll is above the chance: with 0.55, a roll of 0.60 skips and a roll of
        // 0.40 greets.
        if (random.nextDouble() > chance) {
            return;
        }
        // Needs a positive friendship score, so a player who never talked with any fake gets no
        // welcome.
        FakePlayerProfile friendSpeaker = pickBestFriendSpeaker(cleaned);
        if (friendSpeaker == null) {
            return;
        }
        // One-second floor; the default 4 seconds becomes 80 ticks. The welcome passes
        // strengthenFriendship, so a sent welcome adds one point to that friendship.
        long delaySeconds = Math.max(1L, plugin.getConfig().getLong("chat.returning-greet-delay-seconds", 4L));
        Bukkit.getScheduler().runTaskLater(plugin, () -> trigger(friendSpeaker,
            "Your friend " + cleaned + " came back online. Send one short casual welcome.", false, null, 0, cleaned, true), delaySeconds * 20L);
    }

    /**
     * Empty messages or names are dropped before any thread hop, so the dispatched task always
     * gets trimmed, non-empty text.
     */
    public void onRealPlayerChat(String playerName, String message) {
        String cleaned = message == null ? "" : message.trim();
        if (cleaned.isEmpty()) {
            return;
        }

        String speakerName = playerName == null ? "" : playerName.trim();
        if (speakerName.isEmpty()) {
            return;
        }

        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> processRealPlayerChatMainThread(speakerName, cleaned));
            return;
        }
        processRealPlayerChatMainThread(speakerName, cleaned);
    }

    /**
     * Decides whether a real chat line gets a reply and who gives it. Speaker priority: a fake
     * named in the message, then the fake holding this player's conversation lock, then (with
     * friend-prefer-chance) the best friend, and last a random online fake.
     */
    private void processRealPlayerChatMainThread(String speakerName, String cleaned) {
        // Deduplicate: skip if same message was processed in the last 2 seconds
        String dedupKey = speakerName.toLowerCase(Locale.ROOT) + ":" + cleaned.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        synchronized (stateLock) {
            Long lastSeen = lastProcessedMessages.get(dedupKey);
            // The same player sending the same text, ignoring case, within 2000 ms is dropped: a
            // line seen at t and again at t+1500 is ignored, while one at t+2500 is handled.
            if (lastSeen != null && (now - lastSeen) < 2000) {
                return;
            }
            lastProcessedMessages.put(dedupKey, now);
            // Cleanup old entries
            if (lastProcessedMessages.size() > 100) {
                lastProcessedMessages.entrySet().removeIf(entry -> (now - entry.getValue()) > 10000);
            }
        }

        // Set before the react checks, so even ignored messages pause fake-only follow-ups through
        // hasRecentRealPlayerChat.
        lastRealPlayerChatMillis = now;
        // Logged to recent context and history before any reply decision; this also resets the
        // silence clock the timers read.
        recordChatLine(speakerName, cleaned);

        boolean debug = plugin.getConfig().getBoolean("chat.debug", false);
        if (debug) {
            plugin.getLogger().info("[Debug] Processing chat from " + speakerName + ": " + cleaned);
        }

        if (!reactToPlayerChat) {
            if (debug) plugin.getLogger().info("[Debug] React-to-player-chat is disabled.");
            return;
        }

        // Player memory is updated only when reacting is enabled; the line itself was recorded
        // above either way.
        synchronized (stateLock) {
            PlayerMemory memory = playerMemories.computeIfAbsent(speakerName.toLowerCase(Locale.ROOT),
                key -> new PlayerMemory(speakerName));
            memory.name = speakerName;
            memory.lastRealMessage = cleaned;
            // inferTopicFromText returns "grind" for any text without a keyword, so a non-empty
            // message always stores a non-blank topic.
            memory.lastTopic = inferTopicFromText(cleaned);
            memory.lastInteractionMillis = now;
            markMemoryDirtyLocked();
        }

        FakePlayerProfile mentionedFake = pickMentionedFake(cleaned);
        // The conversation lock is checked only when no fake was named, so a mention always
        // overrides an ongoing thread.
        FakePlayerProfile lockedSpeaker = mentionedFake == null ? pickConversationLockedSpeaker(speakerName, now) : null;
        FakePlayerProfile preferred = mentionedFake != null ? mentionedFake : lockedSpeaker;
        // The friend roll happens only when nothing else chose a speaker. pickBestFriendSpeaker
        // may return an offline fake, in which case trigger swaps in a random online one.
        if (preferred == null && random.nextDouble() < friendPreferChance) {
            preferred = pickBestFriendSpeaker(speakerName);
        }

        boolean explicitMention = mentionedFake != null;
        // Any chosen speaker, including one from the friend roll, counts as targeted and bypasses
        // both filters below.
        boolean conversationTargeted = preferred != null;
        boolean question = isQuestionMessage(cleaned);

        // With reply-only-questions on, untargeted statements are dropped before the random roll.
        if (replyOnlyQuestions && !question && !conversationTargeted) {
            if (debug) plugin.getLogger().info("[Debug] Skipping: reply-only-questions is true and no question/mention.");
            return;
        }

        // Untargeted statements get a reply only if the roll stays within react-chance; with 0.85,
        // a roll of 0.90 skips.
        if (!question && !conversationTargeted && random.nextDouble() > reactChance) {
            if (debug) plugin.getLogger().info("[Debug] Skipping: Random react-chance roll failed.");
            return;
        }

        // The prompt wording follows the speaker priority (mention, then lock, then question, then
        // plain statement), so a speaker chosen by the friend roll gets the question or statement
        // wording.
        String triggerContext;
        if (explicitMention) {
            triggerContext = "Player " + speakerName + " mentioned " + preferred.getName() + ": " + cleaned
                + ". Reply naturally without sounding forced.";
        } else if (lockedSpeaker != null) {
            triggerContext = "Player " + speakerName + " continued an ongoing thread with "
                + lockedSpeaker.getName() + ": " + cleaned
                + ". Continue same topic naturally and clearly.";
        } else if (question) {
            triggerContext = "Player " + speakerName + " asked: " + cleaned + ". Reply with a direct answer.";
        } else {
            triggerContext = "Player " + speakerName + " said: " + cleaned + ". Continue the conversation naturally.";
        }

        if (debug) plugin.getLogger().info("[Debug] Triggering AI reply with context: " + triggerContext);

        // pickRandomSpeaker can still return null when no fake is online; trigger then fails, and
        // the retry wrapper queues the request.
        if (preferred == null) {
            preferred = pickRandomSpeaker(null);
        }
        // Goes through the retry wrapper, so a busy generator queues the request instead of losing
        // it.
        triggerRealPlayerReplyWithRetry(preferred, triggerContext, speakerName, 0);
    }

    /**
     * Uses the normal player-count check; triggerManual sets ignoreMinPlayers instead.
     */
    public void triggerNow(FakePlayerProfile preferredSpeaker, String triggerContext) {
        trigger(preferredSpeaker, triggerContext, false, null, 0, null, false);
    }

    public void triggerNow(FakePlayerProfile preferredSpeaker) {
        triggerNow(preferredSpeaker, "Send a casual short message to start a conversation.");
    }

    /**
     * Passes ignoreMinPlayers so the online-count check never blocks it; the call is still refused
     * while generating, with no online fake, or during quota cooldown without fallback.
     */
    public void triggerManual(FakePlayerProfile preferredSpeaker, String triggerContext) {
        trigger(preferredSpeaker, triggerContext, true, null, 0, null, false);
    }

    /**
     * Replies to a real player's private message as the named fake, whether or not that fake is
     * online. The final text goes to callback on the server thread after the typing delay.
     */
    public void triggerDirectMessageReply(String fakePlayerName, String realPlayerName, String incomingMessage, java.util.function.Consumer<String> callback) {
        String fake = fakePlayerName == null ? "" : fakePlayerName.trim();
        String real = realPlayerName == null ? "" : realPlayerName.trim();
        String incoming = incomingMessage == null ? "" : incomingMessage.trim();
        // A blank real name is allowed and skips the memory updates; a blank or unknown fake name
        // returns without ever calling callback.
        if (fake.isEmpty()) {
            return;
        }
        FakePlayerProfile speaker = this.findFakeProfileByName(fake);
        if (speaker == null) {
            return;
        }

        long now = System.currentTimeMillis();
        synchronized (stateLock) {
            pruneExpiredMemoryLocked(now);
            if (!real.isEmpty()) {
                // A private message adds two friendship points, twice the one point a public reply
                // adds in onFakeMessageSent.
                addFriendshipLocked(real, fake, 2);
                addRecentContextLocked(real + " -> " + fake + " (dm): " + incoming);
                addHistoryLineLocked(real + " -> " + fake + " (dm): " + incoming, now);
            }
            markMemoryDirtyLocked();
        }

        String triggerContext = "Player " + real + " sent you a private message: " + incoming
            + ". Reply naturally in character.";
        // The context is built before the async hop, so its snapshot of shared state is taken
        // under stateLock on the calling thread.
        List<ChatMessage> context = buildContext(real, speaker.getName());
        context.add(new ChatMessage("user", triggerContext));

        // Unlike trigger, this path does not check or set generating. It also skips the repetition
        // and guardrail checks.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String reply = geminiService.generateReply(speaker.getName(), context, triggerContext);
            if ((reply == null || reply.isBlank()) && useFallbackOnApiFailure) {
                // Fall back to the offline DM reply when the AI returns nothing and the setting allows it.
                reply = plugin.getFallbackChatEngine().generateDmReply(speaker.getName(), real, incoming);
            }
            // When neither the AI nor the fallback produces text, nothing is scheduled and
            // callback is never called.
            if (reply != null && !reply.isBlank()) {
                String finalReply = humanizeOutput(reply);
                // The delay is in ticks, while startTyping takes milliseconds, hence ticks times
                // 50.
                long typingDelayTicks = calculateTypingDelayTicks(finalReply, triggerContext);

                if (typingDelayTicks > 0L) {
                    plugin.getFakeActionService().startTyping(speaker.getName(), real, typingDelayTicks * 50L);
                }

                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    plugin.getFakeActionService().stopTyping(speaker.getName());
                    // Passing strengthenFriendship adds one more point and sets this player's
                    // conversation lock with the fake; it may also schedule fake follow-ups.
                    onFakeMessageSent(speaker, finalReply, 0, real, true);
                    callback.accept(finalReply);
                }, typingDelayTicks);
            }
        });
    }

    /**
     * Revives a silent chat. It runs every idle-check interval but fires only after
     * idle-revive-seconds (floor 30, default 120) with no chat line. It does nothing while a reply
     * is in flight or when the store holds no fakes.
     */
    private void checkIdleConversation() {
        if (generating || store.getAll().isEmpty()) {
            return;
        }
        long idleSeconds = Math.max(30, plugin.getConfig().getLong("chat.idle-revive-seconds", 120));
        long now = System.currentTimeMillis();
        boolean shouldTrigger;
        synchronized (stateLock) {
            shouldTrigger = now - lastChatActivityMillis >= idleSeconds * 1000L;
        }

        if (!shouldTrigger) {
            return;
        }
        // The silence clock is reset before triggering, so if trigger fails the next attempt still
        // waits a full idle window.
        synchronized (stateLock) {
            lastChatActivityMillis = now;
        }

        trigger(null,
            "Chat was silent for " + idleSeconds + " seconds. Start a natural conversation opener.", false, null, 0, null, false);
    }

    /**
     * Ambient chatter. It needs auto-chat-min-gap-seconds of silence (floor 8, default 18) and
     * then passes a chance roll (default 0.5). A failed roll leaves the clock untouched, so the
     * next tick can try again.
     */
    private void checkAmbientConversation() {
        if (generating || store.getAll().isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        long minGapSeconds = Math.max(8, plugin.getConfig().getLong("chat.auto-chat-min-gap-seconds", 18));
        double chance = clamp(plugin.getConfig().getDouble("chat.auto-chat-chance", 0.5), 0.0D, 1.0D);
        synchronized (stateLock) {
            if (now - lastChatActivityMillis < minGapSeconds * 1000L) {
                return;
            }
        }
        if (random.nextDouble() > chance) {
            return;
        }
        // Reset before triggering so the idle timer does not fire on the same stretch of silence.
        synchronized (stateLock) {
            lastChatActivityMillis = now;
        }

        trigger(null, "Send a casual short message to keep chat active.", false, null, 0, null, false);
    }

    /**
     * Starts one AI reply. It returns false before generating is set when a reply is already in
     * flight, no fake is online, no speaker is found or quota cooldown blocks it, and true once
     * the async task is scheduled. True does not guarantee a message: the reply can still come
     * back empty, repetitive or rejected by the guardrail.
     */
    private boolean trigger(FakePlayerProfile preferredSpeaker,
                            String triggerContext,
                            boolean ignoreMinPlayers,
                            String excludedSpeakerName,
                            int followupDepth,
                            String focusRealPlayerName,
                            boolean strengthenFriendship) {
        if (generating) {
            return false;
        }
        // Only online fakes may speak, even though the store can also hold offline ones.
        Collection<FakePlayerProfile> onlineFakes = store.getOnline();
        if (onlineFakes.isEmpty()) {
            return false;
        }
        int totalOnline = Bukkit.getOnlinePlayers().size() + onlineFakes.size();
        if (!ignoreMinPlayers && totalOnline < 1) {
            return false;
        }

        // An offline or null preferred speaker is replaced by a random online fake that avoids the
        // last speaker and excludedSpeakerName where possible.
        FakePlayerProfile speaker = preferredSpeaker != null && preferredSpeaker.isOnline()
            ? preferredSpeaker
            : pickRandomSpeaker(excludedSpeakerName);

        if (speaker == null) {
            return false;
        }

        // Snapshots the context on the calling thread; buildContext also reuses or re-rolls this
        // speaker's activity.
        List<ChatMessage> context = buildContext(focusRealPlayerName, speaker.getName());
        boolean debug = plugin.getConfig().getBoolean("chat.debug", false);

        // If we don't want fallback and are in quota cooldown, skip the task entirely
        if (!useFallbackOnApiFailure && geminiService.getQuotaCooldownRemainingMillis() > 0) {
            if (debug) plugin.getLogger().info("[Debug] Skipping trigger for " + speaker.getName() + ": AI quota cooldown.");
            return false;
        }

        // Set on the calling thread before scheduling, so a second trigger arriving before the
        // task starts is refused.
        generating = true;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean success = false;
            // Once success is true, the scheduled broadcast takes over clearing generating. Any
            // earlier return or exception leaves it false, so the finally block below clears the
            // flag and drains the queue.
            try {
                String reply = geminiService.generateReply(speaker.getName(), context, triggerContext);
                if ((reply == null || reply.isBlank()) && useFallbackOnApiFailure) {
                    reply = plugin.getFallbackChatEngine().generateOfflineReply(speaker.getName(), focusRealPlayerName, triggerContext, triggerContext);
                }

                // Empty after the fallback means no message; the finally block releases
                // generating.
                if (reply == null || reply.isBlank()) {
                    if (debug) plugin.getLogger().info("[Debug] AI and fallback returned empty. Skipping chat.");
                    return;
                }

                String finalReply = humanizeOutput(reply);

                // Makes one regeneration attempt with an added instruction. If the second draft is
                // blank, the first draft is kept and is rejected below as still repetitive.
                if (isRepetitiveReply(finalReply)) {
                    String regen = geminiService.generateReply(speaker.getName(), context,
                        triggerContext + ". Previous draft was repetitive. Reply with different wording and keep it short.");
                    if (regen != null && !regen.isBlank()) {
                        finalReply = humanizeOutput(regen);
                    }
                }

                // A reply that is still repetitive or fails isLifestealSafeReply is dropped with
                // no further retry.
                if (isRepetitiveReply(finalReply) || !isLifestealSafeReply(finalReply)) {
                    if (debug) plugin.getLogger().info("[Debug] AI reply is repetitive or unsafe. Skipping.");
                    return;
                }

                final String outgoingReply = finalReply;
                long typingDelayTicks = calculateTypingDelayTicks(outgoingReply, triggerContext);

                // The typing indicator is shown only for replies aimed at a real player.
                if (typingDelayTicks > 0L && focusRealPlayerName != null) {
                    plugin.getFakeActionService().startTyping(speaker.getName(), focusRealPlayerName, typingDelayTicks * 50L);
                }

                // The prefix lookup completes asynchronously, and the typing delay is counted from
                // when the prefix arrives. The broadcast then runs back on the server thread.
                luckPermsService.getPrefix(speaker.getUuid(), speaker.getName())
                    .thenAccept(prefix -> Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        plugin.getFakeActionService().stopTyping(speaker.getName());
                        try {
                            String line = plugin.formatChatLine(prefix, speaker.getName(), outgoingReply);
                            Bukkit.broadcastMessage(line);
                            onFakeMessageSent(speaker, outgoingReply, followupDepth, focusRealPlayerName, strengthenFriendship);
                            plugin.refreshFakePlayer(speaker);
                        } finally {
                            generating = false;
                            processReplyQueue();
                        }
                    }, typingDelayTicks)).exceptionally(ex -> {
                        generating = false;
                        processReplyQueue();
                        return null;
                    });
                success = true;
            } finally {
                if (!success) {
                    generating = false;
                    processReplyQueue();
                }
            }
        });
        return true;
    }

    /**
     * Tries to start a reply and queues it if trigger refuses. Once ten requests are waiting, the
     * oldest is dropped to make room.
     */
    private void triggerRealPlayerReplyWithRetry(FakePlayerProfile preferredSpeaker,
                                                 String triggerContext,
                                                 String realPlayerName,
                                                 int attempt) {
        if (trigger(preferredSpeaker, triggerContext, false, null, 0, realPlayerName, true)) {
            return;
        }
        synchronized (stateLock) {
            if (replyQueue.size() >= 10) {
                replyQueue.pollFirst();
            }
            replyQueue.addLast(new PendingReply(preferredSpeaker, triggerContext, realPlayerName, true));
        }
    }

    /**
     * Takes the oldest queued request and retries it five ticks later. It runs only from trigger's
     * completion paths, so queued requests wait until some reply finishes or fails.
     */
    private void processReplyQueue() {
        PendingReply next;
        synchronized (stateLock) {
            if (replyQueue.isEmpty()) {
                return;
            }
            next = replyQueue.pollFirst();
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If another reply started in the meantime, the request goes back to the front to keep
            // its order; that reply's completion drains it again.
            if (generating) {
                synchronized (stateLock) {
                    replyQueue.addFirst(next);
                }
                return;
            }
            // If trigger refuses again, triggerRealPlayerReplyWithRetry puts the request at the
            // back of the queue.
            triggerRealPlayerReplyWithRetry(next.speaker(), next.triggerContext(), next.realPlayerName(), 0);
        }, 5L);
    }

    /**
     * Records a sent fake line everywhere it is remembered, then schedules at most one follow-up.
     * The fake-only loop, when active, takes priority and does not check max-followup-depth.
     * Otherwise follow-ups stop at the depth limit or on recent real chat, fake questions are
     * answered first, and the rest depend on fake-followup-chance.
     */
    private void onFakeMessageSent(FakePlayerProfile speaker, String message, int followupDepth, String focusRealPlayerName, boolean strengthenFriendship) {
        synchronized (stateLock) {
            addRecentContextLocked(speaker.getName() + ": " + message);
            addRecentFakeReplyLocked(message);
            addHistoryLineLocked(speaker.getName() + ": " + message, System.currentTimeMillis());
            lastSpeakerName = speaker.getName().toLowerCase(Locale.ROOT);
            lastMessage = message;
            lastChatActivityMillis = System.currentTimeMillis();
            lastFakeMessageSentMillis = System.currentTimeMillis();
            // Only replies aimed at a real player strengthen the friendship, by one point each.
            if (strengthenFriendship && focusRealPlayerName != null && !focusRealPlayerName.isBlank()) {
                addFriendshipLocked(focusRealPlayerName, speaker.getName(), 1);
            }
            // Any reply with a real focus sets or renews that player's conversation lock with this
            // speaker.
            if (focusRealPlayerName != null && !focusRealPlayerName.isBlank()) {
                updateConversationMemoryLocked(focusRealPlayerName, speaker.getName(), message);
            }
        }

        if (shouldRunFakeOnlyConversationLoop()) {
            long delaySeconds = Math.max(1, plugin.getConfig().getLong("chat.fake-followup-delay-seconds", 3));
            // Snapshot of the last real chat time; the follow-up is dropped if a newer real
            // message arrives before it runs.
            long realChatSnapshot = lastRealPlayerChatMillis;
            scheduleFollowup(speaker,
                "No real player is currently asking anything. Continue natural conversation with another player.",
                delaySeconds, followupDepth + 1, true, realChatSnapshot);
            return;
        }

        // With the default depth of 2, a chain that starts at depth 0 schedules follow-ups at
        // depths 1 and 2, and the depth-2 message stops the chain.
        int maxDepth = Math.max(0, plugin.getConfig().getInt("chat.max-followup-depth", 2));
        if (followupDepth >= maxDepth) {
            return;
        }
        if (hasRecentRealPlayerChat()) {
            return;
        }

        // A fake's own question gets an answer from another fake before the general chance roll,
        // after followup-delay-seconds (default 4).
        if (plugin.getConfig().getBoolean("chat.reply-to-fake-question", true) && isQuestionMessage(message)) {
            long delaySeconds = Math.max(1, plugin.getConfig().getLong("chat.followup-delay-seconds", 4));
            scheduleFollowup(speaker,
                "Fake player " + speaker.getName() + " asked: " + message + ". Reply naturally as another player.",
                delaySeconds, followupDepth + 1, false, 0L);
            return;
        }

        if (!plugin.getConfig().getBoolean("chat.fake-followup-enabled", true)) {
            return;
        }
        // A follow-up needs a second fake to answer; this count includes offline fakes.
        if (store.getAll().size() < 2) {
            return;
        }
        double chance = clamp(plugin.getConfig().getDouble("chat.fake-followup-chance", 0.35), 0.0D, 1.0D);
        if (random.nextDouble() > chance) {
            return;
        }
        long delaySeconds = Math.max(1, plugin.getConfig().getLong("chat.fake-followup-delay-seconds", 3));
        scheduleFollowup(speaker,
            "Another player just said: " + message + ". Add one short natural follow-up to continue the same conversation.",
            delaySeconds, followupDepth + 1, false, 0L);
    }

    /**
     * The fake-only loop runs when it is enabled, at least two fakes exist and no real player
     * chatted within real-chat-pause-seconds.
     */
    private boolean shouldRunFakeOnlyConversationLoop() {
        if (!plugin.getConfig().getBoolean("chat.keep-fake-conversation-until-real-chat", true)) {
            return false;
        }
        if (store.getAll().size() < 2) {
            return false;
        }
        return !hasRecentRealPlayerChat();
    }

    /**
     * The pause defaults to 20 s with a floor of 2: a real line at t blocks follow-ups until
     * t+20000 ms.
     */
    private boolean hasRecentRealPlayerChat() {
        long pauseSeconds = Math.max(2, plugin.getConfig().getLong("chat.real-chat-pause-seconds", 20));
        long lastReal = lastRealPlayerChatMillis;
        if (lastReal <= 0L) {
            return false;
        }
        return System.currentTimeMillis() - lastReal < pauseSeconds * 1000L;
    }

    /**
     * Schedules a trigger after delaySeconds that avoids the previous speaker. A busy generator
     * drops the follow-up rather than queuing it. With stopOnRealInterference, any real chat newer
     * than realChatSnapshot, or within the pause window, also drops it.
     */
    private void scheduleFollowup(FakePlayerProfile speaker,
                                  String triggerContext,
                                  long delaySeconds,
                                  int followupDepth,
                                  boolean stopOnRealInterference,
                                  long realChatSnapshot) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (generating) {
                return;
            }
            if (stopOnRealInterference) {
                long latestRealChat = lastRealPlayerChatMillis;
                if (latestRealChat > realChatSnapshot || hasRecentRealPlayerChat()) {
                    if (plugin.getConfig().getBoolean("chat.debug", false)) {
                        plugin.getLogger().info("[Debug] Skipping fake-only follow-up: real player chat interference detected.");
                    }
                    return;
                }
            }
            // There is no real focus player, so these follow-ups never change friendships or
            // conversation locks.
            trigger(null, triggerContext, false, speaker.getName(), followupDepth, null, false);
        }, delaySeconds * 20L);
    }

    /**
     * Picks uniformly among online fakes after removing the previous speaker and then, if more
     * than one is left, excludedSpeakerName. Example: with A, B and C online, last speaker A and
     * excluded B, only C remains. With a single online fake, that fake is always returned.
     */
    private FakePlayerProfile pickRandomSpeaker(String excludedSpeakerName) {
        Collection<FakePlayerProfile> online = store.getOnline();
        if (online.isEmpty()) {
            return null;
        }
        // Copied so the removals below never touch the store's collection.
        List<FakePlayerProfile> list = new ArrayList<>(online);
        if (list.size() > 1) {
            String previous;
            synchronized (stateLock) {
                previous = lastSpeakerName;
            }
            if (previous != null) {
                list.removeIf(p -> p.getName().equalsIgnoreCase(previous));
            }
        }
        if (list.size() > 1 && excludedSpeakerName != null && !excludedSpeakerName.isBlank()) {
            list.removeIf(p -> p.getName().equalsIgnoreCase(excludedSpeakerName));
            // Restores the full online list if the exclusion left nothing, which also brings back
            // the previous speaker.
            if (list.isEmpty()) {
                list = new ArrayList<>(online);
            }
        }
        return list.get(random.nextInt(list.size()));
    }

    /**
     * Builds a single user-role message with the persona, current activity, relationship and
     * thread hints, the recent chat and up to six relevant history lines. All shared state is read
     * in one lock hold, so the pieces agree with each other. The text is assembled after the lock
     * is released, and blank hints are left out.
     */
    private List<ChatMessage> buildContext(String focusRealPlayerName, String speakerFakeName) {
        List<ChatMessage> messages = new ArrayList<>();
        List<String> snapshot;
        List<String> relevantHistory;
        String relationshipHint;
        String activityHint;
        String personaHint;
        String playerThreadHint;
        synchronized (stateLock) {
            // Pruning first keeps expired locks and old history out of the prompt.
            pruneExpiredMemoryLocked(System.currentTimeMillis());
            snapshot = new ArrayList<>(recentContext);
            relevantHistory = collectRelevantHistoryLocked(focusRealPlayerName, 6);
            relationshipHint = buildRelationshipHintLocked(focusRealPlayerName);
            activityHint = buildActivityHintLocked(speakerFakeName);
            personaHint = buildPersonaHintLocked(speakerFakeName);
            playerThreadHint = buildPlayerThreadHintLocked(focusRealPlayerName);
        }

        StringBuilder system = new StringBuilder();
        if (!personaHint.isBlank()) {
            system.append(personaHint).append("\n");
        }
        if (!activityHint.isBlank()) {
            system.append("You are currently: ").append(activityHint).append(".\n");
        }
        if (!relationshipHint.isBlank()) {
            system.append(relationshipHint).append("\n");
        }
        if (!playerThreadHint.isBlank()) {
            system.append(playerThreadHint).append("\n");
        }
        system.append("Recent server chat:\n");
        for (String s : snapshot) {
            system.append(s).append("\n");
        }
        if (!relevantHistory.isEmpty()) {
            system.append("Your past relevant memory:\n");
            for (String s : relevantHistory) {
                system.append(s).append("\n");
            }
        }
        messages.add(new ChatMessage("user", system.toString()));
        return messages;
    }

    /**
     * Adds a real chat line to recent context and history and refreshes the sender's seen and chat
     * times; it also resets the silence clock the idle and ambient timers read.
     */
    private void recordChatLine(String sender, String message) {
        synchronized (stateLock) {
            long now = System.currentTimeMillis();
            pruneExpiredMemoryLocked(now);
            addRecentContextLocked(sender + ": " + message);
            addHistoryLineLocked(sender + ": " + message, now);
            PlayerMemory memory = playerMemories.computeIfAbsent(sender.toLowerCase(Locale.ROOT), key -> new PlayerMemory(sender));
            memory.name = sender;
            memory.lastSeenMillis = now;
            memory.lastChatMillis = now;
            lastChatActivityMillis = now;
            markMemoryDirtyLocked();
        }
    }

    /**
     * Substring test of the lowercased text against the listed keywords; "where you at" matches
     * through "where".
     */
    private boolean isActivityOrLocationQuestion(String message) {
        String lower = message == null ? "" : message.toLowerCase(Locale.ROOT);
        if (lower.isBlank()) {
            return false;
        }
        return containsAny(lower, "kaha", "kahan", "kidhar", "kidhr", "where", "location", "kya kar", "kya kr",
            "kar raha", "kr raha", "kar rhe", "what doing", "doing now", "busy");
    }

    /**
     * Reuses the stored activity while it is younger than the stickiness window, otherwise rolls a
     * new preset. With the default 15 minutes, an activity set at t is kept at t+10 min and
     * replaced at t+16 min. Only a replacement marks memory dirty.
     */
    private FakeActivityMemory getOrCreateActivityMemoryLocked(String fakeName, long nowMillis) {
        String key = fakeName.toLowerCase(Locale.ROOT);
        FakeActivityMemory existing = fakeActivityMemories.get(key);
        long stickyMillis = getActivityStickinessMillis();
        if (existing != null && nowMillis - existing.setAtMillis < stickyMillis) {
            return existing;
        }

        ActivityPreset preset = ActivityPreset.random(random, plugin);
        FakeActivityMemory created = new FakeActivityMemory(fakeName, preset.action, preset.location, preset.detail,
            nowMillis, nowMillis);
        fakeActivityMemories.put(key, created);
        markMemoryDirtyLocked();
        return created;
    }

    /**
     * Every prompt for a speaker therefore either renews or reuses that fake's activity.
     */
    private String buildActivityHintLocked(String speakerFakeName) {
        if (speakerFakeName == null || speakerFakeName.isBlank()) {
            return "";
        }
        FakeActivityMemory memory = getOrCreateActivityMemoryLocked(speakerFakeName, System.currentTimeMillis());
        return "Current state: action=" + memory.action + ", location=" + memory.location + ", detail=" + memory.detail + ".";
    }

    /**
     * Returns the fake holding this player's conversation lock. The lock is cleared when it has
     * expired or the fake is no longer in the store. The returned fake may be offline, and trigger
     * then picks an online one.
     */
    private FakePlayerProfile pickConversationLockedSpeaker(String realPlayerName, long nowMillis) {
        String key = realPlayerName == null ? "" : realPlayerName.trim().toLowerCase(Locale.ROOT);
        if (key.isBlank()) {
            return null;
        }
        synchronized (stateLock) {
            PlayerMemory memory = playerMemories.get(key);
            if (memory == null || memory.activeFakeName == null || memory.activeFakeName.isBlank()) {
                return null;
            }
            // An expired lock is cleared here too, so it never picks a speaker between prunes.
            if (memory.conversationLockUntilMillis < nowMillis) {
                memory.activeFakeName = null;
                memory.conversationLockUntilMillis = 0L;
                markMemoryDirtyLocked();
                return null;
            }
            FakePlayerProfile speaker = findFakeProfileByName(memory.activeFakeName);
            if (speaker == null) {
                memory.activeFakeName = null;
                memory.conversationLockUntilMillis = 0L;
                markMemoryDirtyLocked();
            }
            return speaker;
        }
    }

    /**
     * Case-insensitive linear search over all stored fakes, online or not.
     */
    private FakePlayerProfile findFakeProfileByName(String fakeName) {
        if (fakeName == null || fakeName.isBlank()) {
            return null;
        }
        for (FakePlayerProfile fake : store.getAll()) {
            if (fake.getName().equalsIgnoreCase(fakeName)) {
                return fake;
            }
        }
        return null;
    }

    /**
     * Empty when personas are disabled or no definition resolves; otherwise it gives the persona
     * text plus the fake's current mood when the store knows the fake.
     */
    private String buildPersonaHintLocked(String fakeName) {
        if (!plugin.getConfig().getBoolean("chat.persona.enabled", true)
                || fakeName == null || fakeName.isBlank()) {
            return "";
        }
        String instruction = resolvePersonaLocked(fakeName);
        if (instruction.isBlank()) {
            return "";
        }
        String mood = "";
        FakePlayerProfile profile = plugin.getFakePlayerStore().getByName(fakeName).orElse(null);
        if (profile != null) {
            mood = " Right now you are feeling " + profile.getCurrentMood() + ".";
        }
        return "Your persona: " + instruction + mood;
    }

    /**
     * An explicit assignment wins. Otherwise the hash of the lowercase name picks a definition
     * key, so a fake keeps the same persona while the definition keys stay the same. floorMod
     * keeps negative hashes in range: a hash of -7 with 3 keys gives index 2. An assigned id with
     * no definition yields "".
     */
    private String resolvePersonaLocked(String fakeName) {
        String key = fakeName.toLowerCase(Locale.ROOT);
        String personaId = personaAssignments.get(key);
        if (personaId == null || personaId.isBlank()) {
            ConfigurationSection defs = plugin.getConfig().getConfigurationSection("chat.persona.definitions");
            if (defs == null) {
                return "";
            }
            // Keys are copied into a list so they can be indexed; their order comes from the
            // configuration section.
            List<String> keys = new ArrayList<>(defs.getKeys(false));
            if (keys.isEmpty()) {
                return "";
            }
            personaId = keys.get(Math.floorMod(key.hashCode(), keys.size()));
        }
        return plugin.getConfig().getString("chat.persona.definitions." + personaId, "");
    }

    /**
     * Lists the remembered topic, advice, location and an unexpired active speaker as
     * comma-separated key=value pairs; empty when none is set.
     */
    private String buildPlayerThreadHintLocked(String realPlayerName) {
        String key = realPlayerName == null ? "" : realPlayerName.trim().toLowerCase(Locale.ROOT);
        if (key.isBlank()) {
            return "";
        }
        PlayerMemory memory = playerMemories.get(key);
        if (memory == null) {
            return "";
        }
        List<String> hints = new ArrayList<>();
        if (memory.lastTopic != null && !memory.lastTopic.isBlank()) {
            hints.add("last-topic=" + memory.lastTopic);
        }
        if (memory.lastAdvice != null && !memory.lastAdvice.isBlank()) {
            hints.add("last-advice=" + memory.lastAdvice);
        }
        if (memory.lastLocation != null && !memory.lastLocation.isBlank()) {
            hints.add("last-location=" + memory.lastLocation);
        }
        if (memory.activeFakeName != null && !memory.activeFakeName.isBlank()
                && memory.conversationLockUntilMillis > System.currentTimeMillis()) {
            hints.add("active-speaker=" + memory.activeFakeName);
        }
        if (hints.isEmpty()) {
            return "";
        }
        return "Thread memory for " + realPlayerName + ": " + String.join(", ", hints);
    }

    /**
     * Runs for each fake reply aimed at a real player. It makes this fake the player's active
     * speaker for a random lock span and stores the reply, its first 52 characters as advice, and
     * the topic or location when one is detected.
     */
    private void updateConversationMemoryLocked(String realPlayerName, String fakeSpeakerName, String fakeReply) {
        String realKey = realPlayerName == null ? "" : realPlayerName.trim().toLowerCase(Locale.ROOT);
        if (realKey.isBlank()) {
            return;
        }
        PlayerMemory memory = playerMemories.computeIfAbsent(realKey, key -> new PlayerMemory(realPlayerName.trim()));
        memory.name = realPlayerName.trim();
        memory.activeFakeName = fakeSpeakerName;
        // With the default 20 and 40 seconds and a roll of 0.5, the lock lasts 20000 + 0.5 × 20000
        // = 30000 ms from now.
        memory.conversationLockUntilMillis = System.currentTimeMillis() + randomConversationLockMillis();
        memory.lastFakeReply = fakeReply;
        memory.lastAdvice = shortenReplyHint(fakeReply);
        String inferredTopic = inferTopicFromText(fakeReply);
        if (!inferredTopic.isBlank()) {
            memory.lastTopic = inferredTopic;
        }
        String inferredLocation = inferLocationFromText(fakeReply);
        if (!inferredLocation.isBlank()) {
            memory.lastLocation = inferredLocation;
        }
        memory.lastInteractionMillis = System.currentTimeMillis();
        markMemoryDirtyLocked();
    }

    /**
     * Uniform between the min and max seconds, in milliseconds; when max does not exceed min, min
     * is returned.
     */
    private long randomConversationLockMillis() {
        long min = plugin.getConfig().getLong("chat.conversation.lock-min-seconds", 20) * 1000L;
        long max = plugin.getConfig().getLong("chat.conversation.lock-max-seconds", 40) * 1000L;
        if (max <= min) {
            return min;
        }
        return min + (long) (random.nextDouble() * (max - min));
    }

    /**
     * Substring matching on the lowercased trigger context, so any longer word containing a key
     * also counts; "whatever" matches through "what".
     */
    private boolean isClarificationMessage(String lowerMessage) {
        if (lowerMessage == null || lowerMessage.isBlank()) {
            return false;
        }
        String text = lowerMessage.trim();
        return containsAny(text, "matlb", "matlab", "mtlb", "samjha nhi", "samjha nahi", "samjh", "smjh",
            "clear nahi", "clear nhi", "wtf", "what", "kya matlab", "ka matlab", "what do i do", "so do i do",
            "mai kya karu", "main kya karu", "kya kru");
    }

    /**
     * True for short greetings: no question mark, at most four tokens after normalizing, at least
     * one exact greeting token, and none of the question keywords anywhere as a substring. "yo
     * guys" passes; "hi what up" fails on "what".
     */
    private boolean isGreetingMessage(String lowerMessage) {
        if (lowerMessage == null || lowerMessage.isBlank()) {
            return false;
        }
        if (lowerMessage.contains("?")) {
            return false;
        }
        // Every character other than a-z, 0-9, underscore and space becomes a space, and runs of
        // spaces collapse before splitting into tokens.
        String normalized = lowerMessage.replaceAll("[^a-z0-9_ ]", " ").replaceAll("\\s+", " ").trim();
        if (normalized.isBlank()) {
            return false;
        }
        String[] tokens = normalized.split(" ");
        if (tokens.length > 4) {
            return false;
        }
        String[] greetingWords = {"yo", "yoo", "heyo", "hey", "hi", "hii", "hello", "helo", "hola", "sup",
            "wassup", "namaste", "namaskar", "gm", "gn"};
        int matched = 0;
        for (String token : tokens) {
            for (String greetingWord : greetingWords) {
                if (token.equals(greetingWord)) {
                    matched++;
                    break;
                }
            }
        }
        if (matched == 0) {
            return false;
        }
        return !containsAny(normalized, "kaha", "kahan", "kidhar", "why", "what", "kaise", "kab", "kya", "tpa", "tp", "help");
    }

    /**
     * The first matching group wins, checked in the order shown, using substring matching.
     * "diamonds at spawn" gives spawn because spawn is checked before mining. Non-blank text with
     * no keyword yields grind.
     */
    private String inferTopicFromText(String text) {
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (lower.isBlank()) {
            return "";
        }
        if (containsAny(lower, "heart", "hearts", "pvp", "fight", "raid", "totem", "crystal", "anchor")) {
            return "pvp";
        }
        if (containsAny(lower, "spawn", "tpa", "tpahere", "teleport", "come", "aa ja")) {
            return "spawn";
        }
        if (containsAny(lower, "mine", "mining", "ore", "diamond", "iron", "deepslate", "cave", "ravine")) {
            return "mining";
        }
        if (containsAny(lower, "farm", "farming", "wheat", "sugarcane", "villager", "crop", "xp farm")) {
            return "farming";
        }
        if (containsAny(lower, "nether", "fortress", "bastion", "end", "explore", "structure")) {
            return "travel";
        }
        if (containsAny(lower, "chest", "sort", "base", "storage", "gear", "enchant", "anvil")) {
            return "base";
        }
        return "grind";
    }

    /**
     * Works like topic inference but returns "" when nothing matches, so callers keep the previous
     * location. "nether base" gives nether because nether is checked first.
     */
    private String inferLocationFromText(String text) {
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (lower.isBlank()) {
            return "";
        }
        if (containsAny(lower, "spawn")) return "spawn";
        if (containsAny(lower, "nether")) return "nether";
        if (containsAny(lower, "end")) return "end";
        if (containsAny(lower, "ravine", "cave", "mine")) return "mine";
        if (containsAny(lower, "base", "storage")) return "base";
        return "";
    }

    /**
     * Collapses whitespace and cuts the text to 52 characters; a 70-character reply keeps its
     * first 52, trimmed.
     */
    private String shortenReplyHint(String reply) {
        String cleaned = reply == null ? "" : reply.replaceAll("\\s+", " ").trim();
        if (cleaned.length() <= 52) {
            return cleaned;
        }
        return cleaned.substring(0, 52).trim();
    }

    /**
     * Appends the normalized text and drops the oldest entries beyond repetitionWindow (default
     * 20, floor 4).
     */
    private void addRecentFakeReplyLocked(String message) {
        String normalized = normalizeReplyForComparison(message);
        if (normalized.isBlank()) {
            return;
        }
        recentFakeReplies.addLast(normalized);
        while (recentFakeReplies.size() > repetitionWindow) {
            recentFakeReplies.removeFirst();
        }
    }

    /**
     * Blank normalized text counts as repetitive, so empty or punctuation-only replies are never
     * sent. Otherwise a reply matches a prior one when identical or when similarityScore reaches
     * 0.82. The lock is taken because the async trigger task calls this.
     */
    private boolean isRepetitiveReply(String message) {
        String normalized = normalizeReplyForComparison(message);
        if (normalized.isBlank()) {
            return true;
        }
        synchronized (stateLock) {
            for (String prior : recentFakeReplies) {
                if (normalized.equals(prior)) {
                    return true;
                }
                if (similarityScore(normalized, prior) >= 0.82D) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lowercases the text and turns every character other than a-z, 0-9 and whitespace into a
     * space, so "GG, wp!" becomes "gg wp".
     */
    private String normalizeReplyForComparison(String message) {
        if (message == null) {
            return "";
        }
        return message.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9\\s]", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * Counts the words of a that appear anywhere in b and divides by the longer word count. "gg wp
     * all" against "gg wp everyone" gives 2/3 ≈ 0.67, under the 0.82 threshold. Repeated words in
     * a each count, so "gg gg" against "gg x" scores 2/2 = 1.0.
     */
    private double similarityScore(String a, String b) {
        if (a.isBlank() || b.isBlank()) {
            return 0.0D;
        }
        List<String> aWords = Arrays.stream(a.split(" ")).filter(s -> !s.isBlank()).toList();
        List<String> bWords = Arrays.stream(b.split(" ")).filter(s -> !s.isBlank()).toList();
        if (aWords.isEmpty() || bWords.isEmpty()) {
            return 0.0D;
        }
        int overlap = 0;
        for (String word : aWords) {
            if (bWords.contains(word)) {
                overlap++;
            }
        }
        int max = Math.max(aWords.size(), bWords.size());
        return max == 0 ? 0.0D : (double) overlap / max;
    }

    /**
     * Any blocked keyword rejects the reply. Otherwise replies under 20 characters pass, and
     * longer ones must contain at least one context keyword, so an empty context-keywords list
     * rejects every reply of 20 or more characters. Blank text is rejected, and the whole check
     * passes everything when guardrails are disabled.
     */
    private boolean isLifestealSafeReply(String message) {
        if (!plugin.getConfig().getBoolean("chat.guardrails.enabled", true)) {
            return true;
        }
        String lower = message == null ? "" : message.toLowerCase(Locale.ROOT);
        if (lower.isBlank()) {
            return false;
        }
        List<String> blocked = plugin.getConfig().getStringList("chat.guardrails.blocked-keywords");
        // Keywords are matched as substrings of the lowercased reply, so configured keywords with
        // uppercase letters never match.
        if (containsAny(lower, blocked.toArray(new String[0]))) {
            return false;
        }
        if (lower.length() < 20) {
            return true;
        }
        List<String> context = plugin.getConfig().getStringList("chat.guardrails.context-keywords");
        return containsAny(lower, context.toArray(new String[0]));
    }

    /**
     * Plain case-sensitive substring test, which is why callers lowercase the value first; an
     * empty keyword array returns false.
     */
    private boolean containsAny(String value, String... keywords) {
        for (String keyword : keywords) {
            if (value.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the ten newest lines; blank lines are ignored.
     */
    private void addRecentContextLocked(String line) {
        String cleaned = line == null ? "" : line.trim();
        if (cleaned.isEmpty()) {
            return;
        }
        recentContext.addLast(cleaned);
        while (recentContext.size() > 10) {
            recentContext.removeFirst();
        }
    }

    /**
     * Appending with the current time keeps dayHistory in time order, and pruning here keeps it
     * within the retention window.
     */
    private void addHistoryLineLocked(String line, long timestampMillis) {
        String cleaned = line == null ? "" : line.trim();
        if (cleaned.isEmpty()) {
            return;
        }
        dayHistory.addLast(new HistoryEntry(timestampMillis, cleaned));
        pruneExpiredMemoryLocked(timestampMillis);
        markMemoryDirtyLocked();
    }

    /**
     * Adds delta to the player's score for this fake, capped at 1000: a score of 999 plus a
     * private message's 2 is stored as 1000. Non-positive deltas and blank names are ignored, and
     * scores are keyed by lowercase fake name.
     */
    private void addFriendshipLocked(String realPlayerName, String fakePlayerName, int delta) {
        String realKey = realPlayerName == null ? "" : realPlayerName.trim().toLowerCase(Locale.ROOT);
        String fakeKey = fakePlayerName == null ? "" : fakePlayerName.trim().toLowerCase(Locale.ROOT);
        if (realKey.isEmpty() || fakeKey.isEmpty() || delta <= 0) {
            return;
        }
        PlayerMemory memory = playerMemories.computeIfAbsent(realKey, key -> new PlayerMemory(realPlayerName.trim()));
        memory.name = realPlayerName.trim();
        int next = memory.friendScores.getOrDefault(fakeKey, 0) + delta;
        memory.friendScores.put(fakeKey, Math.min(1000, next));
        markMemoryDirtyLocked();
    }

    /**
     * Scans all stored fakes, online or not, and returns the one with the highest positive score;
     * on a tie, the first in store order wins. Returns null when the player has no scores or every
     * stored fake scores 0.
     */
    private FakePlayerProfile pickBestFriendSpeaker(String realPlayerName) {
        String key = realPlayerName == null ? "" : realPlayerName.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            return null;
        }

        synchronized (stateLock) {
            PlayerMemory memory = playerMemories.get(key);
            if (memory == null || memory.friendScores.isEmpty()) {
                return null;
            }

            int bestScore = Integer.MIN_VALUE;
            FakePlayerProfile best = null;
            // Scores for fakes no longer in the store are ignored, because only store entries are
            // scanned.
            for (FakePlayerProfile fake : store.getAll()) {
                int score = memory.friendScores.getOrDefault(fake.getName().toLowerCase(Locale.ROOT), 0);
                if (score > bestScore) {
                    bestScore = score;
                    best = fake;
                }
            }
            return bestScore > 0 ? best : null;
        }
    }

    /**
     * Walks history newest first and collects up to limit lines, inserting each at the front so
     * the result reads oldest to newest. Without a focus it returns the newest limit lines. With a
     * focus it keeps only lines starting with "player:" or "bestfriend:", so private-message
     * lines, which begin "player -> fake", are skipped.
     */
    private List<String> collectRelevantHistoryLocked(String focusRealPlayerName, int limit) {
        if (dayHistory.isEmpty() || limit <= 0) {
            return List.of();
        }

        String focus = focusRealPlayerName == null ? "" : focusRealPlayerName.trim().toLowerCase(Locale.ROOT);
        String bestFriend = null;
        if (!focus.isEmpty()) {
            PlayerMemory memory = playerMemories.get(focus);
            if (memory != null) {
                bestFriend = memory.bestFriendName();
            }
        }

        List<String> out = new ArrayList<>(limit);
        Iterator<HistoryEntry> it = dayHistory.descendingIterator();
        while (it.hasNext() && out.size() < limit) {
            HistoryEntry entry = it.next();
            String lower = entry.line.toLowerCase(Locale.ROOT);
            if (focus.isEmpty()) {
                out.add(0, entry.line);
                continue;
            }
            boolean hasPlayer = lower.startsWith(focus + ":");
            boolean hasFriend = bestFriend != null && !bestFriend.isBlank() && lower.startsWith(bestFriend + ":");
            if (hasPlayer || hasFriend) {
                out.add(0, entry.line);
            }
        }
        return out;
    }

    /**
     * Names the fake with the top friendship score and the whole minutes since the player last
     * chatted; 150000 ms ago shows as 2 minutes.
     */
    private String buildRelationshipHintLocked(String focusRealPlayerName) {
        String key = focusRealPlayerName == null ? "" : focusRealPlayerName.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            return "";
        }
        PlayerMemory memory = playerMemories.get(key);
        if (memory == null) {
            return "";
        }
        String bestFriend = memory.bestFriendName();
        if (bestFriend == null || bestFriend.isBlank()) {
            return "";
        }
        long sinceMinutes = Math.max(0L, (System.currentTimeMillis() - memory.lastChatMillis) / 60000L);
        return "Known relation: " + focusRealPlayerName + " often talks with " + bestFriend +
            ". Last chat ~" + sinceMinutes + "m ago";
    }

    /**
     * Prunes in three passes. First it drops history older than the retention window from the
     * front. Then it clears expired conversation locks and drops players whose newest timestamp is
     * older than the cutoff. Last it drops activities older than the larger of retention or twice
     * the stickiness. Entries whose timestamps are all 0 are kept. With 24 h retention and 15 min
     * stickiness, the activity cutoff is max(86400000, 1800000) = 86400000 ms back.
     */
    private void pruneExpiredMemoryLocked(long nowMillis) {
        long cutoff = nowMillis - getMemoryRetentionMillis();
        // Stops at the first entry inside the window, which relies on dayHistory being in time
        // order.
        while (!dayHistory.isEmpty() && dayHistory.peekFirst().timestampMillis < cutoff) {
            dayHistory.removeFirst();
            markMemoryDirtyLocked();
        }

        Iterator<Map.Entry<String, PlayerMemory>> it = playerMemories.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PlayerMemory> entry = it.next();
            PlayerMemory memory = entry.getValue();
            if (memory.conversationLockUntilMillis > 0L && memory.conversationLockUntilMillis < nowMillis) {
                memory.activeFakeName = null;
                memory.conversationLockUntilMillis = 0L;
                markMemoryDirtyLocked();
            }
            long latest = Math.max(Math.max(memory.lastSeenMillis, memory.lastChatMillis), memory.lastInteractionMillis);
            if (latest <= 0L || latest >= cutoff) {
                continue;
            }
            it.remove();
            markMemoryDirtyLocked();
        }

        long activityCutoff = nowMillis - Math.max(getMemoryRetentionMillis(), getActivityStickinessMillis() * 2L);
        Iterator<Map.Entry<String, FakeActivityMemory>> activityIt = fakeActivityMemories.entrySet().iterator();
        while (activityIt.hasNext()) {
            Map.Entry<String, FakeActivityMemory> entry = activityIt.next();
            FakeActivityMemory memory = entry.getValue();
            long latest = Math.max(memory.lastMentionMillis, memory.setAtMillis);
            if (latest <= 0L || latest >= activityCutoff) {
                continue;
            }
            activityIt.remove();
            markMemoryDirtyLocked();
        }
    }

    private long getMemoryRetentionMillis() {
        return this.memoryRetentionMillis;
    }

    private long getActivityStickinessMillis() {
        return this.activityStickinessMillis;
    }

    private void markMemoryDirtyLocked() {
        this.memoryDirty = true;
    }

    /**
     * Runs on the flush timer and from stop; it writes only when something changed since the last
     * load or save.
     */
    private void flushMemoryIfDirty() {
        if (!memoryDirty) {
            return;
        }
        saveMemory();
    }

    /**
     * Reads four tables into the maps under stateLock. A null connection leaves memory empty. On
     * an SQL error the message is logged and whatever loaded before the error stays.
     */
    private void loadMemory() {
        synchronized (stateLock) {
            java.sql.Connection conn = plugin.getDatabaseManager().getConnection();
            if (conn == null) return;

            try {
                // Load Player Memories
                try (java.sql.PreparedStatement stmt = conn.prepareStatement("SELECT * FROM player_memories")) {
                    java.sql.ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        String name = rs.getString("name");
                        PlayerMemory memory = new PlayerMemory(name);
                        memory.lastSeenMillis = rs.getLong("last_seen_millis");
                        memory.lastChatMillis = rs.getLong("last_chat_millis");
                        // Null text columns become empty strings, which the hint builders treat as
                        // absent.
                        memory.activeFakeName = rs.getString("active_fake_name") != null ? rs.getString("active_fake_name") : "";
                        memory.conversationLockUntilMillis = rs.getLong("conversation_lock_until_millis");
                        memory.lastTopic = rs.getString("last_topic") != null ? rs.getString("last_topic") : "";
                        memory.lastAdvice = rs.getString("last_advice") != null ? rs.getString("last_advice") : "";
                        memory.lastLocation = rs.getString("last_location") != null ? rs.getString("last_location") : "";
                        memory.lastRealMessage = rs.getString("last_real_message") != null ? rs.getString("last_real_message") : "";
                        memory.lastFakeReply = rs.getString("last_fake_reply") != null ? rs.getString("last_fake_reply") : "";
                        memory.lastInteractionMillis = rs.getLong("last_interaction_millis");
                        playerMemories.put(name.toLowerCase(Locale.ROOT), memory);
                    }
                }

                // Load Friendships
                try (java.sql.PreparedStatement stmt = conn.prepareStatement("SELECT * FROM player_friendships")) {
                    java.sql.ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        String realPlayer = rs.getString("real_player");
                        String fakePlayer = rs.getString("fake_player");
                        int score = rs.getInt("score");
                        // Friendship rows are attached only to players that already have a memory
                        // row; the rest are skipped.
                        PlayerMemory memory = playerMemories.get(realPlayer.toLowerCase(Locale.ROOT));
                        if (memory != null) {
                            memory.friendScores.put(fakePlayer.toLowerCase(Locale.ROOT), score);
                        }
                    }
                }

                // Load Fake Activities
                try (java.sql.PreparedStatement stmt = conn.prepareStatement("SELECT * FROM fake_activities")) {
                    java.sql.ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        String name = rs.getString("name");
                        String action = rs.getString("action");
                        String location = rs.getString("location");
                        String detail = rs.getString("detail");
                        long setAt = rs.getLong("set_at_millis");
                        long lastMention = rs.getLong("last_mention_millis");
                        fakeActivityMemories.put(name.toLowerCase(Locale.ROOT),
                            new FakeActivityMemory(name, action, location, detail, setAt, lastMention));
                    }
                }

                // Load History
                try (java.sql.PreparedStatement stmt = conn.prepareStatement("SELECT * FROM conversation_history ORDER BY id ASC")) {
                    java.sql.ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        long at = rs.getLong("timestamp");
                        String line = rs.getString("line");
                        this.dayHistory.addLast(new HistoryEntry(at, line));
                    }
                }

                // Prunes whatever expired while the server was down, then clears the dirty flag so
                // that pruning alone does not cause a save.
                pruneExpiredMemoryLocked(System.currentTimeMillis());
                this.memoryDirty = false;
            } catch (java.sql.SQLException e) {
                plugin.getLogger().severe("Failed to load memory from database: " + e.getMessage());
            }
        }
    }

    /**
     * Writes all in-memory state under stateLock. The three keyed tables get REPLACE statements
     * for current entries only, while conversation_history is emptied and rewritten from
     * dayHistory. The dirty flag clears only if every statement succeeds, so a failed save is
     * tried again on the next flush.
     */
    private void saveMemory() {
        synchronized (stateLock) {
            java.sql.Connection conn = plugin.getDatabaseManager().getConnection();
            if (conn == null) return;

            try {
                // Pruning before writing keeps expired entries out of the tables.
                pruneExpiredMemoryLocked(System.currentTimeMillis());

                // Save Player Memories
                try (java.sql.PreparedStatement stmt = conn.prepareStatement(
                    "REPLACE INTO player_memories (name, last_seen_millis, last_chat_millis, active_fake_name, " +
                    "conversation_lock_until_millis, last_topic, last_advice, last_location, last_real_message, " +
                    "last_fake_reply, last_interaction_millis) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    for (Map.Entry<String, PlayerMemory> entry : playerMemories.entrySet()) {
                        PlayerMemory mem = entry.getValue();
                        stmt.setString(1, mem.name);
                        stmt.setLong(2, mem.lastSeenMillis);
                        stmt.setLong(3, mem.lastChatMillis);
                        stmt.setString(4, mem.activeFakeName);
                        stmt.setLong(5, mem.conversationLockUntilMillis);
                        stmt.setString(6, mem.lastTopic);
                        stmt.setString(7, mem.lastAdvice);
                        stmt.setString(8, mem.lastLocation);
                        stmt.setString(9, mem.lastRealMessage);
                        stmt.setString(10, mem.lastFakeReply);
                        stmt.setLong(11, mem.lastInteractionMillis);
                        stmt.addBatch();
                    }
                    stmt.executeBatch();
                }

                // Save Friendships
                try (java.sql.PreparedStatement stmt = conn.prepareStatement("REPLACE INTO player_friendships (real_player, fake_player, score) VALUES (?, ?, ?)")) {
                    for (Map.Entry<String, PlayerMemory> entry : playerMemories.entrySet()) {
                        for (Map.Entry<String, Integer> friend : entry.getValue().friendScores.entrySet()) {
                            // Friendship rows use the player's stored display name and the
                            // lowercase fake key.
                            stmt.setString(1, entry.getValue().name);
                            stmt.setString(2, friend.getKey());
                            stmt.setInt(3, friend.getValue());
                            stmt.addBatch();
                        }
                    }
                    stmt.executeBatch();
                }

                // Save Fake Activities
                try (java.sql.PreparedStatement stmt = conn.prepareStatement(
                    "REPLACE INTO fake_activities (name, action, location, detail, set_at_millis, last_mention_millis) " +
                    "VALUES (?, ?, ?, ?, ?, ?)")) {
                    for (Map.Entry<String, FakeActivityMemory> entry : fakeActivityMemories.entrySet()) {
                        FakeActivityMemory mem = entry.getValue();
                        stmt.setString(1, mem.name);
                        stmt.setString(2, mem.action);
                        stmt.setString(3, mem.location);
                        stmt.setString(4, mem.detail);
                        stmt.setLong(5, mem.setAtMillis);
                        stmt.setLong(6, mem.lastMentionMillis);
                        stmt.addBatch();
                    }
                    stmt.executeBatch();
                }

                // Save History (clear the table, then re-insert all entries)
                try (java.sql.PreparedStatement stmt = conn.prepareStatement("DELETE FROM conversation_history")) {
                    stmt.execute();
                }
                try (java.sql.PreparedStatement stmt = conn.prepareStatement("INSERT INTO conversation_history (timestamp, line) VALUES (?, ?)")) {
                    for (HistoryEntry entry : this.dayHistory) {
                        stmt.setLong(1, entry.timestampMillis);
                        stmt.setString(2, entry.line);
                        stmt.addBatch();
                    }
                    stmt.executeBatch();
                }

                this.memoryDirty = false;
            } catch (java.sql.SQLException e) {
                plugin.getLogger().warning("Failed to save memory to database: " + e.getMessage());
            }
        }
    }

    /**
     * Runs three tests, strongest first: the message starts with a fake's full name followed by a
     * non-name character or the end; the full name appears as a whole word anywhere; a token
     * shares a prefix with the name. With fake dark_wolf, "dark_wolf gg" matches in the first
     * pass, "yo dark_wolf" in the second and "dark u there" through the partial test. Store order
     * decides between several matches.
     */
    private FakePlayerProfile pickMentionedFake(String message) {
        String raw = message.toLowerCase(Locale.ROOT);
        for (FakePlayerProfile fake : store.getAll()) {
            String name = fake.getName().toLowerCase(Locale.ROOT);
            if (raw.startsWith(name)) {
                int len = name.length();
                if (raw.length() == len || !isNameChar(raw.charAt(len))) {
                    return fake;
                }
            }
        }

        List<String> tokens = extractNameTokens(raw);
        // Partial matches need tokens of at least name-mention-min-length characters, default 3
        // with a floor of 2.
        int minPartial = Math.max(2, plugin.getConfig().getInt("chat.name-mention-min-length", 3));
        for (FakePlayerProfile fake : store.getAll()) {
            String name = fake.getName().toLowerCase(Locale.ROOT);
            if (containsMention(raw, name)) {
                return fake;
            }
            if (containsPartialMention(name, tokens, minPartial)) {
                return fake;
            }
        }
        return null;
    }

    /**
     * Also compares with underscores removed, so the token "darkwolf" matches the name dark_wolf.
     * Either side may be the prefix, so the token "stevee" matches steve.
     */
    private boolean containsPartialMention(String name, List<String> tokens, int minPartial) {
        String compactName = name.replace("_", "");
        for (String token : tokens) {
            if (token.length() < minPartial) {
                continue;
            }
            if (name.startsWith(token) || token.startsWith(name)) {
                return true;
            }
            String compactToken = token.replace("_", "");
            if (compactToken.length() >= minPartial
                && (compactName.startsWith(compactToken) || compactToken.startsWith(compactName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the lowercased text on anything other than a-z, 0-9 and underscore, dropping empty
     * pieces.
     */
    private List<String> extractNameTokens(String text) {
        return Arrays.stream(text.split("[^a-z0-9_]+"))
            .filter(s -> !s.isBlank())
            .toList();
    }

    /**
     * Finds the name with a non-name character or a text edge on both sides, searching again from
     * one past each rejected hit. In "asteve steve", the hit at index 1 fails on the leading a and
     * the hit at index 7 succeeds.
     */
    private boolean containsMention(String text, String name) {
        int from = 0;
        while (true) {
            int idx = text.indexOf(name, from);
            if (idx < 0) {
                return false;
            }
            int end = idx + name.length();
            boolean leftOk = idx == 0 || !isNameChar(text.charAt(idx - 1));
            boolean rightOk = end >= text.length() || !isNameChar(text.charAt(end));
            if (leftOk && rightOk) {
                return true;
            }
            from = idx + 1;
        }
    }

    /**
     * Letters and digits by Character's Unicode checks, plus underscore, count as name characters.
     */
    private boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * A message is a question when it contains "?", starts with a starter word followed by a space
     * (or is exactly that word), or ends with one of the tag phrases after normalizing. "kya
     * scene" and "aaja na" count; "anyway lol" does not, since "any" must be followed by a space.
     */
    private boolean isQuestionMessage(String message) {
        String lower = message == null ? "" : message.trim().toLowerCase(Locale.ROOT);
        if (lower.isEmpty()) {
            return false;
        }
        if (lower.contains("?")) {
            return true;
        }

        String normalized = lower.replaceAll("[^a-z0-9_ ]", " ").replaceAll("\\s+", " ").trim();
        String[] starters = new String[]{
            "kya", "kaise", "kab", "kaha", "kahan", "kidhar", "kidhr", "kyun", "kyu", "kaun", "kon",
            "kitna", "kitne", "why", "what", "when", "where", "who", "how", "can", "could", "should",
            "will", "anyone", "koi", "any", "kise", "kisne"
        };
        for (String starter : starters) {
            if (normalized.equals(starter) || normalized.startsWith(starter + " ")) {
                return true;
            }
        }

        return normalized.endsWith(" na")
            || normalized.endsWith(" h na")
            || normalized.endsWith(" hai na")
            || normalized.endsWith(" kya")
            || normalized.endsWith(" h kya")
            || normalized.endsWith(" hai kya");
    }

    /**
     * Bounds value to min..max, both inclusive.
     */
    private double clamp(double value, double min, double max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Adds human-looking noise. With lowercase-chance the whole reply is lowercased, TypoEngine
     * gets typo-chance, and a second roll against typo-chance applies the configured replacements.
     * Blank input comes back empty, and the trimmed text comes back unchanged when humanizing is
     * disabled.
     */
    private String humanizeOutput(String text) {
        String out = text == null ? "" : text.trim();
        if (out.isEmpty()) {
            return out;
        }
        if (!plugin.getConfig().getBoolean("chat.humanize.enabled", true)) {
            return out;
        }

        // With the default 0.45, a roll of 0.30 lowercases the reply and a roll of 0.60 leaves it
        // as is.
        if (random.nextDouble() < plugin.getConfig().getDouble("chat.humanize.lowercase-chance", 0.45)) {
            out = out.toLowerCase(Locale.ROOT);
        }

        double typoChance = plugin.getConfig().getDouble("chat.humanize.typo-chance", 0.18);
        out = TypoEngine.applyTypos(out, typoChance);
        if (random.nextDouble() < typoChance) {
            out = applyConfiguredReplacements(out);
        }
        return out;
    }

    /**
     * Each key is replaced literally, in section order, so a later key can change text produced by
     * an earlier replacement.
     */
    private String applyConfiguredReplacements(String text) {
        String out = text;
        ConfigurationSection replacements = plugin.getConfig().getConfigurationSection("chat.humanize.replacements");
        if (replacements != null) {
            for (String key : replacements.getKeys(false)) {
                String replacement = replacements.getString(key);
                if (replacement != null) {
                    out = out.replace(key, replacement);
                }
            }
        }
        return out;
    }

    /**
     * Computes the delay in ticks. It takes characters over typing speed, adds 0.08 s per word up
     * to 1.1 s, scales by a random 0.9 to 1.4, and adds 0.2 s for a question, extra time for
     * confused prompts and whatever remains of the global reply gap. The sum is then clamped to
     * the typing range. Example: "hello there mate" has 16 characters and 3 words, so 16/15 + 0.24
     * ≈ 1.31 s; a factor of 1.0 keeps that, and a message sent 1 s ago adds 1.5 s of the 2.5 s
     * gap, giving 2.81 s, or 56 ticks.
     */
    private long calculateTypingDelayTicks(String text, String triggerContext) {
        if (text == null || text.isBlank()) {
            return 0L;
        }
        if (!typingDelayEnabled) {
            return 0L;
        }

        String cleaned = text.trim();
        int words = cleaned.split("\\s+").length;
        double seconds = (double) cleaned.length() / typingSpeedCharsPerSec;
        seconds += Math.min(1.1D, words * 0.08D);
        seconds *= 0.9D + (random.nextDouble() * 0.5D);
        if (cleaned.contains("?")) {
            seconds += 0.2D;
        }
        // The trigger context contains the real player's words, so a player writing "matlab?" adds
        // confusion-extra-delay-seconds (default 0.9).
        if (isClarificationMessage(triggerContext == null ? "" : triggerContext.toLowerCase(Locale.ROOT))) {
            seconds += confusionExtraDelaySeconds;
        }
        long gapMillis;
        synchronized (stateLock) {
            // When lastFakeMessageSentMillis is 0 the elapsed time is huge, so no gap is added.
            gapMillis = Math.max(0L, (long) (globalMinReplyGapSeconds * 1000.0D) -
                (System.currentTimeMillis() - lastFakeMessageSentMillis));
        }
        if (gapMillis > 0L) {
            seconds += gapMillis / 1000.0D;
        }
        seconds = clamp(seconds, typingMinDelaySeconds, typingMaxDelaySeconds);
        // At least one tick when enabled, so the scheduled broadcast always waits for a later
        // tick.
        return Math.max(1L, Math.round(seconds * 20.0D));
    }

    /**
     * One history line with the time it was recorded; the timestamp decides when pruning removes
     * it.
     */
    private static final class HistoryEntry {
        private final long timestampMillis;
        private final String line;

        private HistoryEntry(long timestampMillis, String line) {
            this.timestampMillis = timestampMillis;
            this.line = line;
        }
    }

    /**
     * Everything remembered about one real player, stored in playerMemories under the lowercase
     * name; the name field keeps the case last seen.
     */
    private static final class PlayerMemory {
        private String name;
        private long lastSeenMillis;
        private long lastChatMillis;
        private String activeFakeName;
        private long conversationLockUntilMillis;
        private String lastTopic;
        private String lastAdvice;
        private String lastLocation;
        private String lastRealMessage;
        private String lastFakeReply;
        private long lastInteractionMillis;
        private final Map<String, Integer> friendScores = new HashMap<>();

        private PlayerMemory(String name) {
            this.name = name;
        }

        /**
         * The highest strictly positive score wins. On a tie, whichever entry the HashMap yields
         * first wins, and all-zero scores give null.
         */
        private String bestFriendName() {
            String best = null;
            int score = 0;
            for (Map.Entry<String, Integer> entry : friendScores.entrySet()) {
                if (entry.getValue() > score) {
                    score = entry.getValue();
                    best = entry.getKey();
                }
            }
            return best;
        }
    }

    /**
     * An activity claimed by one fake; setAtMillis decides stickiness and, together with
     * lastMentionMillis, when pruning removes it.
     */
    private static final class FakeActivityMemory {
        private final String name;
        private final String action;
        private final String location;
        private final String detail;
        private final long setAtMillis;
        private long lastMentionMillis;

        private FakeActivityMemory(String name, String action, String location, String detail, long setAtMillis, long lastMentionMillis) {
            this.name = name;
            this.action = action;
            this.location = location;
            this.detail = detail;
            this.setAtMillis = setAtMillis;
            this.lastMentionMillis = lastMentionMillis;
        }
    }

    /**
     * One action, location and detail triple used in activity hints.
     */
    private static final class ActivityPreset {
        private final String action;
        private final String location;
        private final String detail;

        private ActivityPreset(String action, String location, String detail) {
            this.action = action;
            this.location = location;
            this.detail = detail;
        }

        /**
         * Collects every subsection of chat.activity-presets, filling missing fields with
         * defaults, and picks one uniformly; with none configured, a single built-in preset is
         * returned.
         */
        private static ActivityPreset random(Random random, FakeTabAiPlugin plugin) {
            List<ActivityPreset> presets = new ArrayList<>();
            ConfigurationSection section = plugin.getConfig().getConfigurationSection("chat.activity-presets");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    ConfigurationSection s = section.getConfigurationSection(key);
                    if (s != null) {
                        presets.add(new ActivityPreset(s.getString("action", "grinding"), s.getString("location", "base"), s.getString("detail", "working on something")));
                    }
                }
            }
            if (presets.isEmpty()) {
                return new ActivityPreset("grinding", "mine", "mining for diamonds");
            }
            return presets.get(random.nextInt(presets.size()));
        }
    }

    /**
     * A queued real-player reply request that waits in replyQueue until trigger accepts it.
     */
    private record PendingReply(FakePlayerProfile speaker, String triggerContext, String realPlayerName, boolean strengthenFriendship) {
    }
}
