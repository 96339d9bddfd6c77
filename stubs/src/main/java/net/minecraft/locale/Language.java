// Stand-in for the game's Language: the English lines (the game's for /msg, the mods'), and styled text turned into a drawable character sequence.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.google.gson.JsonParser;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static final Language INSTANCE = new Language();
    /** The English lines: the game's own for the keys the stand-in's commands send (the private lines of /msg),
     *  then each mod's. */
    private final Map<String, String> lineas = new ConcurrentHashMap<>(Map.of(
            "commands.message.display.incoming", "%s whispers to you: %s",
            "commands.message.display.outgoing", "You whisper to %s: %s"));

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The loader reads each mod's assets/<modid>/lang/en_us.json, as the game loads the mods' language files. */
    public void cargar(String modId) {
        try (InputStream in = Language.class.getResourceAsStream("/assets/" + modId + "/lang/en_us.json")) {
            if (in == null) return;
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(e -> lineas.put(e.getKey(), e.getValue().getAsString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean has(String key) {
        return lineas.containsKey(key);
    }

    public String getOrDefault(String key) {
        return lineas.getOrDefault(key, key);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> partes = new ArrayList<>();
        text.visit((style, s) -> {
            partes.add(FormattedCharSequence.forward(s, style));
            return Optional.empty();
        }, Style.EMPTY);
        return sink -> {
            for (FormattedCharSequence p : partes) {
                if (!p.accept(sink)) return false;
            }
            return true;
        };
    }
}
