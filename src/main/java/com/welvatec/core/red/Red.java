/*
 * Declares the custom network payloads exchanged between client and server and registers a handler
 * for each one under protocol version "1". Each payload is a record that carries a JSON string or
 * a few fields, with a StreamCodec that caps string length. Every handler defers its work to the
 * main thread with enqueueWork. Packets sent to the client are passed to public static Consumer
 * hooks, which do nothing until client code replaces them. Packets sent to the server are acted on
 * only when the sender is a ServerPlayer, and terminal actions are also blocked while access is
 * pending.
 */
package com.welvatec.core.red;

import com.welvatec.core.construccion.Piezas;
import com.welvatec.core.construccion.PlanoItem;
import com.welvatec.core.terminal.TerminalServidor;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registro de payloads (protocolo de red) de WelvatecCore. Aqui se declaran
 * los "sobres" que viajan entre servidor y cliente, en la version "1".
 */
public final class Red {
    private Red() {}

    public static void registrar(RegisterPayloadHandlersEvent evento) {
        // Every payload below is registered under this version string, so both sides must use the
        // same one for the required payloads.
        PayloadRegistrar registro = evento.registrar("1");

        // Servidor -> cliente: estado de la terminal.
        registro.playToClient(Terminal.TYPE, Terminal.CODEC,
                (paquete, ctx) -> ctx.enqueueWork(() -> alRecibirTerminal.accept(paquete.json())));

// Cliente -> servidor: ejecuta una accion de la terminal.
        registro.playToServer(Accion.TYPE, Accion.CODEC,
                (paquete, ctx) -> ctx.enqueueWork(() -> {
                    Player jugadorActual = ctx.player();
                    // A terminal action is dropped if the sender is not a ServerPlayer or if
                    // Acceso.pendiente reports that the player's access step is still open.
                    if (jugadorActual instanceof ServerPlayer jugador
                            && !com.welvatec.core.acceso.Acceso.pendiente(jugador)) {
                        TerminalServidor.accion(jugador, paquete.accion());
                    }
                }));

        // Opcionales (el otro lado puede no tenerlas registradas).
        registro.optional().playToClient(Aviso.TYPE, Aviso.CODEC,
                (paquete, ctx) -> ctx.enqueueWork(() -> alRecibirAviso.accept(paquete.json())));
        // Registrations made through optional() let a connection proceed even when the other side
        // lacks that payload; packets of that type just cannot be exchanged.
        registro.optional().playToClient(Titulo.TYPE, Titulo.CODEC,
                (paquete, ctx) -> ctx.enqueueWork(() -> alRecibirTitulo.accept(paquete.json())));
        registro.optional().playToClient(TerritoriosPaq.TYPE, TerritoriosPaq.CODEC,
                (paquete, ctx) -> ctx.enqueueWork(() -> alRecibirTerritorios.accept(paquete.json())));
        registro.optional().playToClient(CosPaq.TYPE, CosPaq.CODEC,
                (paquete, ctx) -> ctx.enqueueWork(() -> alRecibirCos.accept(paquete.json())));
        registro.optional().playToClient(VidaPaq.TYPE, VidaPaq.CODEC,
                (paquete, ctx) -> ctx.enqueueWork(() -> alRecibirVida.accept(paquete.json())));
        registro.optional().playToServer(PlanoSel.TYPE, PlanoSel.CODEC,
                (paquete, ctx) -> ctx.enqueueWork(() -> {
                    Player jugadorActual = ctx.player();
                    // The selection is ignored unless the sender is a ServerPlayer holding a
                    // PlanoItem in the main hand; the off hand is never checked.
                    if (!(jugadorActual instanceof ServerPlayer jugador)) return;
                    ItemStack stack = jugador.getMainHandItem();
                    if (!(stack.getItem() instanceof PlanoItem)) return;
                    // The type is stored on the stack first, and the same number is then looked up
                    // in Piezas only to build the confirmation text.
                    PlanoItem.fijarTipo(stack, paquete.tipo());
                    Piezas.Tipo tipoPieza = Piezas.tipo(paquete.tipo());
                    // The true flag shows the text on the action bar instead of in chat. For
                    // example, a type with 12 blocks shows "Plano: name  (12 palos)".
                    jugador.displayClientMessage(Component
                            .literal("Plano: " + tipoPieza.nombre() + "  ("
                                    + tipoPieza.bloques().size() + " palos)")
                            .withStyle(ChatFormatting.GREEN), true);
                }));

// El cliente recibe el estado para pintar la pantalla de acceso.
        registro.playToClient(Acceso.TYPE, Acceso.CODEC,
                (paquete, ctx) -> ctx.enqueueWork(() -> alRecibirAcceso.accept(paquete.json())));

// El cliente envia la clave y su repeticion.
        registro.playToServer(Clave.TYPE, Clave.CODEC,
                (paquete, ctx) -> ctx.enqueueWork(() -> {
                    Player jugadorActual = ctx.player();
                    if (jugadorActual instanceof ServerPlayer jugador) {
                        // Both strings go straight to Acceso.intentar with no pendiente check,
                        // because this packet is how a pending player completes access.
                        com.welvatec.core.acceso.Acceso.intentar(jugador, paquete.clave(), paquete.repetir());
                    }
                }));}

