package com.fendetra.remotedesktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonCodecTest {
    @Test
    void roundTripKeepsTextNumbersBooleansAndNull() {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("name", "Quote \" slash \\ line\nend\ttab \u0001 ü");
        body.put("count", 42);
        body.put("enabled", Boolean.TRUE);
        body.put("password", null);
        String json = JsonCodec.toJson(body);
        assertTrue(json.contains("\\\"") && json.contains("\\n") && json.contains("\\u0001"), json);

        Map<String, String> parsed = JsonCodec.parse(json);
        assertEquals(body.get("name"), parsed.get("name"));
        assertEquals("42", parsed.get("count"));
        assertEquals("true", parsed.get("enabled"));
        assertTrue(parsed.containsKey("password"));
        assertNull(parsed.get("password"));
        assertEquals("A/é", JsonCodec.parse("{ \"v\" : \"A\\/\\u00e9\" }").get("v"));
    }

    @Test
    void emptyBodyGivesEmptyMapAndMalformedBodyIsRefused() {
        assertTrue(JsonCodec.parse("").isEmpty());
        assertTrue(JsonCodec.parse(null).isEmpty());
        assertTrue(JsonCodec.parse("{}").isEmpty());
        for (String bad : new String[]{"<html>Bad gateway</html>", "{\"a\":1", "{\"a\" 1}", "{\"a\":\"open}", "{\"a\":yes}", "{\"a\":1} x"}) {
            assertThrows(IllegalArgumentException.class, () -> JsonCodec.parse(bad), bad);
        }
    }
}
