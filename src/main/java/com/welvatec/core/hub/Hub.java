/*
 * Places and maintains the shelter hub's fixtures: text-display signs and easy_npc characters,
 * each marked with TAG so the commands can find them again. registrar wires the /hub subcommands
 * to three kinds of code: colocar places signs, npc and actualizarNpcs place or replace NPCs, and
 * the nearest-entity helpers handle removing, moving, raising and resizing. npc and actualizarNpcs
 * run the easy_npc preset import command and then tag and turn the result in a scheduled task.
 * Ranking tables are signs with an extra "tabla_<tipo>" tag. actualizar, run by hand or from
 * alTick, rewrites their text from texto, which formats the list that top builds from stat files,
 * live player stats and Economia balances. rankingJson serialises the same lists as a JSON object.
 */
package com.welvatec.core.hub;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.terminal.TerminalServidor;
import com.welvatec.core.util.Chica;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * HUB del refugio: letreros (TextDisplay) y NPCs marcados con la etiqueta TAG.
 *
 *   bienvenida                          cartel de entrada
 *   tabla <tipo>                        una tabla de ranking
 *   texto <frase>                       un letrero cualquiera (& = color, | = salto)
 *   quitar                              lo del hub más cerca (5 bloques)
 *   mover / subir / tamano              ajustar lo del hub más cerca (8 bloques)
 *   actualizar                          las tablas, a mano
 *   /abrirterminal <pestana> [...]      abre la terminal (op)
 *
 * Las tablas se actualizan cada minuto en el tick.
 */
public final class Hub {
	/**
	 * Shared marker on every sign and NPC the hub places. quitar, mover, subir, tamano and
	 * actualizarNpcs only ever act on entities that carry it, so anything placed without it is
	 * left alone.
	 */
	static final String TAG = "welvatec_hub";
	/**
	 * Cap on the rows a ranking shows. texto picks row colours from MEDALLA by row index, which
	 * has five entries, so this value must not exceed that length.
	 */
	private static final int TOP = 5;

	private Hub() {}

	// --- Tablas -------------------------------------------------------------

	private static final String[] MEDALLA = {"#FFC267", "#D6E8DA", "#7F9A87", "#FFFFFF", "#FFFFFF"};

	/**
	 * The title is shown bold in the colour given as a hex string, which texto parses with
	 * TextColor.parseColor. unidad is appended after every value except for "ricos", which is
	 * formatted by Economia instead.
	 */
	private record Tabla(String titulo, String color, String unidad) {}

	/**
	 * The keys are the table types accepted by /hub tabla and the suffix of the "tabla_<tipo>" tag
	 * that actualizar searches for. Insertion order decides the order of suggestions and of the
	 * list in the error message.
	 */
	private static final Map<String, Tabla> TABLAS = new LinkedHashMap<>();
	static {
		TABLAS.put("zombis", new Tabla("" + Chica.de("zombis eliminados") + "", "#7DFF5C", ""));
		TABLAS.put("pvp", new Tabla("" + Chica.de("jugadores eliminados") + "", "#6ED2FF", ""));
		TABLAS.put("ricos", new Tabla("$ " + Chica.de("") + " $", "#FFC267", ""));
		TABLAS.put("horas", new Tabla("" + Chica.de("más horas jugadas") + "", "#D6E8DA", Chica.de("")));
	}

	/** NPCs que se pueden poner: id → descripción. */
	public static final Map<String, String> NPCS = new LinkedHashMap<>();
	static {
		// The keys are the ids accepted by /hub npc, and each is also the name part of the preset
		// file welvatec_<id>.npc.snbt. The values are only echoed back to the player after
		// placing.
		NPCS.put("vega", "Guía del refugio");
		NPCS.put("doctora", "Doctora · salud, radiación y aire tóxico");
		NPCS.put("comerciante", "Comerciante · tienda, mercado y subastas");
		NPCS.put("banquero", "Banquero · banco, cajas y fichas");
		NPCS.put("mecanico", "Mecánico · Create y proveedores");
		NPCS.put("cazadora", "Cazadora · jefes, duelos y parkour");
		NPCS.put("granjera", "Doña Rosa · oficio Granjero (ponla en una granja)");
		NPCS.put("chatarrero", "Chatarrero · oficio Mecánico (ponlo en un desguace)");
		NPCS.put("ingeniera", "Ingeniera · oficio Mecánico (ponla en un taller escondido)");
		NPCS.put("armero", "Armero · oficio Armero y licencias de armas");
		NPCS.put("tuerto", "El Tuerto · bajo mundo (escondido, lejos del refugio)");
		NPCS.put("viuda", "La Viuda · jefa del bajo mundo (muy escondida)");
		NPCS.put("soldado", "Soldado · lleva a la superficie (ponlo en la puerta del laboratorio)");
		NPCS.put("explorador", "Explorador · baja al Refugio (ponlo en la entrada de la superficie)");
		NPCS.put("barman", "Barman · bebidas, cacho, rondas y rumores (en un bar o discoteca)");
		NPCS.put("dj", "DJ · canciones y fiestas (en la cabina de la discoteca)");
	}

