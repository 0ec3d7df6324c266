/*
 * Names analytics event categories; toString returns the label, which logEvent sends as the event
 * category.
 */
package com.pritador.twentyfortyeight.analytics;

public enum Category {
    GENERAL("General"),
    PLAY_GAMES("Play Games"),
    SOCIAL("Social"),
    FEEDBACK("Feedback"),
    ERRORS("Errors");

    private final String label;

    private Category(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
