/*
 * Validates note records and decides whether an activity event may be shown; canonical throws at
 * the first bad field and returns nothing when the note passes.
 */
package com.valbelix.inventoryworkspace;

import java.time.Instant;
import java.util.Arrays;

import org.json.JSONObject;

public final class NotePolicy {
    private NotePolicy() {}

    /**
     * server_time must be a whole JSON number, since doubleValue has to equal longValue and 1.5
     * fails. sequence must be at least 1, so a missing sequence reads as 0 and fails. A bad
     * client_time makes Instant.parse throw.
     */
    public static void canonical(JSONObject note) {
        if (note == null) throw new IllegalArgumentException("Note receipt missing.");
        optionalIdentity(note, "id");
        optionalIdentity(note, "activity_id");
        Rules.text(note.optString("text"), 1000, true);
        Instant.parse(note.optString("client_time"));
        Object time = note.opt("server_time");
        if (!(time instanceof Number) || ((Number) time).doubleValue() != ((Number) time).longValue() || note.optLong("sequence") < 1) {
            throw new IllegalArgumentException("Invalid note time/sequence.");
        }
        Instant.ofEpochSecond(((Number) time).longValue());
        JSONObject actor = note.optJSONObject("actor");
        if (actor == null || actor.optString("id").isEmpty() || actor.optString("name").isEmpty()) {
            throw new IllegalArgumentException("Note actor missing.");
        }
    }

    public static String identity(String value) {
        if (value == null || !value.matches("[A-Za-z0-9:_-]{1,160}")) throw new IllegalArgumentException("Invalid activity identity.");
        return value;
    }

    /**
     * An absent key, JSON null or an empty string gives an empty string. Other strings must be 1
     * to 160 letters, digits, colons, underscores or hyphens, and any non-string value throws.
     */
    public static String optionalIdentity(JSONObject note, String key) {
        Object value = note.opt(key);
        if (value == null || value == JSONObject.NULL) return "";
        if (!(value instanceof String)) throw new IllegalArgumentException("Invalid activity identity type.");
        String text = (String) value;
        return text.isEmpty() ? "" : identity(text);
    }

    /**
     * Nothing is visible without activity scope. Member, workspace and media events depend only on
     * membership, and other events depend on the scope for the event type's section; missing
     * scopes read as none.
     */
    public static boolean visible(JSONObject event, JSONObject scopes, boolean member) {
        if (!Rules.can(scopes.optString("activity", "none"), false)) return false;
        String type = event.optString("entity_type");
        if (Arrays.asList("member", "workspace", "media").contains(type)) return member;
        return Rules.can(scopes.optString(Rules.section(type), "none"), false);
    }
}
