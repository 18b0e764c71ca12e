/*
 * Strips player colour codes from chat and passes each cleaned message, with the sender's name, to
 * the fake chat service. onPlayerChat handles Bukkit's AsyncPlayerChatEvent.
 * registerPaperAsyncChatBridge additionally registers a reflective executor for Paper's
 * AsyncChatEvent when that class exists. The executor flattens the Adventure component to plain
 * text, writes cleaned text back as a new component, and forwards it. Both paths call
 * onRealPlayerChat, so a message that raises both events is reported once per event.
 */
package com.fenvonix.faketabbot.listener;

import com.fenvonix.faketabbot.service.FakeChatService;
import com.fenvonix.faketabbot.util.TextColorUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public class PlayerChatListener implements Listener {
    private final FakeChatService fakeChatService;

    public PlayerChatListener(FakeChatService fakeChatService) {
        this.fakeChatService = fakeChatService;
    }

    /**
     * No ignoreCancelled is set, so cancelled chat is still cleaned and forwarded; blank messages
     * are forwarded too, unlike on the Paper path.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        String cleaned = TextColorUtil.stripPlayerColorCodes(event.getMessage());
        if (!cleaned.equals(event.getMessage())) {
            event.setMessage(cleaned);
        }
        fakeChatService.onRealPlayerChat(event.getPlayer().getName(), cleaned);
    }

    /**
     * Everything is reached by reflection, so this class loads and works on servers without the
     * Paper API, where the lookup simply fails.
     */
    public void registerPaperAsyncChatBridge(Plugin plugin) {
        try {
            Class<? extends Event> asyncChatEventClass = (Class<? extends Event>) Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            Method getPlayer = asyncChatEventClass.getMethod("getPlayer");
            Method messageMethod = asyncChatEventClass.getMethod("message");

            EventExecutor executor = (ignored, event) -> {
                // Guards the executor against any event that is not an AsyncChatEvent instance.
                if (!asyncChatEventClass.isInstance(event)) {
                    return;
                }
                try {
                    Object playerRaw = getPlayer.invoke(event);
                    if (!(playerRaw instanceof Player player)) {
                        return;
                    }
                    Object messageRaw = messageMethod.invoke(event);
                    String plainMessage = toPlainText(messageRaw);
                    String cleaned = TextColorUtil.stripPlayerColorCodes(plainMessage);
                    if (!cleaned.equals(plainMessage)) {
                        setPaperMessageText(asyncChatEventClass, event, cleaned);
                    }
                    if (!cleaned.isBlank()) {
                        plugin.getLogger().info("[Debug] Captured Paper AsyncChatEvent from " + player.getName() + ": " + cleaned);
                        fakeChatService.onRealPlayerChat(player.getName(), cleaned);
                    }
                } catch (Exception ex) {
                    // Logged at FINE, so a failed message is normally dropped without any visible
                    // log line.
                    plugin.getLogger().log(Level.FINE, "Failed to process AsyncChatEvent payload.", ex);
                }
            };

            plugin.getServer().getPluginManager().registerEvent(
                    asyncChatEventClass,
                    this,
                    EventPriority.HIGHEST,
                    executor,
                    plugin,
                    false
            );
            plugin.getLogger().info("Registered AsyncChatEvent bridge for fake chat replies.");
        } catch (ClassNotFoundException ignored) {
            // Non-Paper server.
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to register AsyncChatEvent bridge.", ex);
        }
    }

    /**
     * Returns a trimmed String as is. A non-Component object falls back to toString, and a
     * Component is flattened with the Adventure plain-text serializer. Any reflection failure also
     * falls back to toString.
     */
    private String toPlainText(Object messageRaw) {
        if (messageRaw == null) {
            return "";
        }
        if (messageRaw instanceof String raw) {
            return raw.trim();
        }

        try {
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            if (!componentClass.isInstance(messageRaw)) {
                return messageRaw.toString().trim();
            }
            Class<?> serializerClass = Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
            Object serializer = serializerClass.getMethod("plainText").invoke(null);
            Object serialized = serializerClass.getMethod("serialize", componentClass).invoke(serializer, messageRaw);
            return serialized == null ? "" : serialized.toString().trim();
        } catch (Exception ex) {
            return messageRaw.toString().trim();
        }
    }

    /**
     * The replacement is a plain text component, so any styling on the original message is lost.
     */
    private void setPaperMessageText(Class<? extends Event> asyncChatEventClass, Event event, String cleanedMessage) {
        try {
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            Object newComponent = componentClass.getMethod("text", String.class).invoke(null, cleanedMessage);
            Method setter = asyncChatEventClass.getMethod("message", componentClass);
            setter.invoke(event, newComponent);
        } catch (Exception ignored) {
            // Keep the original message if it cannot be replaced.
        }
    }
}
