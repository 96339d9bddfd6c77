/*
 * Registers the mod's melee weapons in the clubzcore item registry and keeps each deferred handle
 * in an ordered map by id. The static block runs when the class loads and queues one supplier per
 * weapon through espada, hacha or reg, with props supplying the shared single-stack epic
 * properties. No item is built at that point: the suppliers only run after registrar has attached
 * ITEMS to the mod event bus, which must happen before item registration fires.
 */
package com.welvatec.core.armas;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Armas melé ÉPICAS del mod, sobre tiers vanilla. */
public final class Armas {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("clubzcore");
    /**
     * Insertion-ordered, so iterating it follows the declaration order in the static block; keys
     * are the same registry paths passed to reg.
     */
    public static final Map<String, DeferredItem<? extends Item>> TODAS = new LinkedHashMap<>();

    //          id                 tier            daño  vel   fuego
    static {
        // ── Hierro ──
        espada("machete",               Tiers.IRON,         3, -2.2f, false);
        espada("cuchillo_purga",        Tiers.IRON,         2, -1.8f, false);
        // ── Diamante ──
        espada("machete_exterminador",  Tiers.DIAMOND,      3, -2.2f, false);
        espada("aguijon_reina",         Tiers.DIAMOND,      4, -2.0f, false);
        hacha("rompehordas",            Tiers.DIAMOND,      5.0f, -3.0f, false);
        // ── Netherite (resistentes al fuego) ──
        espada("katana",                Tiers.NETHERITE,    3, -2.0f, true);
        espada("hoja_cazador",          Tiers.NETHERITE,    3, -2.2f, true);
        espada("cuchilla_carnicero",    Tiers.NETHERITE,    4, -2.4f, true);
        hacha("rompecraneos",           Tiers.NETHERITE,    5.0f, -3.0f, true);
        hacha("garrote_coloso",         Tiers.NETHERITE,    6.0f, -3.2f, true);
        // Built without props: it takes the vanilla mace tool and attribute components, gets 800
        // durability and is not fire resistant.
        reg("martillo_titan", () -> new MaceItem(new Item.Properties()
                .rarity(Rarity.EPIC).durability(800)
                .component(DataComponents.TOOL,
                        MaceItem.createToolProperties())
                .attributes(MaceItem.createAttributes())));
        // ── Azada ──
        reg("guadana_segador", () -> new HoeItem(Tiers.NETHERITE,
                props(true).attributes(DiggerItem.createAttributes(
                        Tiers.NETHERITE, 5.0f, -2.6f))));
    }

    private static void espada(String id, Tier t, int dano, float vel, boolean fuego) {
        // Speed is an offset from the player's base attack speed of 4.0, so -2.2 gives 1.8 swings
        // per second; dano is added on top of the tier's own damage bonus.
        reg(id, () -> new SwordItem(t, props(fuego).attributes(SwordItem.createAttributes(t, dano, vel))));
    }

    private static void hacha(String id, Tier t, float dano, float vel, boolean fuego) {
        reg(id, () -> new AxeItem(t, props(fuego).attributes(DiggerItem.createAttributes(t, dano, vel))));
    }

    private static Item.Properties props(boolean fuego) {
        Item.Properties p = new Item.Properties().stacksTo(1).rarity(Rarity.EPIC);
        // fireResistant keeps the netherite-tier weapons from burning when dropped in fire or
        // lava.
        return fuego ? p.fireResistant() : p;
    }

    private static void reg(String id, Supplier<? extends Item> s) {
        TODAS.put(id, ITEMS.register(id, s));
    }

    public static void registrar(IEventBus bus) {
        ITEMS.register(bus);
    }

    private Armas() {}
}