	/** Nombre normalizado → id de NPC. */
	private static final Map<String, String> NOMBRES_NPC = new LinkedHashMap<>();
	static {
		// aliases por si el NPC se llama como su oficio
		String[][] t = {
			{"vega", "guia", "vega · sujeto 001"},
			{"doctora", "doctora", "dra. elena rios"},
			{"comerciante", "comerciante", "brasas"},
			{"banquero", "banquero", "don ulises"},
			{"mecanico", "mecanico", "tornillo"},
			{"cazadora", "cazadora", "kira"},
			{"chatarrero", "chatarrero"},
			{"ingeniera", "ingeniera"},
			{"armero", "armero"},
			{"tuerto", "el tuerto"},
			{"viuda", ""},
			{"soldado", "sargento duarte"},
			{"explorador", "cabo reyes"},
			{"granjera", "dona rosa"},
			{"barman", "pancho · barman"},
			{"dj", "dj estatica"}
		};
		// The first cell of each row is the id, and every later cell is a normalised name that
		// maps to it. A name appearing in two rows would keep the last id written.
		for (String[] f : t)
			for (int i = 1; i < f.length; i++) NOMBRES_NPC.put(f[i], f[0]);
	}

	/**
	 * El id del NPC del refugio por su nombre (lo que pusiste al
	 * llamarlo), o null si ese NPC no es nuestro.
	 */
	public static String idNpc(net.minecraft.world.entity.Entity en) {
		// Only entities with a custom name can match, because the lookup key is that name. Unnamed
		// entities and entities from any other mod return null before the registry is consulted.
		if (en == null || en.getCustomName() == null) return null;
		// solo cuentan las entidades del namespace esperado
		var key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(en.getType());
		// The registry key's namespace is the mod id of the entity type, so a vanilla mob renamed
		// to an NPC's name is not taken for one.
		if (!key.getNamespace().equals("easy_npc")) return null;

		// se busca por el nombre normalizado
		return NOMBRES_NPC.get(plano(en.getCustomName().getString()));
	}

	/** Nombre normalizado para buscarlo en NOMBRES_NPC. */
	private static String plano(String s) {
		// Each character found in the first string is swapped for the character at the same index
		// in the second; all other characters pass through unchanged.
		final String chica = "";
		final String normal = "abcdefghijklmnopqrstuvwxyz";
		StringBuilder b = new StringBuilder();
		for (char ch : s.toCharArray()) {
			int i = chica.indexOf(ch);
			b.append(i >= 0 ? normal.charAt(i) : ch);
		}
		// NFD splits accented letters into a base letter plus combining marks, and \p{M} strips
		// the marks. For example, "Doña Rosa" becomes "dona rosa" after lowercasing, which matches
		// the granjera alias.
		return java.text.Normalizer.normalize(b.toString(), java.text.Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT).trim();
	}

	// --- Comandos -----------------------------------------------------------

