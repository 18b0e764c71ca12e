package com.fenvonix.faketabbot.model;

/**
 * One turn of an AI conversation: a role ("user", "assistant") and its text.
 */
public class ChatMessage {
    private final String role;
    private final String content;

    /**
     * Neither field is checked, so a null role or content is kept as given.
     */
    public ChatMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }

    public String getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }
}
