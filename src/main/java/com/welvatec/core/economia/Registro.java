/*
 * Sets up the mod's deferred registers for items, blocks, the creative tab and data components
 * under the "clubzcore" namespace, and fills them in a static initializer. registrar must be
 * called with the mod event bus, or none of these entries are registered. One bill item is made
 * for each value in VALORES, and valor turns any stack into its money value, which Economia's cash
 * helpers use. Other classes read the public holders with get() only after registration. The
 * creative tab lists these entries together with items from other modules.
 */
package com.welvatec.core.economia;

import com.welvatec.core.base.Base;
import com.welvatec.core.campamento.Campamento;
import com.welvatec.core.clanes.Bandera;
import com.welvatec.core.construccion.Construccion;
import com.welvatec.core.extras.Documentos;
import com.welvatec.core.extras.Salud;
import com.welvatec.core.vida.Bebidas;
import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registro de ítems, bloques, componentes y la pestaña creativa del mod.
 * El dinero son BILLETES (ítems) y billeteras que guardan un monto.
 */
public final class Registro {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("clubzcore");
    public static final DeferredRegister.Blocks BLOQUES = DeferredRegister.createBlocks("clubzcore");
    public static final DeferredRegister<CreativeModeTab> PESTANAS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "clubzcore");
    public static final DeferredRegister.DataComponents COMPONENTES =
            DeferredRegister.createDataComponents("clubzcore");

    /** Componente de datos con un valor monetario. */
    public static final Supplier<DataComponentType<Long>> DINERO = COMPONENTES.registerComponentType(
            "dinero", b -> b.persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));

    /**
     * Denomination to bill holder, in VALORES order; darEfectivo looks bills up here by value.
     */
    public static final Map<Integer, DeferredItem<Billete>> BILLETES = new LinkedHashMap<>();
    /**
     * Must stay in descending order and end with 1: darEfectivo's greedy split depends on both.
     * Each value becomes an item named "billete_" followed by the value.
     */
    public static final int[] VALORES = {100, 50, 20, 10, 5, 1};

    /**
     * Assigned in the static block below, where each final field must be set exactly once.
     */
    public static final DeferredBlock<Cajero> CAJERO;
    public static final DeferredItem<BlockItem> CAJERO_ITEM;

    /**
     * Registered as plain items with no behaviour of their own here.
     */
    public static final DeferredItem<Item> ASISTENTE;
    // Las expresiones del asistente.
    public static final DeferredItem<Item> ASISTENTE_FELIZ;
    public static final DeferredItem<Item> ASISTENTE_ALERTA;
    public static final DeferredItem<Item> ASISTENTE_PARPADEO;
    // Los disfraces del asistente.
    public static final List<DeferredItem<Item>> ASISTENTE_DISFRACES;
    public static final DeferredItem<Item> ASISTENTE_CORONA;
    public static final DeferredItem<Ficha> FICHA;
    public static final DeferredItem<Billetera> BILLETERA;

    // La bandera de clan.
    public static final DeferredBlock<Bandera> BANDERA;
    public static final DeferredItem<BlockItem> BANDERA_ITEM;

    public static final DeferredItem<Item> LICENCIA_ARMAS;
    public static final DeferredItem<Item> LICENCIA_VEHICULOS;
    public static final DeferredItem<Item> TARJETA_ID;
    public static final DeferredItem<Item> NUCLEO_MOTOR;
    public static final DeferredItem<Item> PLANO_CAMPO;
    public static final DeferredItem<Item> JABON;
    public static final DeferredItem<Item> INSULINA;
    public static final DeferredItem<Item> FILTRO_LAB;

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> PESTANA;

    static {
        // The enhanced-for variable is effectively final, so each lambda captures its own value:
        // 20 becomes "billete_20", stacking to 64.
        for (int v : VALORES) {
            BILLETES.put(v, ITEMS.register("billete_" + v,
                    () -> new Billete(v, new Item.Properties().stacksTo(64))));
        }

        // Cajero irrompible.
        CAJERO = BLOQUES.register("cajero", () -> new Cajero(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL).strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.METAL).noOcclusion()));
        // The block item shares the block's id "cajero".
        CAJERO_ITEM = ITEMS.registerSimpleBlockItem("cajero", CAJERO);

        ASISTENTE = ITEMS.registerSimpleItem("asistente");
        ASISTENTE_FELIZ = ITEMS.registerSimpleItem("asistente_feliz");
        ASISTENTE_ALERTA = ITEMS.registerSimpleItem("asistente_alerta");
        ASISTENTE_PARPADEO = ITEMS.registerSimpleItem("asistente_parpadeo");
        // List.of gives a fixed, unmodifiable order.
        ASISTENTE_DISFRACES = List.of(
                ITEMS.registerSimpleItem("asistente_d_zombi"),
                ITEMS.registerSimpleItem("asistente_d_gato"),
                ITEMS.registerSimpleItem("asistente_d_pirata"),
                ITEMS.registerSimpleItem("asistente_d_demonio"));
        ASISTENTE_CORONA = ITEMS.registerSimpleItem("asistente_corona");

        FICHA = ITEMS.register("ficha", () -> new Ficha(
                new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON)));
        // Wallets never stack, so each stack holds exactly one wallet's amount.
        BILLETERA = ITEMS.register("billetera", () -> new Billetera(
                new Item.Properties().stacksTo(1)));

        BANDERA = BLOQUES.register("bandera_clan", () -> new Bandera(
                BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                        .strength(25.0F, 1200.0F).sound(SoundType.LANTERN).noOcclusion()));
        // Registered with a supplier instead of registerSimpleBlockItem so it can set a stack size
        // of 4 and rare rarity; BANDERA.get() runs only when items register, after blocks.
        BANDERA_ITEM = ITEMS.register("bandera_clan", () -> new BlockItem(BANDERA.get(),
                new Item.Properties().stacksTo(4).rarity(Rarity.RARE)));

        LICENCIA_ARMAS = ITEMS.register("licencia_armas", () -> new Documentos.Documento(
                new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
        LICENCIA_VEHICULOS = ITEMS.register("licencia_vehiculos", () -> new Documentos.Documento(
                new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
        TARJETA_ID = ITEMS.register("tarjeta_id", () -> new Documentos.Documento(
                new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
        NUCLEO_MOTOR = ITEMS.register("nucleo_motor", () -> new Item(
                new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
        PLANO_CAMPO = ITEMS.register("plano_campo", () -> new Documentos.Documento(
                new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
        JABON = ITEMS.register("jabon", () -> new Salud.Jabon(
                new Item.Properties().stacksTo(16)));
        INSULINA = ITEMS.register("insulina", () -> new Salud.Insulina(
                new Item.Properties().stacksTo(16)));
        FILTRO_LAB = ITEMS.register("filtro_laboratorio", () -> new Item(
                new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));

        // The tab's icon is the 100 bill.
        PESTANA = PESTANAS.register("welvatec", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.clubzcore"))
                .icon(() -> new ItemStack(BILLETES.get(100).get()))
                .displayItems((params, out) -> {
                    // These get() calls, including those on other modules' holders, run only when
                    // the tab contents are built, after all registration.
                    for (int v : VALORES) out.accept(BILLETES.get(v).get());
                    out.accept(BILLETERA.get());
                    out.accept(FICHA.get());
                    out.accept(FILTRO_LAB.get());
            out.accept(TARJETA_ID.get());
            out.accept(JABON.get());
            out.accept(INSULINA.get());
            // Adds every drink from Bebidas in that map's iteration order.
            for (var b : Bebidas.ITEMS.values()) out.accept(b.get());
                    out.accept(BANDERA_ITEM.get());
                    out.accept(LICENCIA_ARMAS.get());
                    out.accept(LICENCIA_VEHICULOS.get());
                    out.accept(NUCLEO_MOTOR.get());
                    out.accept(Construccion.PLANO.get());
                    out.accept(Construccion.MARTILLO.get());
                    out.accept(PLANO_CAMPO.get());
                    out.accept(CAJERO_ITEM.get());
                    out.accept(Base.MOTOR_ITEM.get());
                    out.accept(Campamento.PUESTO_ITEM.get());
                    out.accept(Base.CAMPO_ITEM.get());
                })
                .build());
    }

    private Registro() {
    }

    public static void registrar(IEventBus bus) {
        // Each register only takes effect once it is attached to the bus here.
        ITEMS.register(bus);
        BLOQUES.register(bus);
        PESTANAS.register(bus);
        COMPONENTES.register(bus);
    }

    /** Valor lógico de una pila: billetera → su dinero, billete → valor×cantidad. */
    public static long valor(ItemStack s) {
        // A wallet counts as its stored amount whatever the stack count; bills count as value ×
        // count, computed as long (64 × 100 = 6400); anything else is 0, which sacarEfectivo uses
        // to skip the slot.
        if (s.getItem() instanceof Billetera) return Billetera.dinero(s);
        return s.getItem() instanceof Billete b ? (long) b.valor * s.getCount() : 0;
    }
}
