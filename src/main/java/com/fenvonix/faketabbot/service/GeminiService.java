/*
 * Turns a chat history into one short in-game chat reply by calling remote chat-model services.
 * Providers are tried in an order picked per request, and within a provider each usable API key
 * and each model of a fallback chain is tried. reloadConfig reads limits, per-tier provider
 * orders, per-provider settings and model chains from the plugin config. generateReply classifies
 * the trigger text into a tier, walks that tier's provider list and hands each ready provider to
 * tryWithModelFallback, which builds the provider-specific JSON body, posts it over
 * HttpURLConnection and parses the answer. HTTP 429 answers put the key, identified by provider
 * and position, on a growing cooldown held in maps guarded by cooldownLock; accepted text is
 * flattened, cut to word and length limits, and rejected if it looks truncated or too short.
 */
package com.fenvonix.faketabbot.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvonix.faketabbot.model.ChatMessage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class GeminiService {
    /**
     * Matches phrases such as "Retry in 7.5s" case-insensitively, capturing the seconds (integer
     * or decimal) as group 1; it is consulted only after the Retry-After header and the JSON
     * retryDelay field give nothing positive.
     */
    private static final Pattern RETRY_IN_PATTERN = Pattern.compile("retry in\\s+([0-9]+(?:\\.[0-9]+)?)s", Pattern.CASE_INSENSITIVE);

    private final JavaPlugin plugin;
    /**
     * Guards the three maps below: every read and write of cooldownUntilByApiKey,
     * consecutiveRateLimitsByApiKey and lastCooldownLogByProvider in this class happens inside a
     * synchronized block on this object.
     */
    private final Object cooldownLock = new Object();
    /**
     * Absolute epoch-millis deadline per key ID such as "groq#2". Entries are only ever extended,
     * never shortened or removed, and reloadConfig does not clear them, so after a reload a
     * deadline applies to whichever key then sits at that position.
     */
    private final Map<String, Long> cooldownUntilByApiKey = new HashMap<>();
    /**
     * Time of the last cooldown warning per provider, so that such a warning prints at most once
     * per provider every 5 seconds.
     */
    private final Map<Provider, Long> lastCooldownLogByProvider = new EnumMap<>(Provider.class);
    /**
     * Run of HTTP 429 answers in a row per key ID. Any SUCCESS attempt with that key removes the
     * entry, and handleHttpError uses the count to lengthen the next cooldown.
     */
    private final Map<String, Integer> consecutiveRateLimitsByApiKey = new HashMap<>();
    /**
     * Index within the provider's chain of the model that last produced an accepted reply; it is
     * reset to 0 for every provider whenever the chains are rebuilt.
     */
    private final Map<Provider, Integer> modelFallbackIndex = new EnumMap<>(Provider.class);
    /**
     * Ordered model IDs to try per provider: the configured model first, then built-in
     * alternatives, with case-insensitive duplicates dropped.
     */
    private final Map<Provider, List<String>> modelFallbackChains = new EnumMap<>(Provider.class);

    private String systemPrompt;
    private int minWords;
    private int maxWords;
    private int maxLength;
    private int maxOutputTokens;
    private boolean failoverOnError;
    private List<Provider> providerOrder;
    private List<Provider> highTierProviderOrder;
    private List<Provider> mediumTierProviderOrder;
    private List<Provider> lowTierProviderOrder;
    /**
     * One ProviderConfig per Provider constant, rebuilt on each reload; all four built configs
     * require an API key.
     */
    private final Map<Provider, ProviderConfig> providerConfigs = new EnumMap<>(Provider.class);

    public GeminiService(JavaPlugin plugin) {
        this.plugin = plugin;
        // Config is read here so every field is set before the first generateReply. Later edits
        // apply only after another reloadConfig, except values read on each call such as
        // chat.debug and the OPENROUTER headers.
        reloadConfig();
    }

    public void reloadConfig() {
        FileConfiguration config = plugin.getConfig();

        // Prefers ai.system-prompt, then the google-ai.system-prompt key, then a built-in prompt.
        systemPrompt = config.getString("ai.system-prompt",
                config.getString("google-ai.system-prompt",
                        "You are a Minecraft player chatting casually in Hinglish."));
        // Lower bounds keep the limits usable: minWords is at least 1, and maxWords never drops
        // below minWords (min 3 with max 2 gives max 3). maxLength is at least 20 characters and
        // maxOutputTokens at least 24.
        minWords = Math.max(1, config.getInt("chat.min-words", 3));
        maxWords = Math.max(minWords, config.getInt("chat.max-words", 14));
        maxLength = Math.max(20, config.getInt("chat.max-length", 120));
        maxOutputTokens = Math.max(24, config.getInt("ai.max-output-tokens", 56));
        failoverOnError = config.getBoolean("ai.failover-on-error", true);
        // ai.provider is used as a one-entry order only when ai.provider-priority is absent;
        // generateReply walks the per-tier lists below instead.
        providerOrder = getProviderOrderInternal(config);
        // Each tier list starts with the providers named in config and then appends every default
        // not already present, so a tier list always names all four providers.
        highTierProviderOrder = getTierProviderOrder(
            config,
            "ai.tier-routing.high",
            List.of(Provider.GOOGLE, Provider.DEEPSEEK, Provider.OPENROUTER, Provider.GROQ)
        );
        mediumTierProviderOrder = getTierProviderOrder(
            config,
            "ai.tier-routing.medium",
            List.of(Provider.GROQ, Provider.DEEPSEEK, Provider.OPENROUTER, Provider.GOOGLE)
        );
        lowTierProviderOrder = getTierProviderOrder(
            config,
            "ai.tier-routing.low",
            List.of(Provider.GROQ, Provider.DEEPSEEK, Provider.OPENROUTER, Provider.GOOGLE)
        );

        // Cleared before refilling so a reload replaces every provider's keys, model and endpoint.
        providerConfigs.clear();
        for (Provider provider : Provider.values()) {
            providerConfigs.put(provider, buildProviderConfigInternal(config, provider));
        }

        // The chains re-read the same *.model keys as buildProviderConfigInternal, so after
        // normalization the first chain entry equals the provider's configured model.
        buildFallbackChains(config);

    }

    /**
     * Builds each chain by adding the normalized configured model and then fixed alternatives
     * through addUniqueModel. A configured model equal to an alternative, ignoring case, therefore
     * appears once, at the front. A blank configured value is replaced by the same default that
     * buildProviderConfigInternal uses.
     */
    private void buildFallbackChains(FileConfiguration config) {
        modelFallbackChains.clear();
        modelFallbackIndex.clear();

        String googleModel = config.getString("google-ai.model", "gemini-2.0-flash").trim();
        if (googleModel.isEmpty()) googleModel = "gemini-2.0-flash";
        List<String> googleFallbacks = new ArrayList<>();
        addUniqueModel(googleFallbacks, normalizeModelId(Provider.GOOGLE, googleModel));
        addUniqueModel(googleFallbacks, "gemini-2.0-flash");
        addUniqueModel(googleFallbacks, "gemini-2.5-flash");
        modelFallbackChains.put(Provider.GOOGLE, googleFallbacks);
        modelFallbackIndex.put(Provider.GOOGLE, 0);

        String orModel = config.getString("openrouter.model", "qwen-3:free").trim();
        if (orModel.isEmpty()) orModel = "qwen-3:free";
        List<String> orFallbacks = new ArrayList<>();
        addUniqueModel(orFallbacks, normalizeModelId(Provider.OPENROUTER, orModel));
        addUniqueModel(orFallbacks, "qwen/qwen3-coder:free");
        addUniqueModel(orFallbacks, "meta-llama/llama-3.3-70b-instruct:free");
        addUniqueModel(orFallbacks, "google/gemma-3-12b-it:free");
        addUniqueModel(orFallbacks, "deepseek/deepseek-chat");
        modelFallbackChains.put(Provider.OPENROUTER, orFallbacks);
        modelFallbackIndex.put(Provider.OPENROUTER, 0);

        String groqModel = config.getString("groq.model", "llama-3.1-8b-instant").trim();
        if (groqModel.isEmpty()) groqModel = "llama-3.1-8b-instant";
        List<String> groqFallbacks = new ArrayList<>();
        addUniqueModel(groqFallbacks, normalizeModelId(Provider.GROQ, groqModel));
        addUniqueModel(groqFallbacks, "llama-3.1-8b-instant");
        addUniqueModel(groqFallbacks, "llama-3.3-70b-versatile");
        addUniqueModel(groqFallbacks, "mixtral-8x7b-32768");
        addUniqueModel(groqFallbacks, "mistral-saba-24b");
        modelFallbackChains.put(Provider.GROQ, groqFallbacks);
        modelFallbackIndex.put(Provider.GROQ, 0);

        String deepSeekModel = config.getString("deepseek.model", "deepseek-chat").trim();
        if (deepSeekModel.isEmpty()) deepSeekModel = "deepseek-chat";
        List<String> deepSeekFallbacks = new ArrayList<>();
        addUniqueModel(deepSeekFallbacks, normalizeModelId(Provider.DEEPSEEK, deepSeekModel));
        addUniqueModel(deepSeekFallbacks, "deepseek-chat");
        modelFallbackChains.put(Provider.DEEPSEEK, deepSeekFallbacks);
        modelFallbackIndex.put(Provider.DEEPSEEK, 0);
    }

    /**
     * Returns 0 as soon as any provider with a model and a usable key has a key off cooldown;
     * otherwise it returns the shortest remaining wait among those providers. With no such
     * provider it also returns 0. Example: GROQ ready in 8000 ms and DEEPSEEK in 3000 ms gives
     * 3000.
     */
    public long getQuotaCooldownRemainingMillis() {
        long earliestReadyMillis = Long.MAX_VALUE;
        int checked = 0;

        for (Provider provider : Provider.values()) {
            ProviderConfig cfg = providerConfigs.get(provider);
            if (cfg == null || !isConfigured(cfg)) continue;
            checked++;
            long remaining = getProviderCooldownRemainingMillis(cfg);
            if (remaining <= 0) return 0L;
            earliestReadyMillis = Math.min(earliestReadyMillis, remaining);
        }

        if (checked == 0) return 0L;
        return earliestReadyMillis == Long.MAX_VALUE ? 0L : earliestReadyMillis;
    }

    /**
     * Returns a cleaned reply from the first provider in the tier's order that yields acceptable
     * text, or null when none does. Providers without a model or usable key are skipped silently,
     * and providers whose keys are all cooling down are skipped with a throttled debug warning.
     * When ai.failover-on-error is false, the first provider that is actually tried and fails ends
     * the loop.
     */
    public String generateReply(String speakerName, List<ChatMessage> history, String triggerContext) {
        // The tier depends only on the trigger part of the context plus the history size; see
        // classifyRequestTier for the thresholds.
        RequestTier tier = classifyRequestTier(history, extractTriggerSignal(triggerContext));
        List<Provider> activeOrder = getProviderOrderForTier(tier);
        boolean debug = plugin.getConfig().getBoolean("chat.debug", false);

        if (debug) {
            plugin.getLogger().info("[Debug] AI Request: speaker=" + speakerName + ", tier=" + tier.name().toLowerCase(Locale.ROOT) + ", priority=" + activeOrder);
        }

        // These flags pick the final warning: the cooldown message appears only if at least one
        // configured provider existed and none of them was actually tried.
        boolean hadAnyConfiguredProvider = false;
        boolean allConfiguredProvidersInCooldown = true;

        // Iterate through providers in priority order
        for (Provider provider : activeOrder) {
            ProviderConfig cfg = providerConfigs.get(provider);
            if (cfg == null || !isConfigured(cfg)) continue;

            hadAnyConfiguredProvider = true;
            long cooldownRemaining = getProviderCooldownRemainingMillis(cfg);
            if (cooldownRemaining > 0) {
                if (debug) {
                    maybeLogCooldown(provider, cooldownRemaining);
                }
                continue;
            }

            allConfiguredProvidersInCooldown = false;

            // A null result means every key and model of this provider failed, hit a rate limit or
            // produced low-quality text.
            String reply = tryWithModelFallback(provider, cfg, systemPrompt, history);
            if (reply != null) {
                return reply;
            }

            // If we get here, this provider failed (all fallbacks exhausted)
            if (!failoverOnError) {
                // Only providers that were actually tried reach this point, so providers skipped
                // for cooldown never cause this early return.
                return null; // Failover disabled, abort
            }
        }

        // All providers failed or were in cooldown
        if (hadAnyConfiguredProvider && allConfiguredProvidersInCooldown) {
            // Reports the shortest wait across all configured providers.
            long remaining = getQuotaCooldownRemainingMillis();
            plugin.getLogger().warning("All AI providers in cooldown. Next try in " + formatSeconds(remaining) + "s.");
        } else {
            plugin.getLogger().warning("All AI providers failed or timed out.");
        }

        return null;
    }

    /**
     * Blank trigger text is LOW. Otherwise HIGH wins if a high keyword appears, or the text has at
     * least 28 words, at least 180 characters or two or more question marks, or the history holds
     * more than 6 messages. Next comes LOW if a low keyword appears, or there are at most 12 words
     * or at most 80 characters; only what remains is MEDIUM. Example: "gg bro" is 2 words, so LOW.
     */
    private RequestTier classifyRequestTier(List<ChatMessage> history, String triggerSignal) {
        String text = triggerSignal == null ? "" : triggerSignal.trim();
        if (text.isBlank()) {
            return RequestTier.LOW;
        }

        String lower = text.toLowerCase(Locale.ROOT);
        // Splits on runs of spaces only, so tabs and newlines do not separate words in this count.
        int words = lower.split(" +").length;
        int questionMarks = countChar(lower, '?');
        int historySize = history.size();

        // Keyword checks are plain substring tests on the lowercased text, so "optimiz" covers
        // optimize and optimization. Short needles such as "op" or "ok" also match inside longer
        // words like "stop" or "took".
        boolean explicitHigh = containsAny(
            lower,
            "complex", "reason", "reasoning", "technical", "logic", "debug", "error", "stacktrace",
            "algorithm", "optimiz", "architecture", "tradeoff", "step by step", "how to"
        );

        boolean explicitLow = containsAny(
            lower,
            "casual short message", "keep chat active", "reaction", "react",
            "gg", "lol", "lmao", "bruh", "bro", "op", "nice", "ok", "haan", "hmm"
        );

        // HIGH is tested first, so a long message that also contains a low keyword such as "lol"
        // is still HIGH.
        if (explicitHigh || words >= 28 || text.length() >= 180 || questionMarks >= 2 || historySize > 6) {
            return RequestTier.HIGH;
        }
        if (explicitLow || words <= 12 || text.length() <= 80) {
            return RequestTier.LOW;
        }
        return RequestTier.MEDIUM;
    }

    /**
     * Takes the text after a "trigger:" marker, found case-insensitively, up to ". Recent chat:",
     * or else ". Last 24h memory:" (both matched case-sensitively), or else the end. Example:
     * "Reply now. Trigger: anyone got iron. Recent chat: ..." yields "anyone got iron". Without a
     * marker, or when the extracted part is blank, the whole trimmed context is returned.
     */
    private String extractTriggerSignal(String promptContext) {
        String context = promptContext == null ? "" : promptContext;
        String lower = context.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("trigger:");
        if (start < 0) {
            return context.trim();
        }

        int from = start + "trigger:".length();
        int end = context.indexOf(". Recent chat:", from);
        if (end < 0) {
            end = context.indexOf(". Last 24h memory:", from);
        }
        if (end < 0) {
            end = context.length();
        }

        String trigger = context.substring(from, end).trim();
        return trigger.isBlank() ? context.trim() : trigger;
    }

    private List<Provider> getProviderOrderForTier(RequestTier tier) {
        return switch (tier) {
            case HIGH -> highTierProviderOrder;
            case MEDIUM -> mediumTierProviderOrder;
            case LOW -> lowTierProviderOrder;
        };
    }

    /**
     * Parses provider names from the list at key, ignoring unknown and repeated names, then
     * appends every default provider not yet listed. Example with the medium defaults GROQ,
     * DEEPSEEK, OPENROUTER, GOOGLE: ["google"] gives GOOGLE, GROQ, DEEPSEEK, OPENROUTER. A list
     * holding only unknown names yields the defaults unchanged.
     */
    private List<Provider> getTierProviderOrder(FileConfiguration config, String key, List<Provider> defaults) {
        List<String> raw = config.getStringList(key);
        if (raw == null || raw.isEmpty()) {
            return new ArrayList<>(defaults);
        }

        List<Provider> parsed = new ArrayList<>();
        for (String item : raw) {
            Provider p = Provider.from(item);
            if (p != null && !parsed.contains(p)) {
                parsed.add(p);
            }
        }

        if (parsed.isEmpty()) {
            parsed.addAll(defaults);
        } else {
            for (Provider fallback : defaults) {
                if (!parsed.contains(fallback)) {
                    parsed.add(fallback);
                }
            }
        }

        return parsed;
    }

    /**
     * Adds the trimmed model ID unless it is null, blank or already present ignoring case; the
     * first spelling added is the one kept.
     */
    private void addUniqueModel(List<String> list, String model) {
        if (model == null) return;
        String trimmed = model.trim();
        if (trimmed.isEmpty()) return;
        for (String existing : list) {
            if (existing.equalsIgnoreCase(trimmed)) return;
        }
        list.add(trimmed);
    }

    private int countChar(String text, char ch) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ch) count++;
        }
        return count;
    }

    /**
     * Null and blank needles are skipped so that they cannot match every text.
     */
    private boolean containsAny(String text, String... needles) {
        if (text == null || text.isBlank() || needles == null) return false;
        for (String needle : needles) {
            if (needle == null || needle.isBlank()) continue;
            if (text.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Maps short aliases, compared lowercased, to full IDs per provider and returns any other
     * value trimmed with its original case; GOOGLE IDs are never rewritten. An alias listed under
     * OPENROUTER is rewritten only for that provider, so the same text under GROQ comes back
     * unchanged.
     */
    private String normalizeModelId(Provider provider, String model) {
        if (model == null) return "";
        String raw = model.trim();
        if (raw.isEmpty()) return raw;

        String lower = raw.toLowerCase(Locale.ROOT);
        return switch (provider) {
            case OPENROUTER -> switch (lower) {
                case "qwen-3:free" -> "qwen/qwen3-coder:free";
                case "qwen-3" -> "qwen/qwen3-coder";
                case "llama-3.3:free" -> "meta-llama/llama-3.3-70b-instruct:free";
                case "llama-3.3" -> "meta-llama/llama-3.3-70b-instruct";
                case "deepseek-chat:free", "deepseek-chat" -> "deepseek/deepseek-chat";
                default -> raw;
            };
            case GROQ -> switch (lower) {
                case "llama-3.3-70b", "llama-3.3:70b" -> "llama-3.3-70b-versatile";
                case "llama-3.1-8b", "llama-3.1:8b" -> "llama-3.1-8b-instant";
                default -> raw;
            };
            case DEEPSEEK -> switch (lower) {
                case "deepseek-chat-v3", "deepseek-v3", "deepseek-v3.0", "deepseek-v3.1", "deepseek-v3.2" -> "deepseek-chat";
                default -> raw;
            };
            case GOOGLE -> raw;
        };
    }

    /**
     * Tries every usable key in order and, for each key not on cooldown, every model in the chain;
     * the first SUCCESS whose cleaned text passes isLowQualityReply is returned. A 429 on any
     * model abandons the remaining models for that key and moves to the next key. An ordinary
     * failure or low-quality text moves to the next model with the same key. Returns null once
     * keys and models run out.
     */
    private String tryWithModelFallback(Provider provider, ProviderConfig cfg, String systemPrompt, List<ChatMessage> history) {
        List<String> fallbacks = modelFallbackChains.get(provider);
        if (fallbacks == null || fallbacks.isEmpty()) {
            return null;
        }

        List<String> apiKeys = getAvailableApiKeys(cfg);
        if (cfg.requiresApiKey && apiKeys.isEmpty()) {
            return null;
        }

        // Math.max(1, ...) still gives one pass with an empty key when no key is required. The key
        // ID follows the key's position among usable keys, matching the IDs the cooldown queries
        // build.
        for (int keyIndex = 0; keyIndex < Math.max(1, apiKeys.size()); keyIndex++) {
            String apiKey = cfg.requiresApiKey ? apiKeys.get(keyIndex) : "";
            String keyId = buildApiKeyId(provider, keyIndex);
            long keyCooldown = getKeyCooldownRemainingMillis(keyId);
            // Keys still cooling down from an earlier 429 are skipped without sending a request.
            if (keyCooldown > 0) {
                continue;
            }

            // Try all fallback models for this key
            for (int i = 0; i < fallbacks.size(); i++) {
                String model = fallbacks.get(i);

                if (i > 0) {
                    plugin.getLogger().warning("[Debug] Model " + cfg.model + " failed, trying fallback: " + model);
                }

                // Copy of the config with the fallback model
                ProviderConfig effective = buildOverrideModelConfig(cfg, model);

                // On a 429, requestFromProvider has already put keyId on cooldown before the
                // status comes back here.
                AttemptResult result = requestFromProvider(provider, effective, apiKey, keyId, systemPrompt, history);

                if (result.status == AttemptStatus.SUCCESS) {
                    // Any successful response, even one then rejected as low quality, clears the
                    // key's run of 429s, so the next rate limit starts again from the base delay.
                    synchronized (cooldownLock) {
                        consecutiveRateLimitsByApiKey.remove(keyId);
                    }
                    // Text is cleaned before the quality check, so the check sees the trimmed
                    // reply. Cutting to maxWords can itself leave a dangling last word such as
                    // "aur" and get the reply rejected.
                    String cleaned = sanitize(result.text, maxLength, maxWords);
                    if (!isLowQualityReply(cleaned)) {
                        if (plugin.getConfig().getBoolean("chat.debug", false)) {
                            plugin.getLogger().info("[Debug] " + provider.configName + " success (" + model + "): " + cleaned);
                        }
                        modelFallbackIndex.put(provider, i);
                        return cleaned.isBlank() ? null : cleaned;
                    }

                    if (plugin.getConfig().getBoolean("chat.debug", false)) {
                        plugin.getLogger().warning("[Debug] " + provider.configName + " low-quality output (" + model + "): " + cleaned);
                    }
                } else {
                    if (plugin.getConfig().getBoolean("chat.debug", false)) {
                        plugin.getLogger().warning("[Debug] " + provider.configName + " model " + model + " failed: " + result.status);
                    }
                    if (result.status == AttemptStatus.RATE_LIMITED) {
                        break; // switch to next key instead of next model
                    }
                }
            }
        }

        return null;
    }

    /**
     * Normalizing again leaves already-normalized chain IDs unchanged, since no alias output is
     * itself an alias.
     */
    private ProviderConfig buildOverrideModelConfig(ProviderConfig base, String model) {
        String normalizedModel = normalizeModelId(base.provider, model);
        return new ProviderConfig(
                base.provider,
                base.endpoint,
                base.apiKeys,
                normalizedModel,
                base.requiresApiKey,
                base.connectTimeoutMillis,
                base.readTimeoutMillis
        );
    }

    /**
     * Sends one POST with a JSON body. Returns SUCCESS with the raw reply text, RATE_LIMITED for
     * HTTP 429, or FAILED for other HTTP errors and empty or unparsable replies. Any exception,
     * such as a timeout or connection error, is logged with its message and also returns FAILED.
     */
    private AttemptResult requestFromProvider(Provider provider, ProviderConfig cfg, String apiKey, String apiKeyId,
                                                String systemPrompt, List<ChatMessage> history) {
        try {
            // For GOOGLE the key goes into the URL through the endpoint template; the other
            // providers receive it as the Bearer Authorization header set below.
            HttpURLConnection conn = openConnection(resolveEndpoint(cfg, apiKey));
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(cfg.connectTimeoutMillis);
            conn.setReadTimeout(cfg.readTimeoutMillis);
            conn.setDoOutput(true);

            JsonObject payload;
            switch (provider) {
                case GOOGLE -> payload = buildGooglePayload(systemPrompt, history);
                case OPENROUTER, GROQ, DEEPSEEK -> {
                    payload = buildOpenAiStylePayload(cfg.model, systemPrompt, history);
                    conn.setRequestProperty("Authorization", "Bearer " + apiKey);
                    if (provider == Provider.OPENROUTER) {
                        // The OPENROUTER-only headers are read from config on every request, so
                        // changing them needs no reload; blank values send no header.
                        String title = plugin.getConfig().getString("openrouter.app-name", "FakeTabAiPlugin").trim();
                        if (!title.isBlank()) {
                            conn.setRequestProperty("X-Title", title);
                        }
                        String referer = plugin.getConfig().getString("openrouter.http-referer", "").trim();
                        if (!referer.isBlank()) {
                            conn.setRequestProperty("HTTP-Referer", referer);
                        }
                    }
                }
                default -> {
                    return AttemptResult.failed();
                }
            }

            // The body is written as UTF-8 bytes to match the JSON content type. getResponseCode
            // then waits for the answer within the read timeout.
            byte[] out = payload.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
            }

            int code = conn.getResponseCode();

            // Any status outside 200-299 is an error; the error stream is read so its body can
            // feed retry-delay parsing and the log line.
            if (code < 200 || code >= 300) {
                String errorBody = readBody(conn.getErrorStream());
                AttemptStatus status = handleHttpError(provider, cfg, apiKeyId, code, errorBody, conn);
                return new AttemptResult(status, null);
            }

            String body = readBody(conn.getInputStream());
            String text = parseResponseText(provider, body);

            // A 2xx reply whose text is missing or blank counts as FAILED, so the caller moves on
            // to the next model.
            if (text == null || text.isBlank()) {
                return AttemptResult.failed();
            }
            return AttemptResult.success(text);
        } catch (Exception ex) {
            plugin.getLogger().warning("AI request failed (" + provider.configName + "): " + ex.getMessage());
            return AttemptResult.failed();
        }
    }

    /**
     * A provider counts as configured when it has a non-blank model and, if it needs a key, at
     * least one key that isMissingKey does not reject; cooldowns are not considered here.
     */
    private boolean isConfigured(ProviderConfig cfg) {
        if (cfg.model == null || cfg.model.isBlank()) return false;
        return !cfg.requiresApiKey || !getAvailableApiKeys(cfg).isEmpty();
    }

    /**
     * Keeps known names from ai.provider-priority once each, in listed order; a list of only
     * unknown names gives an empty result. Without that list, ai.provider names a single provider,
     * falling back to GOOGLE when the name is unknown.
     */
    private List<Provider> getProviderOrderInternal(FileConfiguration config) {
        List<String> raw = config.getStringList("ai.provider-priority");
        if (raw != null && !raw.isEmpty()) {
            List<Provider> providers = new ArrayList<>();
            for (String item : raw) {
                Provider provider = Provider.from(item);
                if (provider != null && !providers.contains(provider)) {
                    providers.add(provider);
                }
            }
            return providers;
        }

        String provider = config.getString("ai.provider", "google");
        Provider p = Provider.from(provider);
        return p != null ? List.of(p) : List.of(Provider.GOOGLE);
    }

    /**
     * Builds each provider's settings from its own section: keys from api-keys plus api-key, a
     * trimmed and normalized model with a default when blank, and an endpoint. Timeouts are fixed
     * at 5000 ms connect and 10000 ms read for GOOGLE, and 4000 and 8000 ms for the others.
     */
    private ProviderConfig buildProviderConfigInternal(FileConfiguration config, Provider provider) {
        return switch (provider) {
            case GOOGLE -> {
                List<String> apiKeys = collectApiKeys(config, "google-ai");
                String model = config.getString("google-ai.model", "gemini-2.0-flash").trim();
                if (model.isEmpty()) model = "gemini-2.0-flash";
                model = normalizeModelId(provider, model);
                // This endpoint is a template: resolveEndpoint fills in %model% and %api_key% for
                // each request.
                String endpointTpl = config.getString("google-ai.endpoint",
                        "https://generativelanguage.googleapis.com/v1beta/models/%model%:generateContent?key=%api_key%");
                yield new ProviderConfig(provider, endpointTpl, apiKeys, model, true, 5000, 10000);
            }
            case OPENROUTER -> {
                List<String> apiKeys = collectApiKeys(config, "openrouter");
                String model = config.getString("openrouter.model", "qwen-3:free").trim();
                if (model.isEmpty()) model = "qwen-3:free";
                model = normalizeModelId(provider, model);
                String endpoint = config.getString("openrouter.endpoint", "https://openrouter.ai/api/v1/chat/completions").trim();
                yield new ProviderConfig(provider, endpoint, apiKeys, model, true, 4000, 8000);
            }
            case GROQ -> {
                List<String> apiKeys = collectApiKeys(config, "groq");
                String model = config.getString("groq.model", "llama-3.1-8b-instant").trim();
                if (model.isEmpty()) model = "llama-3.1-8b-instant";
                model = normalizeModelId(provider, model);
                String endpoint = config.getString("groq.endpoint", "https://api.groq.com/openai/v1/chat/completions").trim();
                yield new ProviderConfig(provider, endpoint, apiKeys, model, true, 4000, 8000);
            }
            case DEEPSEEK -> {
                List<String> apiKeys = collectApiKeys(config, "deepseek");
                String model = config.getString("deepseek.model", "deepseek-chat").trim();
                if (model.isEmpty()) model = "deepseek-chat";
                model = normalizeModelId(provider, model);
                String endpoint = config.getString("deepseek.endpoint", "https://api.deepseek.com/chat/completions").trim();
                yield new ProviderConfig(provider, endpoint, apiKeys, model, true, 4000, 8000);
            }
        };
    }

    /**
     * Sends the system prompt as a first turn with role "user", followed by each history message;
     * role "assistant" maps to "model" and every other role to "user". Temperature is fixed at
     * 0.75, and the output limit comes from maxOutputTokens.
     */
    private JsonObject buildGooglePayload(String systemPrompt, List<ChatMessage> history) {
        JsonObject payload = new JsonObject();

        JsonArray contents = new JsonArray();
        JsonObject system = new JsonObject();
        JsonArray systemParts = new JsonArray();
        JsonObject systemText = new JsonObject();
        systemText.addProperty("text", systemPrompt);
        systemParts.add(systemText);
        system.add("parts", systemParts);
        system.addProperty("role", "user");
        contents.add(system);

        for (ChatMessage msg : history) {
            JsonObject turn = new JsonObject();
            JsonArray turnParts = new JsonArray();
            JsonObject turnText = new JsonObject();
            turnText.addProperty("text", msg.getContent());
            turnParts.add(turnText);
            turn.add("parts", turnParts);
            turn.addProperty("role", msg.getRole().equals("assistant") ? "model" : "user");
            contents.add(turn);
        }

        JsonObject generationConfig = new JsonObject();
        generationConfig.addProperty("temperature", 0.75);
        generationConfig.addProperty("maxOutputTokens", maxOutputTokens);

        payload.add("contents", contents);
        payload.add("generationConfig", generationConfig);
        return payload;
    }

    /**
     * Builds the chat-completions body used by the three non-GOOGLE providers: model, fixed
     * temperature 0.75 and max_tokens, then a system message and the history with roles passed
     * through unchanged.
     */
    private JsonObject buildOpenAiStylePayload(String model, String systemPrompt, List<ChatMessage> history) {
        JsonObject payload = new JsonObject();
        payload.addProperty("model", model);
        payload.addProperty("temperature", 0.75);
        payload.addProperty("max_tokens", maxOutputTokens);

        JsonArray messages = new JsonArray();
        JsonObject system = new JsonObject();
        system.addProperty("role", "system");
        system.addProperty("content", systemPrompt);
        messages.add(system);

        for (ChatMessage msg : history) {
            JsonObject turn = new JsonObject();
            turn.addProperty("role", msg.getRole());
            turn.addProperty("content", msg.getContent());
            messages.add(turn);
        }

        payload.add("messages", messages);
        return payload;
    }

    private HttpURLConnection openConnection(String endpoint) throws Exception {
        URL url = new URL(endpoint);
        return (HttpURLConnection) url.openConnection();
    }

    private String resolveEndpoint(ProviderConfig cfg, String apiKey) {
        if (cfg.provider == Provider.GOOGLE) {
            return cfg.endpoint.replace("%model%", cfg.model).replace("%api_key%", apiKey);
        }
        return cfg.endpoint;
    }

    /**
     * Collects keys from the section's api-keys list, then its single api-key value, trimmed,
     * skipping blanks and case-insensitive duplicates. This order is the order keys are tried and
     * also fixes each key's ID.
     */
    private List<String> collectApiKeys(FileConfiguration config, String sectionPrefix) {
        List<String> keys = new ArrayList<>();

        List<String> listed = config.getStringList(sectionPrefix + ".api-keys");
        if (listed != null) {
            for (String raw : listed) {
                addUniqueKey(keys, raw);
            }
        }

        addUniqueKey(keys, config.getString(sectionPrefix + ".api-key", ""));
        return keys;
    }

    private void addUniqueKey(List<String> keys, String raw) {
        if (raw == null) return;
        String cleaned = raw.trim();
        if (cleaned.isBlank()) return;
        for (String existing : keys) {
            if (existing.equalsIgnoreCase(cleaned)) return;
        }
        keys.add(cleaned);
    }

    /**
     * Drops null, blank and placeholder keys and trims the rest. Positions shift when a key is
     * dropped, so key IDs count usable keys only.
     */
    private List<String> getAvailableApiKeys(ProviderConfig cfg) {
        List<String> out = new ArrayList<>();
        if (cfg.apiKeys == null) return out;
        for (String key : cfg.apiKeys) {
            if (!isMissingKey(key)) {
                out.add(key.trim());
            }
        }
        return out;
    }

    /**
     * Key IDs are 1-based and positional; for example, the second usable GROQ key is "groq#2".
     * handleHttpError relies on the "#" when printing the key number.
     */
    private String buildApiKeyId(Provider provider, int keyIndex) {
        return provider.configName + "#" + (keyIndex + 1);
    }

    /**
     * Any parse problem, including a body that is not a JSON object, is logged and returns null,
     * which requestFromProvider treats as FAILED.
     */
    private String parseResponseText(Provider provider, String body) {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            return switch (provider) {
                case GOOGLE -> parseGoogleResponse(root);
                case OPENROUTER, GROQ, DEEPSEEK -> parseOpenAiStyleResponse(root);
            };
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to parse AI response for provider " + provider.configName + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Reads only the first candidate and joins its non-blank text parts with single spaces. Parts
     * without text are ignored, and if none have text the empty string is returned.
     */
    private String parseGoogleResponse(JsonObject root) {
        JsonArray candidates = root.getAsJsonArray("candidates");
        if (candidates == null || candidates.isEmpty()) return null;

        JsonObject first = candidates.get(0).getAsJsonObject();
        JsonObject content = first.getAsJsonObject("content");
        if (content == null) return null;

        JsonArray parts = content.getAsJsonArray("parts");
        if (parts == null || parts.isEmpty()) return null;

        StringBuilder combined = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            JsonObject p = parts.get(i).getAsJsonObject();
            if (p.has("text")) {
                String chunk = p.get("text").getAsString();
                if (chunk != null && !chunk.isBlank()) {
                    if (!combined.isEmpty()) {
                        combined.append(' ');
                    }
                    combined.append(chunk.trim());
                }
            }
        }
        return combined.toString();
    }

    /**
     * Reads only the first choice's message.content, accepting either a plain string or an array
     * of blocks whose non-blank text fields are joined with spaces; any other shape gives null.
     */
    private String parseOpenAiStyleResponse(JsonObject root) {
        JsonArray choices = root.getAsJsonArray("choices");
        if (choices == null || choices.isEmpty()) return null;

        JsonObject first = choices.get(0).getAsJsonObject();
        JsonObject message = first.has("message") ? first.getAsJsonObject("message") : null;
        if (message == null || !message.has("content")) return null;

        JsonElement content = message.get("content");
        if (content == null || content.isJsonNull()) return null;

        if (content.isJsonPrimitive()) {
            return content.getAsString();
        }

        if (content.isJsonArray()) {
            StringBuilder sb = new StringBuilder();
            JsonArray arr = content.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                JsonObject block = arr.get(i).getAsJsonObject();
                if (block.has("text")) {
                    String txt = block.get("text").getAsString();
                    if (txt != null && !txt.isBlank()) {
                        if (!sb.isEmpty()) {
                            sb.append(' ');
                        }
                        sb.append(txt.trim());
                    }
                }
            }
            return sb.toString();
        }

        return null;
    }

    /**
     * For 429 the delay comes from extractRetryDelayMillis. From the second 429 in a row it is
     * raised to at least 15 s times the run length, then capped at 60 s. Example: a third 429 with
     * a 5 s hint gives max(5000, 45000) = 45000 ms, and a fifth gives 75000, cut to 60000. Other
     * codes are logged with up to 500 characters of the body and return FAILED.
     */
    private AttemptStatus handleHttpError(Provider provider, ProviderConfig cfg, String apiKeyId, int code, String errorBody, HttpURLConnection conn) {
        if (code == 429) {
            long retryDelayMillis = extractRetryDelayMillis(errorBody, conn);
            synchronized (cooldownLock) {
                int count = consecutiveRateLimitsByApiKey.getOrDefault(apiKeyId, 0) + 1;
                consecutiveRateLimitsByApiKey.put(apiKeyId, count);
                if (count > 1) {
                    retryDelayMillis = Math.max(retryDelayMillis, 15000L * count);
                }
            }
            // The cap applies after the escalation, so even a long server hint is cut to 60
            // seconds.
            retryDelayMillis = Math.min(60000L, retryDelayMillis);
            applyCooldown(apiKeyId, retryDelayMillis);

            plugin.getLogger().warning("AI quota hit (HTTP 429) for provider " + provider.configName + " model " + cfg.model + " key#" + apiKeyId.substring(apiKeyId.indexOf('#') + 1) + ". Shifting to next key/provider. Cooldown " + formatSeconds(retryDelayMillis) + "s.");
            return AttemptStatus.RATE_LIMITED;
        } else {
            plugin.getLogger().warning("AI API error HTTP " + code + " for provider " + provider.configName + " model " + cfg.model + (errorBody.isBlank() ? "" : (" | " + shorten(errorBody, 500))));
            return AttemptStatus.FAILED;
        }
    }

    /**
     * Returns 0 when no key is needed or any usable key is free, and Long.MAX_VALUE when a key is
     * needed but none is usable. Otherwise it returns the smallest remaining cooldown among the
     * keys.
     */
    private long getProviderCooldownRemainingMillis(ProviderConfig cfg) {
        List<String> keys = getAvailableApiKeys(cfg);
        if (!cfg.requiresApiKey) return 0L;
        if (keys.isEmpty()) return Long.MAX_VALUE;

        long best = Long.MAX_VALUE;
        for (int i = 0; i < keys.size(); i++) {
            long remaining = getKeyCooldownRemainingMillis(buildApiKeyId(cfg.provider, i));
            if (remaining <= 0) return 0L;
            best = Math.min(best, remaining);
        }
        return best == Long.MAX_VALUE ? 0L : best;
    }

    /**
     * The timestamp check and update happen together under the lock, so concurrent callers print
     * at most one warning per provider per 5 seconds; the logging itself runs outside the lock.
     */
    private void maybeLogCooldown(Provider provider, long remainingMillis) {
        long now = System.currentTimeMillis();
        synchronized (cooldownLock) {
            long last = lastCooldownLogByProvider.getOrDefault(provider, 0L);
            if (now - last < 5000L) return;
            lastCooldownLogByProvider.put(provider, now);
        }
        plugin.getLogger().warning("AI provider " + provider.configName + " cooldown active. Next try in " + formatSeconds(remainingMillis) + "s.");
    }

    /**
     * A missing entry counts as deadline 0 and past deadlines clamp to 0, so a key with no
     * recorded cooldown is reported ready.
     */
    private long getKeyCooldownRemainingMillis(String apiKeyId) {
        synchronized (cooldownLock) {
            long until = cooldownUntilByApiKey.getOrDefault(apiKeyId, 0L);
            return Math.max(0L, until - System.currentTimeMillis());
        }
    }

    /**
     * Delays shorter than 1 second are raised to 1 second. A new deadline replaces the stored one
     * only if it is later, so an earlier, longer cooldown is never shortened.
     */
    private void applyCooldown(String apiKeyId, long retryDelayMillis) {
        long safeDelay = Math.max(1000L, retryDelayMillis);
        long until = System.currentTimeMillis() + safeDelay;
        synchronized (cooldownLock) {
            long current = cooldownUntilByApiKey.getOrDefault(apiKeyId, 0L);
            if (until > current) {
                cooldownUntilByApiKey.put(apiKeyId, until);
            }
        }
    }

    /**
     * Looks for a delay in this order: the Retry-After header, then a retryDelay field under
     * error.details in the JSON body, then a "retry in Ns" phrase. The first positive value wins;
     * with none, the default is 12000 ms.
     */
    private long extractRetryDelayMillis(String errorBody, HttpURLConnection conn) {
        long fromHeader = extractRetryAfterHeaderMillis(conn);
        if (fromHeader > 0) return fromHeader;

        long fromJson = extractRetryDelayFromJson(errorBody);
        if (fromJson > 0) return fromJson;

        if (errorBody != null) {
            Matcher matcher = RETRY_IN_PATTERN.matcher(errorBody);
            if (matcher.find()) {
                return parseSecondsToMillis(matcher.group(1));
            }
        }
        return 12_000L;
    }

    private long extractRetryAfterHeaderMillis(HttpURLConnection conn) {
        if (conn == null) return -1L;
        String retryAfter = conn.getHeaderField("Retry-After");
        if (retryAfter == null || retryAfter.isBlank()) return -1L;
        // Only a numeric seconds value is understood; any other header format parses to -1, and
        // the next source is tried.
        return parseSecondsToMillis(retryAfter.trim());
    }

    /**
     * JSON without the expected shape, or a body that is not JSON at all, makes this return -1
     * instead of throwing.
     */
    private long extractRetryDelayFromJson(String errorBody) {
        if (errorBody == null || errorBody.isBlank()) return -1L;
        try {
            JsonObject root = JsonParser.parseString(errorBody).getAsJsonObject();
            JsonObject error = root.has("error") ? root.getAsJsonObject("error") : null;
            if (error == null || !error.has("details")) return -1L;

            JsonArray details = error.getAsJsonArray("details");
            if (details == null) return -1L;
            for (int i = 0; i < details.size(); i++) {
                JsonObject detail = details.get(i).getAsJsonObject();
                if (detail.has("retryDelay")) {
                    String value = detail.get("retryDelay").getAsString();
                    long millis = parseDurationStringToMillis(value);
                    if (millis > 0) return millis;
                }
            }
        } catch (Exception ignored) {
            return -1L;
        }
        return -1L;
    }

    /**
     * Treats null, blank and the four literal placeholder values (ignoring case) as missing, so an
     * unedited config leaves a provider unconfigured.
     */
    private boolean isMissingKey(String apiKey) {
        if (apiKey == null) return true;
        String key = apiKey.trim();
        if (key.isBlank()) return true;
        return key.equalsIgnoreCase("PUT_GOOGLE_AI_STUDIO_KEY_HERE")
                || key.equalsIgnoreCase("PUT_OPENROUTER_KEY_HERE")
                || key.equalsIgnoreCase("PUT_GROQ_KEY_HERE")
                || key.equalsIgnoreCase("PUT_DEEPSEEK_KEY_HERE");
    }

    /**
     * Lines are concatenated without separators, which leaves JSON bodies intact. A null stream,
     * which getErrorStream can return, gives an empty string.
     */
    private String readBody(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        }
        return body.toString().trim();
    }

    /**
     * Accepts values such as "17s" or "1.5 s" by stripping one trailing s; "17s" becomes 17000 ms.
     */
    private long parseDurationStringToMillis(String duration) {
        if (duration == null) return -1L;
        String normalized = duration.trim().toLowerCase(Locale.ROOT);
        if (normalized.endsWith("s")) {
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        return parseSecondsToMillis(normalized);
    }

    /**
     * Parses decimal seconds and rounds up to whole milliseconds, so "0.0004" becomes 1 ms rather
     * than 0. Zero, negative or non-numeric input returns -1, so callers fall through to the next
     * source.
     */
    private long parseSecondsToMillis(String secondsText) {
        if (secondsText == null || secondsText.isBlank()) return -1L;
        try {
            double seconds = Double.parseDouble(secondsText.trim());
            if (seconds <= 0) return -1L;
            return (long) Math.ceil(seconds * 1000.0);
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Formats with one decimal and a fixed locale so the separator is always a dot; 12500 ms
     * prints as 12.5.
     */
    private String formatSeconds(long millis) {
        return String.format(Locale.US, "%.1f", Math.max(0L, millis) / 1000.0);
    }

    /**
     * Flattens line breaks and removes one pair of surrounding double quotes only when both ends
     * have one. It then collapses whitespace and trims to maxWords words before trimming to
     * maxLength characters.
     */
    private String sanitize(String text, int maxLength, int maxWords) {
        String cleaned = text.replace('\n', ' ').replace('\r', ' ').trim();
        if (cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
            cleaned = cleaned.substring(1, cleaned.length() - 1);
        }
        cleaned = cleaned.replaceAll("\\s+", " ").trim();
        cleaned = trimWords(cleaned, maxWords);
        cleaned = trimLengthWithoutBreakingWord(cleaned, maxLength);
        return cleaned;
    }

    /**
     * Rejects text that is empty after stripping to lowercase ASCII letters, digits and spaces, so
     * text written entirely in another script counts as empty. It also rejects text with fewer
     * than minWords words, a dangling last word, a whole word made of one letter repeated four or
     * more times, or fewer than 6 letters and digits in total. Example: "lol." becomes "lol", one
     * word, so with minWords 3 it is rejected.
     */
    private boolean isLowQualityReply(String text) {
        String cleaned = text == null ? "" : text.trim();
        if (cleaned.isEmpty()) return true;

        String normalized = cleaned
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9\\s]", " ")
            .replaceAll("\\s+", " ")
            .trim();

        if (normalized.isEmpty()) return true;

        String[] words = normalized.split(" ");
        if (words.length < minWords) return true;

        String lastWord = words[words.length - 1];
        if (isDanglingEndingWord(lastWord)) return true;

        // Matches whole words such as "aaaa" made of one repeated letter; "hmmmm" does not match
        // because its first letter differs.
        if (normalized.matches(".*\\b([a-z])\\1{3,}\\b.*")) {
            return true;
        }

        String compact = normalized.replace(" ", "");
        return compact.length() < 6;
    }

    /**
     * Compared against the normalized last word, so trailing punctuation has already been removed.
     */
    private boolean isDanglingEndingWord(String word) {
        return switch (word) {
            case "ki", "kuch", "aur", "or", "but", "lekin", "kyunki", "agar", "to", "toh", "so", "then" -> true;
            default -> false;
        };
    }

    /**
     * Keeps the first maxWords words joined by single spaces; sanitize has already collapsed
     * whitespace, so no spacing is lost.
     */
    private String trimWords(String text, int maxWords) {
        if (text.isBlank()) return text;
        String[] parts = text.split("\\s+");
        if (parts.length <= maxWords) return text;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxWords; i++) {
            if (i > 0) sb.append(' ');
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Cuts at maxLength and backs up to the last space only if that space lies in the second half
     * of the cut; otherwise it keeps the hard cut. Example: with maxLength 20 and the last space
     * at index 14, 14 characters remain; with it at index 5 (below 10), all 20 are kept, splitting
     * a word.
     */
    private String trimLengthWithoutBreakingWord(String text, int maxLength) {
        if (text.length() <= maxLength) return text;

        int limit = Math.max(1, maxLength);
        String cut = text.substring(0, limit);
        int lastSpace = cut.lastIndexOf(' ');
        if (lastSpace >= Math.max(1, limit / 2)) {
            return cut.substring(0, lastSpace).trim();
        }
        return cut.trim();
    }

    /**
     * The result can reach maxLen plus 3 characters because of the appended ellipsis.
     */
    private String shorten(String text, int maxLen) {
        if (text == null) return "";
        String cleaned = text.replace('\n', ' ').replace('\r', ' ').trim();
        if (cleaned.length() <= maxLen) return cleaned;
        return cleaned.substring(0, maxLen) + "...";
    }

    /**
     * configName is both the name matched in config lists and the prefix of key IDs.
     */
    private enum Provider {
        GOOGLE("google"), OPENROUTER("openrouter"), GROQ("groq"), DEEPSEEK("deepseek");

        private final String configName;

        Provider(String configName) {
            this.configName = configName;
        }

        /**
         * Matches names case-insensitively after trimming; null, blank or unknown names give null,
         * which callers skip.
         */
        private static Provider from(String raw) {
            if (raw == null || raw.isBlank()) return null;
            for (Provider provider : values()) {
                if (provider.configName.equalsIgnoreCase(raw.trim())) {
                    return provider;
                }
            }
            return null;
        }
    }

    private enum RequestTier {
        HIGH, MEDIUM, LOW
    }

    private enum AttemptStatus {
        SUCCESS, RATE_LIMITED, FAILED
    }

    /**
     * Pairs a status with text; the factory methods set text only for SUCCESS.
     */
    private record AttemptResult(AttemptStatus status, String text) {
        private static AttemptResult success(String text) {
            return new AttemptResult(AttemptStatus.SUCCESS, text);
        }

        private static AttemptResult failed() {
            return new AttemptResult(AttemptStatus.FAILED, null);
        }
    }

    /**
     * Per-provider request settings. endpoint is a template for GOOGLE and a full URL for the
     * others, and buildOverrideModelConfig makes copies that differ only in model.
     */
    private record ProviderConfig(
            Provider provider,
            String endpoint,
            List<String> apiKeys,
            String model,
            boolean requiresApiKey,
            int connectTimeoutMillis,
            int readTimeoutMillis
    ) {
    }
}
