/*
 * Keeps a fixed catalogue of collectible cards and lets players collect them. Enemy deaths and the
 * admin command roll a card by weighted rarity, and item() turns that card into a tagged paper
 * stack. Right-clicking the stack records it in the player's progress map through Archivo. Each
 * stuck card is stored under the key "carta:<id>", each rewarded page under "albumpag:<page>" and
 * the full set under "album:completo", so every reward is paid once. revisarPagina runs after
 * every new card to pay page and album rewards, and ver renders the album from the same keys.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.bandidos.Bandido;
import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Álbum de cartas: coleccionables que caen de zombis, bandidos y jefes.
 * Completar una página da recompensa.
 */
public final class Album {
    private Album() {}

    /** Catálogo: id, nombre, rareza (0 común..3 legendaria), página. */
    record Carta(String id, String nombre, int rareza, int pagina) {}

    /**
     * Carta.pagina and the page command argument (minus one) both index this array; ver assumes
     * eight cards per page.
     */
    static final String[] PAGINAS = {"Zombis", "Peligros", "Lugares", "Armas", "Leyendas"};
    static final String[] RAREZA = {"Común", "Rara", "Épica", "Legendaria"};
    static final ChatFormatting[] COLOR = {ChatFormatting.WHITE, ChatFormatting.AQUA,
            ChatFormatting.LIGHT_PURPLE, ChatFormatting.GOLD};
    /**
     * Relative draw weights per rarity, which sum to 100 when all four count; azar only adds up
     * the entries from its minimum rarity upward.
     */
    static final int[] PESO = {60, 28, 10, 2};

    /**
     * Filled once by the static block in declaration order, and that order decides the listing
     * order in ver and the scan order in carta.
     */
    static final java.util.List<Carta> CARTAS = new java.util.ArrayList<>();
    static final java.util.Random AZAR = new java.util.Random();
    static {
        // Página 1 — zombis.
        c("caminante", "Caminante", 0, 0);
        c("corredor", "Corredor nocturno", 0, 0);
        c("ahogado", "Ahogado", 0, 0);
        c("momia", "Momia del desierto", 0, 0);
        c("gordo", "Hinchado", 1, 0);
        c("escupidor", "Escupidor", 1, 0);
        c("brutal", "Bruto mutante", 2, 0);
        c("acechador", "Acechador", 3, 0);
        // Página 2 — peligros.
        c("bandido", "Bandido", 0, 1);
        c("francotirador", "Francotirador", 1, 1);
        c("jefe_banda", "Jefe de banda", 2, 1);
        c("luna_roja", "Luna Roja", 2, 1);
        c("aire_toxico", "Aire tóxico", 1, 1);
        c("horda", "La horda", 0, 1);
        c("radiacion", "Radiación", 1, 1);
        c("furia", "Noche de furia", 3, 1);
        // Página 3 — lugares.
        c("refugio", "El Refugio", 0, 2);
        c("muralla", "La muralla", 0, 2);
        c("ciudad", "Ciudad en ruinas", 0, 2);
        c("laboratorio", "Laboratorio", 1, 2);
        c("disco", "La disco", 1, 2);
        c("bunker", "Búnker", 2, 2);
        c("torre", "Torre de radio", 2, 2);
        c("crater", "El cráter", 3, 2);
        // Página 4 — armas.
        c("pistola", "Pistola gastada", 0, 3);
        c("escopeta", "Escopeta recortada", 0, 3);
        c("subfusil", "Subfusil", 1, 3);
        c("ak", "AK del bandido", 1, 3);
        c("c4", "Carga C4", 2, 3);
        c("mascara", "Máscara de gas", 1, 3);
        c("francotiro", "Rifle de precisión", 2, 3);
        c("dorada", "Deagle dorada", 3, 3);
        // Página 5 — leyendas.
        c("chris", "Chris IA", 3, 4);
        c("vega", "Vega", 1, 4);
        c("elena", "Dra. Elena Ríos", 1, 4);
        c("brasas", "Brasas", 0, 4);
        c("ulises", "Don Ulises", 1, 4);
        c("kira", "Kira", 2, 4);
        c("fundador", "El fundador", 3, 4);
        c("superviviente", "Superviviente", 2, 4);
    }

