// Stand-in for the game's ItemParser: reads "namespace:item[component=value,...]" as /give does (custom_data, custom_name and damage are kept, other components are skipped).
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.CustomData;

public class ItemParser {
    /**
     * The registries are ignored and items come from the global registry, while the game's parser
     * looks items up through the given registries.
     */
    public ItemParser(HolderLookup.Provider registries) {
    }

    public ItemResult parse(StringReader r) throws CommandSyntaxException {
        int inicio = r.getCursor();
        while (r.canRead() && esDeId(r.peek())) r.skip();
        String id = r.getString().substring(inicio, r.getCursor());
        ResourceLocation rl = ResourceLocation.tryParse(id);
        Item item = rl == null ? null : BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
        if (item == null) {
            r.setCursor(inicio);
            throw new CommandSyntaxException("Unknown item '" + id + "'");
        }
        // The game's parser rejects a component named twice, and this stub has no such check.
        DataComponentPatch.Builder partes = DataComponentPatch.builder();
        if (r.canRead() && r.peek() == '[') {
            r.skip();
            while (r.canRead() && r.peek() != ']') {
                r.skipWhitespace();
                int n0 = r.getCursor();
                while (r.canRead() && esDeId(r.peek())) r.skip();
                String nombre = r.getString().substring(n0, r.getCursor());
                r.skipWhitespace();
                if (!r.canRead() || r.read() != '=') throw new CommandSyntaxException("Expected '=' after component " + nombre);
                r.skipWhitespace();
                String valor = leerValor(r);
                if (nombre.equals("custom_data") || nombre.equals("minecraft:custom_data")) {
                    partes.set(DataComponents.CUSTOM_DATA, CustomData.of(TagParser.parseTag(valor)));
                } else if (nombre.equals("custom_name") || nombre.equals("minecraft:custom_name")) {
                    // a text component as JSON in an SNBT string: '"Pepe"' or '{"text":"Pepe"}'
                    var json = com.google.gson.JsonParser.parseString(TagParser.parseTag("{n:" + valor + "}").getString("n"));
                    partes.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal(json.isJsonObject()
                            ? json.getAsJsonObject().get("text").getAsString() : json.getAsString()));
                } else if (nombre.equals("damage") || nombre.equals("minecraft:damage")) {
                    partes.set(DataComponents.DAMAGE, Integer.parseInt(valor));
                }
                r.skipWhitespace();
                if (r.canRead() && r.peek() == ',') r.skip();
            }
            if (!r.canRead()) throw new CommandSyntaxException("Expected ']' to close the components");
            r.skip();
        }
        return new ItemResult(Holder.direct(item), partes.build());
    }

    private static boolean esDeId(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    /** One component value in SNBT: up to the ',' or ']' that is outside braces, brackets and quotes. */
    private static String leerValor(StringReader r) {
        int inicio = r.getCursor();
        int hondo = 0;
        char comilla = 0;
        while (r.canRead()) {
            char c = r.peek();
            if (comilla != 0) {
                if (c == '\\') r.skip();
                else if (c == comilla) comilla = 0;
            } else if (c == '"' || c == '\'') {
                comilla = c;
            } else if (c == '{' || c == '[') {
                hondo++;
            } else if (c == '}' || c == ']') {
                if (hondo == 0) break;
                hondo--;
            } else if (c == ',' && hondo == 0) {
                break;
            }
            r.skip();
        }
        return r.getString().substring(inicio, r.getCursor()).trim();
    }

    /** The item and the components given in brackets. */
    public record ItemResult(Holder<Item> item, DataComponentPatch components) {
    }
}
