// Stand-in for the game's own commands that the mods run or a server owner types (summon, execute, msg, give, tp,
// kill, time), registered on the server's dispatcher before the mods' commands, as the game registers its own first.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public final class ComandosJuego {
    private ComandosJuego() {}

    /** A namespaced id (the namespace defaults to minecraft), up to the next space. */
    private static final ArgumentType<ResourceLocation> ID = r -> {
        int i = r.getCursor();
        while (r.canRead() && r.peek() != ' ') r.skip();
        ResourceLocation rl = ResourceLocation.tryParse(r.getString().substring(i, r.getCursor()));
        if (rl == null) {
            r.setCursor(i);
            throw new CommandSyntaxException("Invalid id");
        }
        return rl;
    };

    /** x y z, each a number or '~' (relative to the source) with an optional offset. */
    private static final ArgumentType<Coordinates> POS = r -> {
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!r.canRead() || r.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
                r.skip();
            }
            rel[i] = r.canRead() && r.peek() == '~';
            if (rel[i]) r.skip();
            if (!rel[i] || r.canRead() && r.peek() != ' ') v[i] = r.readDouble();
        }
        return new Coordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    };

    /** An item as /give takes it: id[components], up to the first space outside brackets and quotes. */
    private static final ArgumentType<String> ITEM = r -> {
        int i = r.getCursor(), hondo = 0;
        char comilla = 0;
        while (r.canRead() && (r.peek() != ' ' || hondo > 0 || comilla != 0)) {
            char c = r.read();
            if (comilla != 0) { if (c == '\\') r.skip(); else if (c == comilla) comilla = 0; }
            else if (c == '"' || c == '\'') comilla = c;
            else if (c == '[' || c == '{') hondo++;
            else if (c == ']' || c == '}') hondo--;
        }
        return r.getString().substring(i, r.getCursor());
    };

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ID).then(Commands.argument("pos", POS)
                        .executes(c -> invocar(c, new CompoundTag()))
                        .then(Commands.argument("nbt", StringArgumentType.greedyString())
                                .executes(c -> invocar(c, TagParser.parseTag(StringArgumentType.getString(c, "nbt"))))))));
        // the run part is parsed and run as its own line, by the source moved and turned
        d.register(Commands.literal("execute").requires(s -> s.hasPermission(2))
                .then(Commands.literal("positioned").then(Commands.argument("pos", POS)
                        .then(Commands.literal("rotated").then(Commands.argument("yaw", FloatArgumentType.floatArg(-360f, 360f))
                                .then(Commands.argument("pitch", FloatArgumentType.floatArg(-90f, 90f))
                                        .then(Commands.literal("run").then(Commands.argument("command", StringArgumentType.greedyString())
                                                .executes(c -> d.execute(StringArgumentType.getString(c, "command"), c.getSource()
                                                        .withPosition(pos(c, "pos"))
                                                        .withRotation(new Vec2(FloatArgumentType.getFloat(c, "pitch"),
                                                                FloatArgumentType.getFloat(c, "yaw")))))))))))));
        for (String w : List.of("msg", "tell", "w"))
            d.register(Commands.literal(w).then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("message", StringArgumentType.greedyString()).executes(ComandosJuego::susurrar))));
        d.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players()).then(Commands.argument("item", ITEM)
                        .executes(c -> dar(c, 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                .executes(c -> dar(c, IntegerArgumentType.getInteger(c, "count")))))));
        d.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players()).then(Commands.argument("location", POS)
                        .executes(c -> llevar(c, null))
                        .then(Commands.argument("yaw", FloatArgumentType.floatArg(-360f, 360f))
                                .then(Commands.argument("pitch", FloatArgumentType.floatArg(-90f, 90f))
                                        .executes(c -> llevar(c, new Vec2(FloatArgumentType.getFloat(c, "pitch"),
                                                FloatArgumentType.getFloat(c, "yaw")))))))));
        d.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players()).executes(ComandosJuego::matar)));
        d.register(Commands.literal("time").requires(s -> s.hasPermission(2)).then(Commands.literal("set")
                .then(Commands.literal("day").executes(c -> hora(c, 1000)))
                .then(Commands.literal("night").executes(c -> hora(c, 13000)))
                .then(Commands.argument("time", IntegerArgumentType.integer(0))
                        .executes(c -> hora(c, IntegerArgumentType.getInteger(c, "time"))))));
    }

    private static Vec3 pos(CommandContext<CommandSourceStack> c, String n) {
        return c.getArgument(n, Coordinates.class).getPosition(c.getSource());
    }

    /** A new entity of that type from the tag, at the position, added to the source's level as a fresh entity. */
    private static int invocar(CommandContext<CommandSourceStack> c, CompoundTag nbt) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument("entity", ResourceLocation.class);
        // Easy NPC's entities (the hub's NPCs) are plain villager-like mobs; any other id the stand-in doesn't know
        // (another mod's zombie, as the horde picks, a corpse, or a game mob it lacks) is a plain zombie with that id
        // that keeps its tag
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) BuiltInRegistries.ENTITY_TYPE.register(id, id.getNamespace().equals("easy_npc")
                ? EntityType.Builder.<net.minecraft.world.entity.npc.Villager>of(net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC)
                        .sized(0.6f, 1.95f).build(id.getPath())
                : EntityType.Builder.<Ajeno>of(Ajeno::new, MobCategory.MONSTER).sized(0.6f, 1.95f).build(id.toString()));
        Vec3 v = pos(c, "pos");
        ServerLevel l = c.getSource().getLevel();
        CompoundTag t = nbt.copy();
        t.putString("id", id.toString());
        Entity e = EntityType.loadEntityRecursive(t, l, x -> {
            x.moveTo(v.x, v.y, v.z, x.getYRot(), x.getXRot());
            return x;
        });
        if (e == null || !l.addFreshEntity(e)) throw new CommandSyntaxException("Unable to summon entity");
        c.getSource().sendSuccess(() -> Component.literal("Summoned new " + e.getName().getString()), true);
        return 1;
    }

    /** Another mod's entity: a plain zombie that keeps the tag it was summoned with and gives it back when saved. */
    private static final class Ajeno extends Zombie {
        private CompoundTag datos = new CompoundTag();

        Ajeno(EntityType<? extends Zombie> type, net.minecraft.world.level.Level level) {
            super(type, level);
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag t) {
            super.readAdditionalSaveData(t);
            datos = t.copy();
            datos.remove("id");
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag t) {
            super.addAdditionalSaveData(t);
            for (String k : datos.getAllKeys()) if (!t.contains(k)) t.put(k, datos.get(k).copy());
        }
    }

    /** A private line: the game's incoming line to each target, the outgoing one to the sender. */
    private static int susurrar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Collection<ServerPlayer> a = EntityArgument.getPlayers(c, "targets");
        Component texto = Component.literal(StringArgumentType.getString(c, "message"));
        for (ServerPlayer p : a) {
            p.sendSystemMessage(Component.translatable("commands.message.display.incoming", c.getSource().getDisplayName(), texto));
            c.getSource().sendSystemMessage(Component.translatable("commands.message.display.outgoing", p.getDisplayName(), texto));
        }
        return a.size();
    }

    /** An id the stand-in doesn't know (another mod's item, or a game item it lacks) is made a plain item with that id;
     *  the id of a block the stand-in has (stairs, slabs) becomes that block's item, as every block has one in the game. */
    private static int dar(CommandContext<CommandSourceStack> c, int n) throws CommandSyntaxException {
        Collection<ServerPlayer> a = EntityArgument.getPlayers(c, "targets");
        String spec = c.getArgument("item", String.class);
        ResourceLocation id = ResourceLocation.tryParse(spec.contains("[") ? spec.substring(0, spec.indexOf('[')) : spec);
        if (id == null) throw new CommandSyntaxException("Unknown item '" + spec + "'");
        if (!BuiltInRegistries.ITEM.containsKey(id)) BuiltInRegistries.ITEM.register(id, BuiltInRegistries.BLOCK.containsKey(id)
                ? new net.minecraft.world.item.BlockItem(BuiltInRegistries.BLOCK.get(id), new Item.Properties()) : new Item(new Item.Properties()));
        var r = new ItemParser(c.getSource().getServer().registryAccess()).parse(new StringReader(spec));
        ItemStack uno = new ItemStack(r.item(), 1, r.components());
        for (ServerPlayer p : a) {
            for (int resto = n; resto > 0; ) {
                ItemStack st = uno.copyWithCount(Math.min(resto, uno.getMaxStackSize()));
                resto -= st.getCount();
                if (!p.getInventory().add(st)) p.drop(st, false);
            }
        }
        String quien = a.size() == 1 ? a.iterator().next().getGameProfile().getName() : a.size() + " players";
        c.getSource().sendSuccess(() -> Component.literal("Gave " + n + " [" + uno.getHoverName().getString() + "] to " + quien), true);
        return a.size();
    }

    private static int llevar(CommandContext<CommandSourceStack> c, Vec2 giro) throws CommandSyntaxException {
        Collection<ServerPlayer> a = EntityArgument.getPlayers(c, "targets");
        Vec3 v = pos(c, "location");
        for (ServerPlayer p : a)
            p.teleportTo(c.getSource().getLevel(), v.x, v.y, v.z, giro == null ? p.getYRot() : giro.y, giro == null ? p.getXRot() : giro.x);
        c.getSource().sendSuccess(() -> Component.literal("Teleported " + (a.size() == 1 ? a.iterator().next().getGameProfile().getName()
                : a.size() + " entities") + " to " + v.x + ", " + v.y + ", " + v.z), true);
        return a.size();
    }

    /** Each target dies through its own kill (a living one through damage, death, drops). */
    private static int matar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        List<Entity> a = c.getArgument("targets", EntitySelector.class).findEntities(c.getSource());
        if (a.isEmpty()) throw new CommandSyntaxException("No entity was found");
        for (Entity e : a) e.kill();
        c.getSource().sendSuccess(() -> Component.literal("Killed " + (a.size() == 1 ? a.get(0).getName().getString()
                : a.size() + " entities")), true);
        return a.size();
    }

    private static int hora(CommandContext<CommandSourceStack> c, int t) {
        for (ServerLevel l : c.getSource().getServer().getAllLevels()) l.setDayTime(t);
        c.getSource().sendSuccess(() -> Component.literal("Set the time to " + t), true);
        return t;
    }
}