	public static void registrar(CommandDispatcher<CommandSourceStack> d) {
		// Every /hub subcommand below needs permission level 2. The root is registered again
		// further down with the same requirement, and Brigadier merges the two trees into one
		// node.
		d.register(Commands.literal("hub").requires(s -> s.hasPermission(2))
				.then(Commands.literal("rankingjson").executes(c -> {
					// Sends the JSON back as a chat message to whoever ran the command, not
					// broadcast to ops, because the last argument is false.
					String j = rankingJson(c.getSource().getServer());
					c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(j), false);
					return 1;
				}))
				.then(Commands.literal("tabla")
						.then(Commands.argument("tipo", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(TABLAS.keySet(), b))
								.executes(c -> tabla(c.getSource(), StringArgumentType.getString(c, "tipo")))))
				.then(Commands.literal("bienvenida").executes(c -> {
					var t = net.minecraft.network.chat.Component
							.literal("" + Chica.de("bienvenido a club z") + "").withStyle(s -> s
									.withColor(0x7DFF5C).withBold(true))
							.append(net.minecraft.network.chat.Component
									.literal(Chica.de("temporada 3") + "\n\n")
									.withStyle(s -> s.withColor(0xFFC267).withBold(false)))
							.append(net.minecraft.network.chat.Component
									.literal(Chica.de("este refugio es zona segura: aquí no hay zombis ni daño.") + "\n")
									.withStyle(s -> s.withColor(0xD6E8DA).withBold(false)))
							.append(net.minecraft.network.chat.Component
									.literal(Chica.de("habla con los npcs · tecla j abre la terminal") + "\n")
									.withStyle(s -> s.withColor(0xD6E8DA).withBold(false)))
							.append(net.minecraft.network.chat.Component
									.literal("/zonaafk · /comercio · /parkour")
									.withStyle(s -> s.withColor(0x6ED2FF).withBold(false)));
					// Scale 0.8 and line width 230 give the welcome sign slightly smaller text
					// than a plain "texto" sign, which uses 1 and 300.
					colocar(c.getSource(), "bienvenida", t, 0.8f, 230);
					c.getSource().sendSuccess(() -> Msg.ok("Cartel de bienvenida puesto."), true);
					return 1;
				}))
				.then(Commands.literal("texto")
						.then(Commands.argument("texto", StringArgumentType.greedyString())
								.executes(c -> {
							// The replacements run before Chica.de so the § colour codes and line
							// breaks are already in place. For example, "&aHola|mundo" becomes
							// "§aHola" and "mundo" on two lines.
							String txt = StringArgumentType.getString(c, "texto")
									.replace('&', '§').replace("|", "\n");
							txt = Chica.de(txt);
							colocar(c.getSource(), "texto", net.minecraft.network.chat.Component.literal(txt), 1f, 300);
							c.getSource().sendSuccess(() -> Msg.ok("Título puesto."), true);
							return 1;
						})))
				.then(Commands.literal("npc")
						.then(Commands.argument("id", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(NPCS.keySet(), b))
								.executes(c -> npc(c.getSource(), StringArgumentType.getString(c, "id")))))
				.then(Commands.literal("quitar").executes(c -> {
					// The search box is the player's bounding box grown by 5 in every direction,
					// so "5 blocks" is measured from the box edge. Sorting by squared distance
					// leaves the nearest entity first, and only that single entity is discarded
					// per call.
					var p = c.getSource().getPlayerOrException();
					java.util.List<net.minecraft.world.entity.Entity> lista = p.serverLevel().getEntities(
							(net.minecraft.world.entity.Entity) null, p.getBoundingBox().inflate(5),
							en -> en.getTags().contains(TAG));
					lista.sort(java.util.Comparator.comparingDouble(en -> en.distanceToSqr(p)));
					if (lista.isEmpty()) {
						c.getSource().sendFailure(Msg.error("No hay nada del hub a 5 bloques."));
						return 0;
					}
					lista.get(0).discard();
					c.getSource().sendSuccess(() -> Msg.ok("Quitado."), true);
					return 1;
				}))
				// mover un letrero o un NPC del hub donde estás, mirando
				// al mismo lado
				.then(Commands.literal("mover").executes(c -> {
					// cercano uses the same nearest-tagged search as quitar but with an 8-block
					// margin, and it may return either a sign or an NPC.
					var p = c.getSource().getPlayerOrException();
					var en = cercano(p, 8);
					if (en == null) {
						c.getSource().sendFailure(Msg.error("No hay letrero ni NPC del hub a 8 bloques."));
						return 0;
					}
					// Signs are lifted 1.2 above the foot block to match colocar and are not
					// rotated. colocar gives them center billboarding, so they turn to face each
					// viewer anyway.
					boolean texto = en instanceof net.minecraft.world.entity.Display.TextDisplay;
					en.teleportTo(Math.floor(p.getX()) + 0.5, Math.floor(p.getY()) + (texto ? 1.2 : 0),
							Math.floor(p.getZ()) + 0.5);
					if (!texto) {
						en.setYRot(p.getYRot());
						en.setYHeadRot(p.getYRot());
						// Only living entities have a separate body rotation. Without setting it,
						// an NPC's head would turn while its body kept facing the old way.
						if (en instanceof net.minecraft.world.entity.LivingEntity l)
							l.setYBodyRot(p.getYRot());
					}
					c.getSource().sendSuccess(() -> Msg.ok(texto ? "Letrero movido aquí."
							: "NPC movido aquí, mirando hacia donde miras."), false);
					return 1;
				}))
				// subir o bajar un poco el letrero o NPC del hub más cercano
				.then(Commands.literal("subir")
						.then(Commands.argument("bloques", com.mojang.brigadier.arguments.FloatArgumentType.floatArg(-5, 5))
								.executes(c -> {
									var p = c.getSource().getPlayerOrException();
									var en = cercano(p, 8);
									if (en == null) {
										c.getSource().sendFailure(Msg.error("No hay letrero ni NPC del hub a 8 bloques."));
										return 0;
									}
									// The value is a relative offset between -5 and 5. For
									// example, 0.5 raises the nearest sign or NPC half a block and
									// -1 lowers it one block; no success message is sent.
									en.teleportTo(en.getX(), en.getY() + FloatArgumentType.getFloat(c, "bloques"), en.getZ());
									return 1;
								})))
				// tamaño del letrero más cercano
				.then(Commands.literal("tamano")
						.then(Commands.argument("escala", com.mojang.brigadier.arguments.FloatArgumentType.floatArg(0.2f, 4f))
								.executes(c -> {
									// Unlike mover and subir, only TextDisplays are searched here,
									// so a closer NPC never hides the sign being resized.
									var p = c.getSource().getPlayerOrException();
									java.util.List<net.minecraft.world.entity.Display.TextDisplay> l =
											p.serverLevel().getEntitiesOfClass(net.minecraft.world.entity.Display.TextDisplay.class,
													p.getBoundingBox().inflate(8), en -> en.getTags().contains(TAG));
									l.sort(java.util.Comparator.comparingDouble(en -> en.distanceToSqr(p)));
									if (l.isEmpty()) {
										c.getSource().sendFailure(Msg.error("No hay letreros del hub a 8 bloques."));
										return 0;
									}
									float e = FloatArgumentType.getFloat(c, "escala");
									escalar(l.get(0), e);
									c.getSource().sendSuccess(() -> Msg.ok("Tamaño " + e + "."), false);
									return 1;
								})))
				.then(Commands.literal("actualizar").executes(c -> {
					// This runs the same pass as the per-minute tick. The "actualizar <radio>"
					// variant registered below is a separate command that rebuilds NPCs, not
					// tables.
					actualizar(c.getSource().getServer());
					c.getSource().sendSuccess(() -> Msg.ok("Tablas actualizadas."), false);
					return 1;
				})));