    static void c(String id, String nombre, int rareza, int pag) {
        CARTAS.add(new Carta(id, nombre, rareza, pag));
    }

    /**
     * Linear search by id. It returns null for an id that is not in the catalogue, and alUsar then
     * cancels the click and records nothing.
     */
    static Carta carta(String id) {
        for (Carta c : CARTAS)
            if (c.id().equals(id)) return c;
        return null;
    }

    /** Papeleta-carta como item. */
    public static ItemStack item(Carta c) {
        // Builds the card as a plain paper stack. Only the "welvatec_carta" custom data holding the
        // id is read back by alUsar; the name, lore and colour are display only. Epic and
        // legendary cards (rarity 2 and 3) also get the enchantment glint.
        ItemStack s = new ItemStack(Items.PAPER);
        s.set(DataComponents.CUSTOM_NAME,
                Component.literal("🃏 " + c.nombre()).withStyle(st ->
                        st.withItalic(false).withColor(COLOR[c.rareza()])));
        s.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("Carta " + RAREZA[c.rareza()] + " · " + PAGINAS[c.pagina()])
                        .withStyle(st -> st.withItalic(false).withColor(COLOR[c.rareza()])),
                Component.literal("Clic derecho: pegarla en tu álbum (/album)")
                        .withStyle(st -> st.withItalic(false).withColor(ChatFormatting.GRAY)))));
        CompoundTag t = new CompoundTag();
        t.putString("welvatec_carta", c.id());
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        if (c.rareza() >= 2) s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }

    /** Carta azar; {@code pagina} -1 = cualquiera. */
    public static Carta azar(int pagina, int minRareza) {
        // Weighted rarity roll over the weights from minRareza up. With minRareza 0, tot is 100: x
        // from 0 to 59 gives common, 60 to 87 rare, 88 to 97 epic, and 98 or 99 legendary. With
        // minRareza 1, tot is 40 and x from 0 to 27 gives rare. Because x is always below tot, the
        // loop breaks before r reaches 4, and Math.min keeps r a valid index regardless.
        int tot = 0;
        for (int r = minRareza; r < 4; r++) tot += PESO[r];
        int x = AZAR.nextInt(tot);
        int r = minRareza;
        for (; r < 4; r++) {
            x -= PESO[r];
            if (x < 0) break;
        }
        r = Math.min(3, r);
        // Picks uniformly among cards of the rolled rarity on the requested page, or on any page
        // when pagina is negative.
        java.util.List<Carta> l = new java.util.ArrayList<>();
        for (Carta c : CARTAS)
            if (c.rareza() == r && (pagina < 0 || c.pagina() == pagina)) l.add(c);
        // If the page has no card of that rarity, it falls back to that rarity across all pages.
        // In the current catalogue every page holds all four rarities, so this only matters if
        // entries change.
        if (l.isEmpty()) for (Carta c : CARTAS) if (c.rareza() == r) l.add(c);
        return l.get(AZAR.nextInt(l.size()));
    }

    /** Da una carta al azar al jugador. */
    public static void darAzar(ServerPlayer p, int minRareza) {
        // Rolls from any page. If the inventory is full, the stack is dropped at the player rather
        // than lost.
        Carta c = azar(-1, minRareza);
        ItemStack s = item(c);
        if (!p.getInventory().add(s) || !s.isEmpty()) p.drop(s, false);
        p.sendSystemMessage(Msg.ok("🃏 Conseguiste la carta ")
                .append(Component.literal(c.nombre()).withStyle(COLOR[c.rareza()]))
                .append(Msg.gris(" (" + RAREZA[c.rareza()] + ").")));
    }

    // --- drops de los mobs ---

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void alSoltar(LivingDropsEvent e) {
        // Only hostile mobs killed by a player, and not tagged "welvatec_arena", can drop cards.
        LivingEntity m = e.getEntity();
        if (!(m instanceof Enemy)) return;
        if (!(e.getSource().getEntity() instanceof Player)) return;
        if (m.getTags().contains("welvatec_arena")) return; // no en arenas
        // A mob with 100 or more max health counts as a boss even if it is also a Bandido, because
        // jefe is checked first. Drop chance is certain for a boss, 4 in 100 for a bandit and 6 in
        // 1000 for any other enemy.
        boolean jefe = m.getMaxHealth() >= 100f;
        boolean bandido = m instanceof Bandido;
        float prob = jefe ? 1f : bandido ? 0.04f : 0.006f;
        if (AZAR.nextFloat() >= prob) return;
        // Bosses roll page 4 (Leyendas) at rare or better, and bandits roll page 1 or 3 with equal
        // odds. Other enemies roll page 2 one time in three and page 0 otherwise.
        Carta c = jefe ? azar(4, 1)
                : bandido ? azar(AZAR.nextBoolean() ? 1 : 3, 0) : azar(AZAR.nextInt(3) == 0 ? 2 : 0, 0);
        // Added to the drops list so the card falls with the mob's loot, half a block above its
        // feet.
        e.getDrops().add(new ItemEntity(m.level(), m.getX(), m.getY() + 0.5, m.getZ(), item(c)));
    }

    // --- pegar cartas ---

    @SubscribeEvent
    public static void alUsar(PlayerInteractEvent.RightClickItem e) {
        // Only server-side players are handled, and only for stacks carrying the "welvatec_carta"
        // tag.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        ItemStack s = e.getItemStack();
        CustomData cd = s.get(DataComponents.CUSTOM_DATA);
        if (cd == null || !cd.contains("welvatec_carta")) return;
        Carta c = carta(cd.copyTag().getString("welvatec_carta"));
        // The click is cancelled as soon as the tag is found, even for an unknown id, so the
        // paper's normal use never runs.
        e.setCanceled(true);
        e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        if (c == null) return;
        // A duplicate is not consumed and stays in hand, so it can be passed to another player.
        if (Archivo.dato(p, "carta:" + c.id()) > 0) {
            p.displayClientMessage(Msg.error("Ya tienes " + c.nombre()
                    + " en el álbum. Tradéala con alguien."), true);
            return;
        }
        // The progress key is written before the stack shrinks, so cuantas in the message below
        // already counts this card.
        Archivo.fijarDato(p, "carta:" + c.id(), 1);
        s.shrink(1);
        p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.2f);
        p.sendSystemMessage(Msg.ok("🃏 Pegaste ")
                .append(Component.literal(c.nombre()).withStyle(COLOR[c.rareza()]))
                .append(Msg.gris(" en tu álbum (" + cuantas(p) + "/" + CARTAS.size() + ").")));
        // Legendary cards also show a screen message and a server-wide announcement with no
        // Discord text.
        if (c.rareza() == 3)
            Cine.pantalla(p, "🃏 CARTA LEGENDARIA", c.nombre(), 0xFFC267, 3500, 0.3f, 0);
        if (c.rareza() == 3) Archivo.anunciar(p.server, Component.literal("🃏 "
                + p.getGameProfile().getName() + " pegó la carta legendaria " + c.nombre() + ".")
                .withStyle(ChatFormatting.GOLD), null);
        // Only the page of the new card is checked, since no other page could have changed.
        revisarPagina(p, c.pagina());
    }

    /**
     * Counts catalogue cards that have a positive progress key; keys for ids not in the catalogue
     * are ignored.
     */
    static int cuantas(ServerPlayer p) {
        int n = 0;
        for (Carta c : CARTAS) if (Archivo.dato(p, "carta:" + c.id()) > 0) n++;
        return n;
    }

    /** Recompensa al completar una página (una sola vez). */
    static void revisarPagina(ServerPlayer p, int pag) {
        // Returns at the first missing card of the page, so the rest only runs once the page is
        // full.
        for (Carta c : CARTAS)
            if (c.pagina() == pag && Archivo.dato(p, "carta:" + c.id()) == 0) return;
        // The "albumpag" flag makes the reward one-time, even though this method runs after every
        // new card.
        if (Archivo.dato(p, "albumpag:" + pag) > 0) return;
        Archivo.fijarDato(p, "albumpag:" + pag, 1);
        // The reward grows with the page index: page 0 pays 2000, and page 4 pays 5 × 2000 =
        // 10000.
        long plata = 2000L * (pag + 1);
        com.welvatec.core.economia.Economia.get().sumar(p.getUUID(), plata);
        com.welvatec.core.secciones.Secciones.darFichas(p, 5);
        Cine.pantalla(p, "📖 PÁGINA COMPLETA", PAGINAS[pag], 0x5CFF8A, 3000, 0f, 0);
        p.sendSystemMessage(Msg.ok("📖 ¡Completaste la página " + PAGINAS[pag] + "! +$"
                + String.format("%,d", plata) + " y 5 fichas."));
        p.playNotifySound(net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
        // The full-album bonus is checked only here. The last card always completes some page, so
        // this is enough to catch it.
        if (cuantas(p) == CARTAS.size() && Archivo.dato(p, "album:completo") == 0) {
            Archivo.fijarDato(p, "album:completo", 1);
            com.welvatec.core.economia.Economia.get().sumar(p.getUUID(), 25000L);
            // Any failure while giving the title is swallowed, so the announcement below still
            // goes out.
            try {
                com.welvatec.core.secciones.Secciones.darTitulo(p, "coleccionista");
            } catch (Throwable ignored) {
            }
            Archivo.anunciar(p.server, Component.literal("📖 " + p.getGameProfile().getName()
                    + " completó el ÁLBUM entero.").withStyle(ChatFormatting.GOLD),
                    "📖 " + p.getGameProfile().getName() + " completó el álbum de cartas entero.");
        }
    }

    // --- comandos ---

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // /album shows the summary, and /album <n> takes pages 1 to 5 and shifts them to the
        // 0-based index ver expects. /album dar needs permission level 2 and gives the caller a
        // random card of any rarity.
        d.register(Commands.literal("album")
                .executes(c -> ver(c.getSource().getPlayerOrException(), -1))
                .then(Commands.argument("pagina", IntegerArgumentType.integer(1, PAGINAS.length))
                        .executes(c -> ver(c.getSource().getPlayerOrException(),
                                IntegerArgumentType.getInteger(c, "pagina") - 1)))
                .then(Commands.literal("dar").requires(s -> s.hasPermission(2))
                        .executes(c -> {
                            darAzar(c.getSource().getPlayerOrException(), 0);
                            return 1;
                        })));
    }

    static int ver(ServerPlayer p, int pag) {
        // A negative page means the summary: the total count, then one clickable line per page
        // with a check mark once its reward has been paid.
        if (pag < 0) {
            p.sendSystemMessage(Msg.resaltado("📖 ÁLBUM · " + cuantas(p) + "/" + CARTAS.size()
                    + " cartas"));
            for (int i = 0; i < PAGINAS.length; i++) {
                int n = 0;
                for (Carta c : CARTAS)
                    if (c.pagina() == i && Archivo.dato(p, "carta:" + c.id()) > 0) n++;
                // The denominator 8 is fixed text, matching the eight cards per page in the
                // catalogue.
                p.sendSystemMessage(Msg.boton((Archivo.dato(p, "albumpag:" + i) > 0 ? "✔ " : "  ")
                        + PAGINAS[i] + " " + n + "/8", 0x5CFF8A, "/album " + (i + 1),
                        "Ver la página"));
            }
            p.sendSystemMessage(Msg.gris("Las cartas caen de zombis, bandidos y jefes, "
                    + "y se ganan en eventos. Clic derecho para pegarlas."));
            return 1;
        }
        p.sendSystemMessage(Msg.resaltado("📖 " + PAGINAS[pag]));
        MutableComponent linea = Component.empty();
        int k = 0;
        // Shows the page's cards two per chat line: owned ones by name in their rarity colour,
        // missing ones as "□ ???". After the first card of a pair a spacer is appended, and after
        // the second the line is sent.
        for (Carta c : CARTAS) {
            if (c.pagina() != pag) continue;
            boolean tiene = Archivo.dato(p, "carta:" + c.id()) > 0;
            linea.append(tiene ? Component.literal("■ " + c.nombre()).withStyle(COLOR[c.rareza()])
                    : Component.literal("□ ???").withStyle(ChatFormatting.DARK_GRAY));
            if (++k % 2 == 0) {
                p.sendSystemMessage(linea);
                linea = Component.empty();
            } else {
                linea.append(Component.literal("   "));
            }
        }
        return 1;
    }

    static ServerLevel nivel(ServerPlayer p) {
        return p.serverLevel();
    }
}
