/*
 * Checks the lenient JSON field readers and the required-field check against one fixed object.
 */
package com.belvevik.game.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MessageUtilsTest {
    /**
     * Holds one field of each kind: a number, a numeric string, another string, a JSON null and an
     * object.
     */
    private final JsonObject data = JsonParser.parseString(
            "{\"num\":2.5,\"text\":\"1.5\",\"word\":\"abc\",\"none\":null,\"obj\":{}}").getAsJsonObject();

    @Test
    void absentNullAndWrongTypeFieldsGiveTheDefault() {
        assertEquals(2.5f, MessageUtils.getFloat(data, "num", 0));
        // A numeric string is parsed as well.
        assertEquals(1.5f, MessageUtils.getFloat(data, "text", 0));
        // Absent, null, non-numeric and object fields all give the default.
        for (String key : new String[]{"missing", "none", "word", "obj"}) {
            assertEquals(7f, MessageUtils.getFloat(data, key, 7), key);
        }
        assertEquals(3, MessageUtils.getInt(data, "word", 3));
        assertEquals(3, MessageUtils.getInt(data, "obj", 3));
        // A null object also gives the default.
        assertEquals(3, MessageUtils.getInt(null, "num", 3));
        assertEquals("abc", MessageUtils.getString(data, "word"));
        assertNull(MessageUtils.getString(data, "none"));
        assertEquals("d", MessageUtils.getString(data, "obj", "d"));
    }

    @Test
    void requiredFieldsMustBePresentAndNotNull() {
        assertTrue(MessageUtils.hasRequired(data, "num", "word"));
        // A key that is present but set to JSON null counts as missing.
        assertFalse(MessageUtils.hasRequired(data, "num", "none"));
        assertFalse(MessageUtils.hasRequired(data, "missing"));
        assertFalse(MessageUtils.hasRequired(null, "num"));
    }
}