		// rehace con su preset los NPCs del hub reconocidos en el radio
		d.register(Commands.literal("hub").requires(s -> s.hasPermission(2))
				.then(Commands.literal("actualizar")
						.then(Commands.argument("radio", IntegerArgumentType.integer(5, 2000))
								.executes(c -> actualizarNpcs(c.getSource(), IntegerArgumentType.getInteger(c, "radio"))))));

		// abrir la terminal a la fuerza
		// (la raíz la registra antes TerminalServidor para todos: el permiso va en el jugador)
		d.register(Commands.literal("abrirterminal")
				.then(Commands.argument("pestana", StringArgumentType.word())
						.suggests((c, b) -> SharedSuggestionProvider.suggest(
								new String[]{"misiones", "banco", "tienda", "casino"}, b))
						.executes(c -> abrir(c.getSource().getPlayerOrException(),
								StringArgumentType.getString(c, "pestana")))
						.then(Commands.argument("jugador", EntityArgument.player()).requires(s -> s.hasPermission(2))
								.executes(c -> abrir(EntityArgument.getPlayer(c, "jugador"),
										StringArgumentType.getString(c, "pestana")))
								.then(Commands.argument("foco", StringArgumentType.word())
										.executes(c -> {
											TerminalServidor.abrir(EntityArgument.getPlayer(c, "jugador"),
													StringArgumentType.getString(c, "pestana"), null,
													StringArgumentType.getString(c, "foco"));
											return 1;
										})))));
	}

	/** Cambia los NPCs del hub del radio, reconocidos por su nombre, por su preset nuevo. */
	private static int actualizarNpcs(CommandSourceStack src, int radio) {
		// The box is a square of side 2·radio around the command source and spans the whole build
		// height. With radio 50 at x=100, z=0, it covers x 50..150 and z -50..50 at every y.
		net.minecraft.world.phys.Vec3 pos = src.getPosition();
		net.minecraft.server.level.ServerLevel lvl = src.getLevel();
		var caja = new net.minecraft.world.phys.AABB(pos.x - radio, lvl.getMinBuildHeight(), pos.z - radio,
				pos.x + radio, lvl.getMaxBuildHeight(), pos.z + radio);
		int n = 0;
		java.util.List<String> raros = new java.util.ArrayList<>();
		for (var en : lvl.getEntities((net.minecraft.world.entity.Entity) null, caja, en1 ->
				en1.getTags().contains(TAG)
				&& net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(en1.getType())
					.getNamespace().equals("easy_npc"))) {
			// Unnamed NPCs normalise to "", so they are treated as unrecognised unless the alias
			// table has an entry under that key.
			String nom = en.getCustomName() == null ? "" : plano(en.getCustomName().getString());
			String id = NOMBRES_NPC.get(nom);
			// An unrecognised NPC is only reported in the final message and stays in the world
			// untouched.
			if (id == null) {
				raros.add(nom);
				continue;
			}
			var p = en.position();
			// Position and yaw are read before discard so the replacement can be put in the same
			// spot facing the same way.
			float yaw = en.getYRot();
			en.discard();
			// se pone el preset en el mismo sitio y, cinco ticks después,
			// se etiqueta y orienta el NPC nuevo
			var s = src.getServer();
			// Locale.ROOT keeps a dot as the decimal separator so the coordinates parse as command
			// arguments. Output is suppressed so the import does not print a message per NPC.
			s.getCommands().performPrefixedCommand(s.createCommandSourceStack().withSuppressedOutput(),
					String.format(java.util.Locale.ROOT,
							"easy_npc preset import_new custom easy_npc:preset/humanoid/welvatec_%s.npc.snbt %.2f %.2f %.2f",
							id, p.x, p.y, p.z));
			s.tell(new net.minecraft.server.TickTask(s.getTickCount() + 5, () -> {
				// Any untagged easy_npc within two blocks of the old position is tagged and
				// turned, including ones not created by this import. Already-tagged NPCs are
				// skipped, so a neighbour placed earlier keeps its own yaw.
				for (net.minecraft.world.entity.LivingEntity nu : cercanos(lvl, p)) {
					if (nu.getTags().contains(TAG)) continue;
					nu.addTag(TAG);
					nu.setYRot(yaw);
					nu.setYHeadRot(yaw);
					nu.setYBodyRot(yaw);
				}
			}));
			// The count covers NPCs handed to the import, not ones confirmed to exist afterwards.
			// For example, three recognised NPCs and one named "x" report "3 NPC actualizados. Sin
			// reconocer: x".
			n++;
		}
		final int f = n;
		src.sendSuccess(() -> Msg.ok(f + " NPC actualizados."
				+ (raros.isEmpty() ? "" : " Sin reconocer: " + String.join(", ", raros))), true);
		return n;
	}

	/**
	 * Returns the nearest TAG-carrying entity of any kind within r blocks of the player's bounding
	 * box, or null when there is none. mover and subir rely on the null result to report failure.
	 */
	private static net.minecraft.world.entity.Entity cercano(ServerPlayer p, double r) {
		java.util.List<net.minecraft.world.entity.Entity> l = p.serverLevel().getEntities(
				(net.minecraft.world.entity.Entity) null, p.getBoundingBox().inflate(r),
				en -> en.getTags().contains(TAG));
		l.sort(java.util.Comparator.comparingDouble(en -> en.distanceToSqr(p)));
		return l.isEmpty() ? null : l.get(0);
	}

	/** Cambia la escala de un TextDisplay a través de su NBT. */
	static void escalar(net.minecraft.world.entity.Display.TextDisplay d, float e) {
		// The scale is edited through a full save, change and load round trip, so every other
		// saved field of the display is written back unchanged. getCompound gives an empty
		// compound when "transformation" is absent.
		CompoundTag t = new CompoundTag();
		d.saveWithoutId(t);
		CompoundTag tr = t.getCompound("transformation");
		tr.put("scale", lista(e, e, e));
		t.put("transformation", tr);
		d.load(t);
	}

	/** Abre la terminal al jugador en esa pestaña. */
	private static int abrir(ServerPlayer p, String pestana) {
		// Passes null as the third argument and has no focus. The "foco" branch in registrar calls
		// the four-argument overload directly.
		TerminalServidor.abrir(p, pestana, null);
		return 1;
	}

	/** Coloca un letrero nuevo con el tipo "tabla_<tipo>". */
	private static int tabla(CommandSourceStack src, String tipo) throws CommandSyntaxException {
		// An unknown type lists the valid keys and returns 0, so Brigadier counts the command as
		// failed.
		if (!TABLAS.containsKey(tipo)) {
			src.sendFailure(Msg.error("Tablas: " + String.join(", ", TABLAS.keySet())));
			return 0;
		}
		// The sign is created right away with the current ranking text. Afterwards only the
		// "tabla_<tipo>" tag added by colocar lets actualizar find it and refresh it.
		colocar(src, "tabla_" + tipo, texto(src.getServer(), tipo), 0.7f, 200);
		src.sendSuccess(() -> Msg.ok("Tabla " + tipo + " puesta. Se actualiza cada minuto."), true);
		return 1;
	}

	/** Pone el NPC con su preset de easy_npc donde estás. */
	private static int npc(CommandSourceStack src, String id) throws CommandSyntaxException {
		// An unknown id answers with the comma-joined list of valid ids.
		if (!NPCS.containsKey(id)) {
			src.sendFailure(Msg.error("" + String.join(", ", NPCS.keySet())));
			return 0;
		}
		// The NPC is centred on the block on x and z and stands on the floor of the source's y.
		// The yaw comes from the source's rotation so the NPC faces the same way as the player.
		Vec3 pos = src.getPosition();
		float yaw = src.getRotation().y;
		var lvl = src.getLevel();
		String cmd = String.format(java.util.Locale.ROOT,
				"easy_npc preset import_new custom easy_npc:preset/humanoid/welvatec_%s.npc.snbt %.2f %.2f %.2f",
				id, Math.floor(pos.x) + 0.5, Math.floor(pos.y), Math.floor(pos.z) + 0.5);

		// el comando va en silencio y, cinco ticks después, se etiqueta
		// y orienta el NPC nuevo
		var s = src.getServer();
		s.getCommands().performPrefixedCommand(s.createCommandSourceStack().withSuppressedOutput(), cmd);
		// TickTask runs on the server thread once the tick count reaches five ticks ahead. The
		// lambda captures pos and yaw from this call, so the tagging still targets this placement
		// even if the player has moved.
		s.tell(new net.minecraft.server.TickTask(s.getTickCount() + 5, () -> {
			for (net.minecraft.world.entity.LivingEntity en : cercanos(lvl, pos)) {
				if (en.getTags().contains(TAG)) continue;
				en.addTag(TAG);
				en.setYRot(yaw);
				en.setYHeadRot(yaw);
				en.setYBodyRot(yaw);
			}
		}));
		src.sendSuccess(() -> Msg.ok("" + NPCS.get(id) + " puesto. Clic derecho para hablar."), true);
		return 1;
	}

	private static java.util.List<net.minecraft.world.entity.LivingEntity> cercanos(
			net.minecraft.server.level.ServerLevel lvl, Vec3 pos) {
		// The box is a 4-block cube centred on pos. Players are excluded, and only easy_npc entity
		// types count, so other mobs standing nearby are not tagged.
		return lvl.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
				new net.minecraft.world.phys.AABB(pos, pos).inflate(2),
				en -> !(en instanceof ServerPlayer)
						&& net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
							.getKey(en.getType()).getNamespace().equals("easy_npc"));
	}

	// --- La entidad -----------------------------------------------------------

	private static void colocar(CommandSourceStack src, String tipo,
								net.minecraft.network.chat.Component texto, float escala, int ancho) {
		// The display is created unspawned and configured through its NBT before addFreshEntity,
		// so it appears with its final text, style and transform from the start.
		net.minecraft.server.level.ServerLevel lvl = src.getLevel();
		Vec3 pos = src.getPosition();
		var d = new net.minecraft.world.entity.Display.TextDisplay(EntityType.TEXT_DISPLAY, lvl);

		CompoundTag t = new CompoundTag();
		d.saveWithoutId(t);
		// A center billboard makes the text always face the viewer. line_width sets where lines
		// wrap, so callers use smaller widths for narrower signs.
		t.putString("billboard", "center");
		t.putInt("line_width", ancho);
		t.putInt("background", 0xB0101810);
		// The component is serialised to its JSON form using the level's registry access, which is
		// the form the display's "text" field loads.
		t.putString("text", net.minecraft.network.chat.Component.Serializer.toJson(texto,
				lvl.registryAccess()));
		CompoundTag tr = new CompoundTag();
		// (0,0,0,1) is the identity quaternion, so the sign has no extra rotation or offset beyond
		// its scale.
		tr.put("left_rotation", lista(0, 0, 0, 1));
		tr.put("right_rotation", lista(0, 0, 0, 1));
		tr.put("translation", lista(0, 0, 0));
		tr.put("scale", lista(escala, escala, escala));
		t.put("transformation", tr);
		d.load(t);
		// centrado en el bloque, 1.2 por encima de los pies
		d.setPos(Math.floor(pos.x) + 0.5, Math.floor(pos.y) + 1.2, Math.floor(pos.z) + 0.5);
		d.addTag(TAG);
		// The second tag is the sign's kind, for example "tabla_pvp". actualizar relies on it to
		// tell ranking signs apart from welcome and free-text signs.
		d.addTag("" + tipo);
		lvl.addFreshEntity(d);
	}

	/**
	 * Builds an NBT list of FloatTags in argument order, in the shape the transformation fields
	 * take: three floats for a vector, four for a quaternion.
	 */
	private static ListTag lista(float... v) {
		ListTag l = new ListTag();
		for (float f : v) l.add(net.minecraft.nbt.FloatTag.valueOf(f));
		return l;
	}

	// --- Actualización (a mano y cada minuto) ---------------------------------

	@SubscribeEvent
	public static void alTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
		// cada minuto, en el segundo 15
		if (e.getServer().getTickCount() % 1200 != 300) return;
		// A failure in building or writing a table is logged instead of leaving the tick handler,
		// so one bad pass does not disturb the server tick.
		try {
			actualizar(e.getServer());
		} catch (Exception ex) {
			WelvaTecCore.LOG.error("[Hub] tablas", ex);
		}
	}

	/**
	 * Every loaded entity in every dimension is scanned. The per-pass map builds each table's text
	 * once, however many signs show that table.
	 */
	private static void actualizar(MinecraftServer s) {
		Map<String, net.minecraft.network.chat.Component> textos = new java.util.HashMap<>();
		for (net.minecraft.server.level.ServerLevel lvl : s.getAllLevels())
			for (net.minecraft.world.entity.Entity en : lvl.getAllEntities()) {
				if (!(en instanceof net.minecraft.world.entity.Display.TextDisplay d)) continue;
				for (String tipo : TABLAS.keySet()) {
					// A sign carrying several "tabla_" tags is rewritten once per tag, in TABLAS
					// order, so the last matching type wins.
					if (!d.getTags().contains("tabla_" + tipo)) continue;
					var c = textos.computeIfAbsent(tipo, k -> texto(s, k));
					CompoundTag t = new CompoundTag();
					d.saveWithoutId(t);
					// Only the "text" field changes. The NBT round trip keeps position, scale and
					// the other saved fields as they were.
					t.putString("text", net.minecraft.network.chat.Component.Serializer.toJson(c,
							lvl.registryAccess()));
					d.load(t);
				}
			}
	}

	private static net.minecraft.network.chat.Component texto(MinecraftServer s, String tipo) {
		Tabla tb = TABLAS.get(tipo);
		// Rows come already sorted and capped at TOP. An empty list means no player has a positive
		// value with a known name.
		java.util.List<Map.Entry<String, Long>> top = top(s, tipo);
		var c = net.minecraft.network.chat.Component.literal(tb.titulo() + "\n").withStyle(st -> st
				.withColor(net.minecraft.network.chat.TextColor.parseColor(tb.color()).getOrThrow())
				.withBold(true));
		if (top.isEmpty())
			c.append(net.minecraft.network.chat.Component.literal(Chica.de("nadie todavía") + "\n")
					.withStyle(st -> st.withColor(0x7F9A87).withBold(false)));
		else
			for (int i = 0; i < top.size(); i++) {
				Map.Entry<String, Long> e = top.get(i);
				// For example, with unidad empty, 42 zombie kills show as "42", while balances go
				// through Economia.formato.
				String valor = tipo.equals("ricos") ? Economia.formato(e.getValue())
						: e.getValue() + tb.unidad();
				// Row i takes colour i. The first three colours differ, and rows four and five are
				// white.
				String col = MEDALLA[i];
				c.append(net.minecraft.network.chat.Component.literal("#" + (i + 1) + " ")
						.withStyle(st -> st.withColor(net.minecraft.network.chat.TextColor.parseColor(col).getOrThrow())
								.withBold(true)))
						.append(net.minecraft.network.chat.Component.literal(e.getKey()).withStyle(st -> st
								.withColor(0xFFFFFF).withBold(false)))
						.append(net.minecraft.network.chat.Component.literal("  " + valor + "\n").withStyle(st -> st
								.withColor(0xFFC267).withBold(false)));
			}
		c.append(net.minecraft.network.chat.Component.literal(Chica.de("se actualiza cada minuto"))
				.withStyle(st -> st.withColor(0x4A6653).withBold(false).withItalic(true)));
		return c;
	}

	/**
	 * JSON del ranking: jugadores conectados y cuatro campos con su
	 * título y el listado numerado.
	 */
	private static String rankingJson(MinecraftServer s) {
		// Each entry pairs a table type with the title used for its field. Types are fetched in
		// this fixed order, so "fields" always holds four [title, text] pairs in this sequence.
		String[][] F = {{"zombis", "\u2620\ufe0f Zombis eliminados"}, {"pvp", "\u2694\ufe0f Jugadores eliminados"},
				{"ricos", ""}, {"horas", "\u231a Horas jugadas"}};
		String[] M = {"", "", "", "4.", "5."};
		var o = new com.google.gson.JsonObject();
		// "online" is the number of connected players at the moment of the call.
		o.addProperty("online", s.getPlayerList().getPlayerCount());
		var campos = new com.google.gson.JsonArray();
		for (String[] f : F) {
			StringBuilder t = new StringBuilder();
			java.util.List<Map.Entry<String, Long>> top = top(s, f[0]);
			for (int i = 0; i < top.size(); i++) {
				Map.Entry<String, Long> e = top.get(i);
				String v = f[0].equals("ricos") ? Economia.formato(e.getValue())
						: e.getValue() + (f[0].equals("horas") ? "" : "");
				// Positions past M's length fall back to "n.". Underscores in names get a
				// backslash so a Markdown reader shows them literally.
				t.append(i < M.length ? M[i] : (i + 1) + ".").append(" **")
						.append(e.getKey().replace("_", "\\_"))
						.append("").append(v).append('\n');
			}
			// A table with no rows gets a placeholder instead of an empty string, and trim removes
			// the last newline of a filled table.
			if (t.isEmpty()) t.append("Nadie todavía");
			var par = new com.google.gson.JsonArray();
			par.add(f[1]);
			par.add(t.toString().trim());
			campos.add(par);
		}
		o.add("fields", campos);
		return o.toString();
	}

	/**
	 * Builds a map from player UUID to value, keeps only values above zero, sorts them in
	 * descending order and takes the first ten. Of those, up to TOP that have a name in the
	 * profile cache are returned as name/value pairs.
	 */
	private static java.util.List<Map.Entry<String, Long>> top(MinecraftServer s, String tipo) {
		Map<java.util.UUID, Long> v = new java.util.HashMap<>();
		if (tipo.equals("ricos")) {
			// Balances are copied into the local map so the filtering and sorting below never
			// touch Economia's own map.
			v.putAll(Economia.get().saldos);
		} else {
			// stats guardadas en disco
			String clave = switch (tipo) {
				case "zombis" -> "minecraft:mob_kills";
				case "pvp" -> "minecraft:player_kills";
				default -> "minecraft:play_time";
			};
			// Files are named <uuid>.json. A file whose name is not a UUID, that does not parse,
			// or that lacks the stat is skipped quietly. A listing error, such as a missing
			// directory, leaves only the online players' values.
			Path dir = s.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_STATS_DIR);
			try (var st = Files.list(dir)) {
				for (Path f : (Iterable<Path>) st::iterator) {
					String n = f.getFileName().toString();
					if (!n.endsWith(".json")) continue;
					try {
						java.util.UUID u = java.util.UUID.fromString(n.substring(0, n.length() - 5));
						var o = JsonParser.parseString(Files.readString(f)).getAsJsonObject().getAsJsonObject("stats");
						if (o == null || !o.has("minecraft:custom")) continue;
						var cu = o.getAsJsonObject("minecraft:custom");
						if (cu.has(clave)) v.put(u, cu.get(clave).getAsLong());
					} catch (Exception ignore) {}
				}
			} catch (Exception ignore) {}
			// y la marca viva de los conectados manda sobre el disco
			for (ServerPlayer p : s.getPlayerList().getPlayers()) {
				var stat = switch (tipo) {
					case "zombis" -> net.minecraft.stats.Stats.MOB_KILLS;
					case "pvp" -> net.minecraft.stats.Stats.PLAYER_KILLS;
					default -> net.minecraft.stats.Stats.PLAY_TIME;
				};
				// Values from the live stat counters replace any value read from disk for the same
				// player.
				v.put(p.getUUID(), (long) p.getStats().getValue(net.minecraft.stats.Stats.CUSTOM.get(stat)));
			}
			// Play time is counted in ticks, at 20 per second, and integer division gives whole
			// hours. For example, 180000 ticks becomes 2, and anything under 72000 becomes 0 and
			// is filtered out below.
			if (tipo.equals("horas")) v.replaceAll((k, x) -> x / (20 * 3600));
		}
		java.util.List<Map.Entry<String, Long>> l = new java.util.ArrayList<>();
		v.entrySet().stream().filter(e -> e.getValue() > 0).sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
				.limit(10).forEach(e -> {
					String nick = s.getProfileCache() == null ? null
							: s.getProfileCache().get(e.getKey()).map(com.mojang.authlib.GameProfile::getName).orElse(null);
					// A UUID with no cached profile is dropped, and the next entry takes its
					// place. Because only ten entries are examined, fewer than TOP rows can come
					// back even when more players have values.
					if (nick != null && l.size() < TOP) l.add(java.util.Map.entry(nick, e.getValue()));
				});
		return l;
	}
}
