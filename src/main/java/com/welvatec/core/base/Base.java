/*
 * Declares the motor and force-field blocks, their block items and their block entity types. The
 * blocks and items go into Registro's registers, and the block entity types into TIPOS here. Each
 * block entity type is built from its block's holder, so it applies only to that block. registrar
 * attaches just TIPOS to the mod bus.
 */
package com.welvatec.core.base;

import com.welvatec.core.economia.Registro;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registros de la base: bloques, objetos y block entities del motor y del
 * campo de fuerza.
 */
public final class Base {
    private Base() {}

    public static final DeferredRegister<BlockEntityType<?>> TIPOS =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "clubzcore");

    /**
     * Hardness 6 with blast resistance 3600000, the same as bedrock; the block gives light level 7
     * only while ENCENDIDO is true.
     */
    public static final DeferredBlock<MotorBloque> MOTOR = com.welvatec.core.economia.Registro.BLOQUES.register("motor",
        () -> new MotorBloque(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
            .strength(6.0F, 3600000.0F).sound(SoundType.NETHERITE_BLOCK)
            .requiresCorrectToolForDrops().noOcclusion()
            .lightLevel(e -> e.getValue(MotorBloque.ENCENDIDO) ? 7 : 0)));
    /**
     * The item form stacks only one per slot.
     */
    public static final DeferredItem<BlockItem> MOTOR_ITEM = com.welvatec.core.economia.Registro.ITEMS.register("motor",
        () -> new BlockItem(MOTOR.get(), new Item.Properties().stacksTo(1)));

    /** Campo de fuerza: más luz mientras está activo. */
    public static final DeferredBlock<CampoBloque> CAMPO = com.welvatec.core.economia.Registro.BLOQUES.register("campo_fuerza",
        () -> new CampoBloque(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
            .strength(8.0F, 3600000.0F).sound(SoundType.NETHERITE_BLOCK)
            .requiresCorrectToolForDrops().noOcclusion()
            .lightLevel(e -> e.getValue(CampoBloque.ACTIVO) ? 12 : 2)));
    /**
     * Also one per stack; the force-field block is harder than the motor (8), and gives light 12
     * while ACTIVO and 2 otherwise.
     */
    public static final DeferredItem<BlockItem> CAMPO_ITEM = com.welvatec.core.economia.Registro.ITEMS.register("campo_fuerza",
        () -> new BlockItem(CAMPO.get(), new Item.Properties().stacksTo(1)));

    /**
     * MOTOR.get() runs inside the supplier, when block entity types are registered, so the block
     * holder must be registered by then. build(null) sets no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MotorBE>> MOTOR_BE =
        TIPOS.register("motor", () -> BlockEntityType.Builder.of(MotorBE::new, MOTOR.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CampoBE>> CAMPO_BE =
        TIPOS.register("campo_fuerza", () -> BlockEntityType.Builder.of(CampoBE::new, CAMPO.get()).build(null));

    /**
     * Only TIPOS is attached here; the blocks and items placed in Registro's registers reach the
     * bus through Registro.
     */
    public static void registrar(IEventBus modBus) {
        TIPOS.register(modBus);
    }
}
