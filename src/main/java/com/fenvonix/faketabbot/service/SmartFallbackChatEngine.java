/*
 * Produces canned chat lines for fake players without any external service. A reply is chosen by
 * lower-case substring keyword checks on the incoming message, then by the speaker's group as a
 * persona, then from general chatter. The response banks are filled once in the constructor and
 * only read afterwards. Every pick goes through pickRandom, which returns a fixed line when a bank
 * is missing or empty, and the speaker's group comes from the plugin's fake player store, looked
 * up by name.
 */
package com.fenvonix.faketabbot.service;

import com.fenvonix.faketabbot.FakeTabAiPlugin;
import com.fenvonix.faketabbot.model.FakePlayerProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class SmartFallbackChatEngine {
    private final FakeTabAiPlugin plugin;
    private final Random random = new Random();

    /**
     * Keyed by topic; generateOfflineReply looks up greeting, heart, pvp, mining and trade by
     * these exact keys.
     */
    private final Map<String, List<String>> topicResponses = new HashMap<>();
    /**
     * Keyed by lower-case group name; a speaker whose group matches none of these keys gets
     * general chatter instead.
     */
    private final Map<String, List<String>> personaChatter = new HashMap<>();
    private final List<String> generalChatter = new ArrayList<>();
    private final List<String> dmResponses = new ArrayList<>();
    private final List<String> tpaResponses = new ArrayList<>();
    private final List<String> questionResponses = new ArrayList<>();

    public SmartFallbackChatEngine(FakeTabAiPlugin plugin) {
        this.plugin = plugin;
        initBanks();
    }

    private void initBanks() {
        // Topics
        topicResponses.put("greeting", Arrays.asList("yo %player%", "sup", "hey", "aaja bro", "kya hal hai?", "welcome", "wlc", "yo bro", "hnji bolo"));
        topicResponses.put("heart", Arrays.asList("mere pass 12 hearts hai", "heart trade karega koi?", "totem chahiye kisi ko?", "aaj 2 hearts lose ho gaye rip", "hearts grind kar rha hu", "heart market kholo koi", "pvp me hearts drop mat karna"));
        topicResponses.put("pvp", Arrays.asList("spawn pe pvp chal rha hai kya?", "1v1 koi aayega kit pvp?", "potions ready hai full", "netherite gear lekar aao", "shield disable kar di usne lol", "anchor pvp aati hai kisi ko?", "dont crystal pvp here bhai"));
        topicResponses.put("mining", Arrays.asList("y-58 pe deepslate diamond mine kar rha", "fortune 3 pickaxe se 8 diamonds mile", "lava pool bohot hai niche dhyan se", "iron farm kiske pass hai?", "silk touch pick chahiye thi"));
        topicResponses.put("trade", Arrays.asList("elytra sell kar rha hu koi buy karega?", "shulker box available hai spawn shop pe", "xp bottle ka kya rate hai?", "mending book trade karni hai", "netherite ingot chahiye"));

        // DM & TPA
        dmResponses.addAll(Arrays.asList("ha bhai bol?", "wait 1 min, inventory sort kar rha", "kya hua bro?", "abhi mine me hu baad me baat karta hu", "tpa mat bhej abhi trap pe hu", "ha bol kya chahiye?", "free hu bol na", "ruk base pahuch ke batata hu"));
        tpaResponses.addAll(Arrays.asList("ruk 1 min safe location pe jaa rha", "wait bhai combat tag hai", "aaja accept kar rha", "ab mat bhej abhi mining me hu", "tpahere bhej", "wait base safe nahi hai"));
        // General Questions (if user asks a question)
        questionResponses.addAll(Arrays.asList("pata nahi bro", "ha shayad", "nhi bhai", "mereko bhi dekhna padega", "check discord announcements", "spawn shop pe check kar", "yt pe tutorial dekh le"));

        // Persona lines
        personaChatter.put("miner", Arrays.asList("y11 aur y-58 dono pe strip mine ki, full deepslate stack ho gaya", "cave me warden sound aayi, sneak karke bhaag rha hu", "diamond gear bana liya finally"));
        personaChatter.put("builder", Arrays.asList("base ka roof complete ho gaya, ab storage sorting system bana rha", "quartz aur dark oak ka build combo best lagta hai", "farm perimeter safe kar rha hu mob spawning na ho"));
        personaChatter.put("pvper", Arrays.asList("spawn pe koi gank karne ki koshish kar rha tha ez escape", "totem pop ho gaya ek but clutch kar liya", "strength 2 potion bana li raid ke liye"));
        personaChatter.put("farmer", Arrays.asList("sugarcane aur villager breeder done, ab emeralds hi emeralds", "iron golem farm 100% efficient chal rha", "auto gunpowder farm banaya witch hut pe"));
        personaChatter.put("trader", Arrays.asList("netherite armor piece sell pe lagaya hai spawn chest me", "mending trade villager lock kar diya", "enchanted golden apple trade karega koi?"));
        personaChatter.put("explorer", Arrays.asList("woodland mansion mila 5000 blocks away", "ancient city loot rha hu swift sneak 3 mil gaya", "bastion chest me netherite upgrade template mil gayi"));

        // General
        generalChatter.addAll(Arrays.asList("lag hua thoda sa abhi", "server tps kitna chal rha?", "aaj dragon fight karenge kya sab milke?", "nether roof pe highway bana diya hai coordinates check kar lo", "hunger bar bar khatam ho rha, steak farm banana padega", "end city me 2 elytra loot liya ez", "base coordinates safe rakhna leaks mat karna", "good game everyone", "afk jaa rha hu 10 mins ke liye", "back online"));
    }

    /**
     * Checks run in a fixed order and the first match wins, so "hi, selling totem" gets a greeting
     * rather than a heart or trade line. Matching is by substring, so "your" counts as "yo" and
     * "more" as "ore". A null message matches no keyword and goes on to the persona step.
     */
    public String generateOfflineReply(String speakerName, String focusPlayer, String triggerContext, String rawMessage) {
        String msgLower = rawMessage != null ? rawMessage.toLowerCase(Locale.ROOT) : "";
        
        if (msgLower.contains("hi") || msgLower.contains("hello") || msgLower.contains("hey") || msgLower.contains("yo") || msgLower.contains("namaste")) {
            // Uses "bro" when no focus player is given.
            return pickRandom(topicResponses.get("greeting")).replace("%player%", focusPlayer != null ? focusPlayer : "bro");
        }
        if (msgLower.contains("heart") || msgLower.contains("totem")) {
            return pickRandom(topicResponses.get("heart"));
        }
        if (msgLower.contains("pvp") || msgLower.contains("fight") || msgLower.contains("1v1") || msgLower.contains("duel") || msgLower.contains("kill")) {
            return pickRandom(topicResponses.get("pvp"));
        }
        if (msgLower.contains("mine") || msgLower.contains("diamond") || msgLower.contains("ore") || msgLower.contains("cave")) {
            return pickRandom(topicResponses.get("mining"));
        }
        if (msgLower.contains("trade") || msgLower.contains("buy") || msgLower.contains("sell") || msgLower.contains("shop") || msgLower.contains("price")) {
            return pickRandom(topicResponses.get("trade"));
        }
        
        // Reached only when no topic matched; a trailing question mark or a question word picks a
        // generic answer.
        if (msgLower.endsWith("?") || msgLower.contains("kya") || msgLower.contains("how") || msgLower.contains("why") || msgLower.contains("where") || msgLower.contains("kaha")) {
            return pickRandom(questionResponses);
        }

        // Check persona
        FakePlayerProfile profile = plugin.getFakePlayerStore().getByName(speakerName).orElse(null);
        // A speaker missing from the store is treated as a miner, which has a persona bank, so
        // unknown names still get persona lines.
        String group = profile != null ? profile.getGroup().toLowerCase(Locale.ROOT) : "miner";
        if (personaChatter.containsKey(group)) {
            return pickRandom(personaChatter.get(group));
        }

        return pickRandom(generalChatter);
    }

    /**
     * The message must be non-null. "tp" also covers "tpa" and any word containing those letters,
     * and it is checked before greetings, so "hi, tp me" gets a teleport reply.
     */
    public String generateDmReply(String speakerName, String senderPlayer, String message) {
        String msgLower = message.toLowerCase(Locale.ROOT);
        if (msgLower.contains("tpa") || msgLower.contains("tp")) {
            return pickRandom(tpaResponses);
        }
        if (msgLower.contains("hi") || msgLower.contains("hello") || msgLower.contains("hey")) {
            // Greeting replies are built from the sender's name rather than drawn from a bank.
            return "yo " + senderPlayer + ", bol kya hua?";
        }
        return pickRandom(dmResponses);
    }

    /**
     * Ignores both names and always draws from the teleport bank.
     */
    public String generateTpaReply(String speakerName, String senderPlayer) {
        return pickRandom(tpaResponses);
    }

    /**
     * For a known speaker, a coin flip chooses between persona and general chatter. An unknown
     * speaker, or a group without persona lines, always gets general chatter.
     */
    public String generateRandomIdleChatter(String speakerName) {
        FakePlayerProfile profile = plugin.getFakePlayerStore().getByName(speakerName).orElse(null);
        if (profile != null && random.nextBoolean()) {
            String group = profile.getGroup().toLowerCase(Locale.ROOT);
            if (personaChatter.containsKey(group)) {
                return pickRandom(personaChatter.get(group));
            }
        }
        return pickRandom(generalChatter);
    }

    /**
     * Returns "ha bro" for a null or empty list, so callers never receive null.
     */
    private String pickRandom(List<String> list) {
        if (list == null || list.isEmpty()) return "ha bro";
        return list.get(random.nextInt(list.size()));
    }
}