    /** Estado de la terminal, servidor -> cliente. */
    public record Terminal(String json) implements CustomPacketPayload {
        /**
         * The id clubzcore:terminal is what matches this payload between client and server, so
         * both sides must use the same namespace and path.
         */
        public static final CustomPacketPayload.Type<Terminal> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("clubzcore", "terminal"));
        /**
         * The JSON may be up to 1 << 20 = 1,048,576 characters, the largest limit here, since the
         * whole terminal state travels in one string.
         */
        public static final StreamCodec<ByteBuf, Terminal> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(1 << 20), Terminal::json, Terminal::new);

        /**
         * Returning TYPE is what lets NeoForge route an instance of this record to the handler
         * registered for it. The other records do the same.
         */
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Accion de la terminal, cliente -> servidor. */
    public record Accion(String accion) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Accion> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("clubzcore", "accion"));
        /**
         * The action string is capped at 512 characters, so the server never decodes a larger
         * action text.
         */
        public static final StreamCodec<ByteBuf, Accion> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(512), Accion::accion, Accion::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Aviso, servidor -> cliente. */
    public record Aviso(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Aviso> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("clubzcore", "aviso"));
        /**
         * Notices are capped at 4096 characters, titles at 2048.
         */
        public static final StreamCodec<ByteBuf, Aviso> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(4096), Aviso::json, Aviso::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Titulo, servidor -> cliente. */
    public record Titulo(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Titulo> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("clubzcore", "titulo"));
        public static final StreamCodec<ByteBuf, Titulo> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(2048), Titulo::json, Titulo::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Estado de la pantalla de acceso, servidor -> cliente. */
    public record Acceso(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Acceso> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("clubzcore", "acceso"));
        public static final StreamCodec<ByteBuf, Acceso> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(4096), Acceso::json, Acceso::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Clave y su repeticion, cliente -> servidor. */
    public record Clave(String clave, String repetir) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Clave> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("clubzcore", "clave"));
        /**
         * Two strings, each up to 80 characters, are written and read in this order, clave and
         * then repetir; both must match the order of the constructor arguments.
         */
        public static final StreamCodec<ByteBuf, Clave> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(80), Clave::clave,
                ByteBufCodecs.stringUtf8(80), Clave::repetir, Clave::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Territorios, servidor -> cliente. */
    public record TerritoriosPaq(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TerritoriosPaq> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("clubzcore", "territorios"));
        /**
         * The territory and cosmetics JSON may each be up to 1 << 18 = 262,144 characters.
         */
        public static final StreamCodec<ByteBuf, TerritoriosPaq> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(1 << 18), TerritoriosPaq::json, TerritoriosPaq::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Cosmeticos, servidor -> cliente. */
    public record CosPaq(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CosPaq> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("clubzcore", "cosmeticos"));
        public static final StreamCodec<ByteBuf, CosPaq> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(1 << 18), CosPaq::json, CosPaq::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Vida de la entidad en la mira, servidor -> cliente. */
    public record VidaPaq(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<VidaPaq> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("clubzcore", "vida_mira"));
        /**
         * Capped at 2048 characters, enough for the target's health data.
         */
        public static final StreamCodec<ByteBuf, VidaPaq> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(2048), VidaPaq::json, VidaPaq::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Tipo de pieza elegido para el plano en la mano, cliente -> servidor. */
    public record PlanoSel(int tipo) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PlanoSel> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("clubzcore", "plano_sel"));
        /**
         * The type travels as a VAR_INT, which takes fewer bytes for small numbers. The handler
         * passes it unchanged to PlanoItem.fijarTipo and Piezas.tipo.
         */
        public static final StreamCodec<ByteBuf, PlanoSel> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, PlanoSel::tipo, PlanoSel::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // Ganchos de cliente: por defecto no hacen nada; el lado cliente los
    // reemplaza con su logica.
    public static Consumer<String> alRecibirVida = texto -> {};

    /**
     * Runnable hook that does nothing by default, like the consumers around it.
     */
    public static Runnable abrirMenuPlano = () -> {};

    /**
     * These hooks are public mutable fields read each time a packet is handled, so a replacement
     * takes effect for every packet that arrives after it is set.
     */
    public static Consumer<String> alRecibirCos = texto -> {};
    public static Consumer<String> alRecibirTerritorios = texto -> {};

    public static Consumer<String> alRecibirTitulo = texto -> {};
    public static Consumer<String> alRecibirAviso = texto -> {};
    public static Consumer<String> alRecibirAcceso = texto -> {};

    /**
     * Until the client installs this hook, terminal state packets arrive and are silently dropped.
     */
    public static Consumer<String> alRecibirTerminal = texto -> {};
}
