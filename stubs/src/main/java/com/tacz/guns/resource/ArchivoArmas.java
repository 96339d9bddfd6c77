// Stand-in for TACZ's gun packs: the guns a pack would declare, read from tacz_guns.json in the game folder, and with
// them TACZ's gun and ammo items (a gun or ammo stack names its gun or ammo id in its custom data).
package com.tacz.guns.resource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.loading.FMLPaths;

public final class ArchivoArmas {
    private ArchivoArmas() {}

    /**
     * Reads the game folder's tacz_guns.json when there is one:
     * {"tacz:ak47": {"type": "rifle", "ammo": "tacz:762x39", "ammo_amount": 30, "bolt": "closed_bolt",
     * "fire_modes": ["semi", "auto"]}, ...}.
     */
    public static void cargar() {
        Path archivo = FMLPaths.GAMEDIR.get().resolve("tacz_guns.json");
        if (!Files.exists(archivo)) return;
        try {
            for (Map.Entry<String, JsonElement> en : JsonParser.parseString(Files.readString(archivo)).getAsJsonObject().entrySet()) {
                JsonObject g = en.getValue().getAsJsonObject();
                List<FireMode> modos = new ArrayList<>();
                for (JsonElement m : g.getAsJsonArray("fire_modes")) modos.add(FireMode.valueOf(m.getAsString().toUpperCase(Locale.ROOT)));
                TimelessAPI.GUNS.put(ResourceLocation.parse(en.getKey()), new CommonGunIndex(g.get("type").getAsString(),
                        new GunData(ResourceLocation.parse(g.get("ammo").getAsString()), g.get("ammo_amount").getAsInt(),
                                Bolt.valueOf(g.get("bolt").getAsString().toUpperCase(Locale.ROOT)), modos)));
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("no se pudo leer " + archivo, e);
        }
        BuiltInRegistries.ITEM.register(ResourceLocation.parse("tacz:modern_kinetic_gun"), new Arma());
        BuiltInRegistries.ITEM.register(ResourceLocation.parse("tacz:ammo"), new Municion());
    }

    private static CompoundTag datos(ItemStack st) {
        CustomData d = st.get(DataComponents.CUSTOM_DATA);
        return d == null ? new CompoundTag() : d.copyTag();
    }

    /** TACZ's gun item: GunId and GunCurrentAmmoCount in its custom data. */
    static final class Arma extends Item implements IGun {
        Arma() { super(new Item.Properties().stacksTo(1)); }

        @Override public ResourceLocation getGunId(ItemStack gun) { return ResourceLocation.tryParse(datos(gun).getString("GunId")); }

        @Override public int getCurrentAmmoCount(ItemStack gun) { return datos(gun).getInt("GunCurrentAmmoCount"); }

        @Override public void setCurrentAmmoCount(ItemStack gun, int count) {
            CompoundTag t = datos(gun);
            t.putInt("GunCurrentAmmoCount", count);
            CustomData.set(DataComponents.CUSTOM_DATA, gun, t);
        }
    }

    /** TACZ's ammo item: AmmoId in its custom data; it fits the guns whose index names that ammo. */
    static final class Municion extends Item implements IAmmo {
        Municion() { super(new Item.Properties()); }

        @Override public ResourceLocation getAmmoId(ItemStack ammo) { return ResourceLocation.tryParse(datos(ammo).getString("AmmoId")); }

        @Override public boolean isAmmoOfGun(ItemStack gun, ItemStack ammo) {
            IGun g = IGun.getIGunOrNull(gun);
            return g != null && TimelessAPI.getCommonGunIndex(g.getGunId(gun))
                    .map(i -> i.getGunData().getAmmoId().equals(getAmmoId(ammo))).orElse(false);
        }
    }
}
