/*
 * Declares the blocks and items of the tiered building system as static DeferredBlock and
 * DeferredItem entries in the Registro registers, so loading this class, which is what a call to
 * registrar causes, queues them all. NIVELES, VIDA and COLOR are parallel arrays indexed by the
 * NIVEL value 0–4 that each piece carries in its block state. Each piece shape is its own block
 * type, and all of them get their sound from sonido. esPieza hands the "is this a piece" question
 * to Piezas.
 */
package com.welvatec.core.construccion;

import com.welvatec.core.economia.Registro;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/** Sistema de construcción por piezas con niveles: paja → madera → piedra → metal → blindado.
 *  Aquí se registran los bloques de pieza, el saco de dormir, el plano y el martillo. */
public final class Construccion {
    /** Niveles: índice = nivel de la pieza. */
    public static final String[] NIVELES = { "Paja", "Madera", "Piedra", "Metal", "Blindado" };
    /**
     * Values by level index, aligned with NIVELES. For example, index 2 (Piedra) gives 6000.
     */
    public static final int[] VIDA = { 60, 2500, 6000, 12000, 24000 };
    /**
     * Packed RGB colors, one per level, with the same indexing as NIVELES.
     */
    static final int[] COLOR = { 0xD9C27A, 0xB07A45, 0xA7A7A7, 0x8FB3C9, 0x6E7F5A };

    /** Un mismo bloque para los 5 niveles; el nivel va en su estado. */
    public static final DeferredBlock<PiezaBloque> PIEZA = Registro.BLOQUES.register("pieza",
            () -> new PiezaBloque(props(MapColor.WOOD)));
    /**
     * Each shape has its own block type, and each one adds the shared NIVEL to its state.
     */
    public static final DeferredBlock<PiezaLosa> LOSA = Registro.BLOQUES.register("pieza_losa",
            () -> new PiezaLosa(props(MapColor.WOOD)));
    /**
     * StairBlock needs a base state, and the oak plank default state is used for it.
     */
    public static final DeferredBlock<PiezaEscalon> ESCALON = Registro.BLOQUES.register("pieza_escalon",
            () -> new PiezaEscalon(Blocks.OAK_PLANKS.defaultBlockState(), props(MapColor.WOOD)));
    /**
     * noOcclusion because panels, floors, doors and windows do not fill the whole block.
     */
    public static final DeferredBlock<PiezaPanel> PANEL = Registro.BLOQUES.register("pieza_panel",
            () -> new PiezaPanel(props(MapColor.WOOD).noOcclusion()));
    public static final DeferredBlock<PiezaPiso> PISO = Registro.BLOQUES.register("pieza_piso",
            () -> new PiezaPiso(props(MapColor.WOOD).noOcclusion()));
    public static final DeferredBlock<PiezaPuerta> PUERTA = Registro.BLOQUES.register("pieza_puerta",
            () -> new PiezaPuerta(props(MapColor.WOOD).noOcclusion()));
    public static final DeferredBlock<PiezaVentana> VENTANA = Registro.BLOQUES.register("pieza_ventana",
            () -> new PiezaVentana(props(MapColor.METAL).noOcclusion()));

    /** Propiedades comunes de las piezas: irrompibles a mano, sin loot, no se empujan y nada aparece encima. */
    private static BlockBehaviour.Properties props(MapColor c) {
        // A hardness of -1 makes the block unbreakable by mining, and the very high explosion
        // resistance keeps it from being blown up. PushReaction.BLOCK stops pistons from moving
        // it.
        return BlockBehaviour.Properties.of()
                .mapColor(c)
                .strength(-1.0F, 3600000.0F)
                .noLootTable()
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((s, l, p, e) -> false);
    }

    /** Saco de dormir: de lana, sin loot, se destruye si lo empujan. */
    public static final DeferredBlock<SacoBloque> SACO = Registro.BLOQUES.register("saco_dormir",
            () -> new SacoBloque(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .strength(0.6F).sound(SoundType.WOOL)
                    .noOcclusion().noLootTable().pushReaction(PushReaction.DESTROY)));
    /**
     * SACO.get() runs inside the supplier, so it only runs when the item is created, after blocks
     * are registered.
     */
    public static final DeferredItem<BlockItem> SACO_ITEM = Registro.ITEMS.register("saco_dormir",
            () -> new BlockItem(SACO.get(), new Item.Properties().stacksTo(4)));

    /**
     * One plan per stack.
     */
    public static final DeferredItem<PlanoItem> PLANO = Registro.ITEMS.register("plano",
            () -> new PlanoItem(new Item.Properties().stacksTo(1)));
    /** Martillo de obra: mejora, repara y demuele piezas (ver {@link Obra}). */
    public static final DeferredItem<MartilloItem> MARTILLO = Registro.ITEMS.register("martillo",
            () -> new MartilloItem(new Item.Properties().stacksTo(1)));

    private Construccion() {}

    /** Vacío: cargar la clase basta para registrar los bloques e ítems de arriba. */
    public static void registrar(IEventBus modBus) {}

    /** Sonido por nivel de la pieza. */
    public static SoundType sonido(int nivel) {
        // Any value outside 0–3, including negative ones, falls through to the netherite sound.
        return switch (nivel) {
            case 0 -> SoundType.SCAFFOLDING;
            case 1 -> SoundType.WOOD;
            case 2 -> SoundType.STONE;
            case 3 -> SoundType.METAL;
            default -> SoundType.NETHERITE_BLOCK;
        };
    }

    /**
     * Accepts any piece block type, whatever its level.
     */
    public static boolean esPieza(BlockState s) {
        return Piezas.esDePieza(s.getBlock());
    }
}
