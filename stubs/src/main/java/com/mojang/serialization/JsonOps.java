// Stand-in for DataFixerUpper's JsonOps: codecs write to and read from gson trees (used to save attachments).
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override public JsonElement fromJava(Object plain) {
        if (plain == null) return JsonNull.INSTANCE;
        if (plain instanceof String s) return new JsonPrimitive(s);
        if (plain instanceof Number n) return new JsonPrimitive(n);
        if (plain instanceof Boolean b) return new JsonPrimitive(b);
        if (plain instanceof List<?> l) {
            JsonArray a = new JsonArray();
            for (Object o : l) a.add(fromJava(o));
            return a;
        }
        if (plain instanceof Map<?, ?> m) {
            JsonObject o = new JsonObject();
            for (Map.Entry<?, ?> e : m.entrySet()) o.add(String.valueOf(e.getKey()), fromJava(e.getValue()));
            return o;
        }
        throw new IllegalArgumentException("not a plain value: " + plain);
    }

    @Override public Object toJava(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        if (value.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement e : value.getAsJsonArray()) l.add(toJava(e));
            return l;
        }
        if (value.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) m.put(e.getKey(), toJava(e.getValue()));
            return m;
        }
        JsonPrimitive p = value.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsNumber();
        return p.getAsString();
    }

    @Override public String toString() { return "JSON"; }
}
