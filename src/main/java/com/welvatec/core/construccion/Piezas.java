/*
 * Defines the fixed building templates, turns them into world positions and block states, and
 * decides where a template snaps when a player clicks. A type index is wrapped by tipo. donde
 * places each template block relative to an origin and facing, and estado picks its state from the
 * block's forma code. encajar reads the grid properties (FACING, TX, TY, TZ) that estado wrote on
 * an earlier piece to rebuild that piece's origin, then moves from it by whole 3-block modules.
 * The libre methods check that the chosen spots can take the blocks.
 */
package com.welvatec.core.construccion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;

/**
 * Las piezas de construcción: plantillas fijas de bloques, relativas a un origen y un facing.
 *
 * Categorías para el acople dinámico:
 *   0 cimiento · 1 pared · 2 piso/techo · 3 resto (encaja como grupo) ·
 *   4 puerta/ventana/tronera (se empotra en una pared).
 */
public final class Piezas {
    /** Bloque de una pieza, relativo al origen; t fuerza la fila de textura si es >= 0. */
    public record B(int x, int y, int z, int forma, int giro, int t) {
        /**
         * Shorthand with t = -1, meaning the texture row follows y.
         */
        public B(int x, int y, int z, int forma, int giro) { this(x, y, z, forma, giro, -1); }
    }
    /**
     * The id prefix drives categoria, so it decides how the template snaps.
     */
    public record Tipo(String id, String nombre, List<B> bloques) {}

    /**
     * Filled once by the static block, and an int type is an index into this list, so reordering
     * entries changes what every int type used below refers to.
     */
    public static final List<Tipo> TIPOS = new ArrayList<>();

    /** ¿Es una pieza que se empotra en una pared (puerta, ventana, tronera)? */
    public static boolean saltaPiedra(int tipo) { return Piezas.categoria(tipo) == 4; }

    static {
        // 0 cimiento
        List<B> l = new ArrayList<>();
        // Foundation is 3 wide (x -1..1) by 3 deep (z 0..2), all forma 6.
        for (int x = -1; x <= 1; x++) for (int z = 0; z <= 2; z++) l.add(new B(x, 0, z, 6, 0));
        TIPOS.add(new Tipo("cimiento", "Cimiento", l));
        // 1 cimiento triangular
        l = new ArrayList<>();
        // The triangle is the full front row plus a spine of two blocks down the middle, 5 blocks
        // in all.
        for (int x = -1; x <= 1; x++) l.add(new B(x, 0, 0, 6, 0));
        l.add(new B(0, 0, 1, 6, 0)); l.add(new B(0, 0, 2, 6, 0));
        TIPOS.add(new Tipo("cimiento_tri", "Cimiento triangular", l));
        // 2 pared (sólida 3x3)
        l = new ArrayList<>();
        // A solid wall is x -1..1 across and y 0..2 up, all at z 0, as forma 4 panels.
        for (int x = -1; x <= 1; x++) for (int y = 0; y <= 2; y++) l.add(new B(x, y, 0, 4, 0));
        TIPOS.add(new Tipo("pared", "Pared", l));
        // 3 pared con hueco de puerta
        l = new ArrayList<>();
        // Leaves out x=0 at y 0 and 1, a two-high gap that encajar's door case fills from the
        // bottom row.
        for (int x = -1; x <= 1; x++) for (int y = 0; y <= 2; y++)
            if (x != 0 || y >= 2) l.add(new B(x, y, 0, 4, 0));
        TIPOS.add(new Tipo("pared_puerta", "Pared con puerta", l));
        // 4 pared con hueco de ventana
        l = new ArrayList<>();
        // Leaves out only the centre cell (x=0, y=1), the spot encajar targets for bars and
        // embrasures.
        for (int x = -1; x <= 1; x++) for (int y = 0; y <= 2; y++)
            if (x != 0 || y != 1) l.add(new B(x, y, 0, 4, 0));
        TIPOS.add(new Tipo("pared_ventana", "Pared con ventana", l));
        // 5 pared baja 3x2
        l = new ArrayList<>();
        for (int x = -1; x <= 1; x++) for (int y = 0; y <= 1; y++)
            l.add(new B(x, y, 0, 4, 0, y == 1 ? 2 : 0)); // la fila de arriba usa la textura superior
        TIPOS.add(new Tipo("pared_baja", "Pared baja", l));
        // 6 piso / techo plano 3 ancho x 3 largo
        l = new ArrayList<>();
        // A flat floor uses forma 5 and has the same footprint as the foundation, so both snap to
        // the same 3x3 grid.
        for (int x = -1; x <= 1; x++) for (int z = 0; z <= 2; z++) l.add(new B(x, 0, z, 5, 0));
        TIPOS.add(new Tipo("piso", "Piso / techo plano", l));
        // 7 piso triangular
        l = new ArrayList<>();
        for (int x = -1; x <= 1; x++) l.add(new B(x, 0, 0, 5, 0));
        l.add(new B(0, 0, 1, 5, 0)); l.add(new B(0, 0, 2, 5, 0));
        TIPOS.add(new Tipo("piso_tri", "Piso triangular", l));
        // 8 techo inclinado / rampa 3x3
        l = new ArrayList<>();
        // Each step k rises one and moves one forward, giving a slope of stairs facing f.
        for (int x = -1; x <= 1; x++) for (int k = 0; k <= 2; k++) l.add(new B(x, k, k, 3, 0));
        TIPOS.add(new Tipo("rampa", "Techo inclinado / rampa", l));
        // 9 techo a dos aguas: escalones a cada lado, bloque en el centro y losa encima
        l = new ArrayList<>();
        // The ridge runs along z. The stairs on x=-1 are turned once clockwise and those on x=1
        // three times, so they face opposite sides, with a full block and a bottom slab stacked in
        // the middle.
        for (int z = 0; z <= 2; z++) {
            l.add(new B(-1, 0, z, 3, 1)); // escalón de un lado
            l.add(new B(1, 0, z, 3, 3));  // escalón del otro lado
            l.add(new B(0, 0, z, 0, 0));  // bloque central
            l.add(new B(0, 1, z, 1, 0));  // losa en el caballete
        }
        TIPOS.add(new Tipo("techo_dos_aguas", "Techo a dos aguas", l));
        // 10 escalera
        l = new ArrayList<>();
        // Climbs three high over three rows, with forma 0 fill under the upper steps.
        l.add(new B(0, 0, 0, 3, 0));
        l.add(new B(0, 0, 1, 0, 0)); l.add(new B(0, 1, 1, 3, 0));
        l.add(new B(0, 0, 2, 0, 0)); l.add(new B(0, 1, 2, 0, 0)); l.add(new B(0, 2, 2, 3, 0));
        TIPOS.add(new Tipo("escalera", "Escalera", l));
        // 11 puerta (dos bloques de alto)
        l = new ArrayList<>();
        // estado gives y=0 the lower door half and y=1 the upper half.
        l.add(new B(0, 0, 0, 7, 0)); l.add(new B(0, 1, 0, 7, 0));
        TIPOS.add(new Tipo("puerta", "Puerta", l));
        // 12 ventana (barrotes)
        TIPOS.add(new Tipo("ventana", "Barrotes de ventana", List.of(new B(0, 0, 0, 8, 0))));
        // 13 tronera
        TIPOS.add(new Tipo("tronera", "Tronera", List.of(new B(0, 0, 0, 9, 0))));
    }

    private Piezas() {}

    /**
     * Wraps any int into range with floorMod, so -1 gives the last type (tronera) and 14 gives the
     * first.
     */
    public static Tipo tipo(int i) { return TIPOS.get(Math.floorMod(i, TIPOS.size())); }

    /**
     * Turns f clockwise g times, so g=3 is a quarter turn the other way and g <= 0 returns f
     * unchanged.
     */
    public static Direction giro(Direction f, int g) {
        Direction d = f;
        for (int i = 0; i < g; i++) d = d.getClockWise();
        return d;
    }

    /** Posición mundial de un bloque relativo a un origen y facing. */
    public static BlockPos donde(BlockPos origen, Direction f, B b) {
        // x runs along f's clockwise neighbour, z along f, and y straight up. Example: f=NORTH
        // gives der=EAST, so B(1,0,2) lands at origin + (1, 0, -2).
        Direction der = f.getClockWise();
        return origen.offset(der.getStepX() * b.x() + f.getStepX() * b.z(),
                b.y(),
                der.getStepZ() * b.x() + f.getStepZ() * b.z());
    }

    public static List<BlockPos> posiciones(int tipo, BlockPos origen, Direction f) {
        List<BlockPos> r = new ArrayList<>();
        // Positions come out in the template's block order.
        for (B b : tipo(tipo).bloques()) r.add(donde(origen, f, b));
        return r;
    }

    /** Estado que lleva cada bloque de la pieza. */
    public static BlockState estado(B b, Direction f, int nivel) {
        // The forma codes are 1 and 2 for slabs, 3 for stairs, 4 for a wall panel, 5 for floor, 6
        // for foundation, 7 for a door, and 8 and 9 for bars and embrasure. Anything else, such as
        // the 0 fill blocks, gets the plain PIEZA state. Every state carries the upgrade level.
        return switch (b.forma()) {
            case 1 -> Construccion.LOSA.get().defaultBlockState()
                    .setValue(SlabBlock.TYPE, SlabType.BOTTOM).setValue(PiezaBloque.NIVEL, nivel);
            case 2 -> Construccion.LOSA.get().defaultBlockState()
                    .setValue(SlabBlock.TYPE, SlabType.TOP).setValue(PiezaBloque.NIVEL, nivel);
            // Stairs face f turned b.giro() times clockwise.
            case 3 -> Construccion.ESCALON.get().defaultBlockState()
                    .setValue(StairBlock.FACING, giro(f, b.giro()))
                    .setValue(StairBlock.HALF, Half.BOTTOM).setValue(PiezaBloque.NIVEL, nivel);
            // TX is x shifted into 0..2 and TY is y unless t overrides it. Both are clamped to
            // 0..2.
            case 4 -> {
                // tx,ty: posición del bloque dentro de la cuadrícula 3x3 de la pared
                int tx = b.x() + 1, ty = b.t() >= 0 ? b.t() : b.y();
                yield Construccion.PANEL.get().defaultBlockState()
                        .setValue(HorizontalDirectionalBlock.FACING, f)
                        .setValue(PiezaPanel.TX, Math.max(0, Math.min(2, tx)))
                        .setValue(PiezaPanel.TY, Math.max(0, Math.min(2, ty)))
                        .setValue(PiezaBloque.NIVEL, nivel);
            }
            case 5 -> Construccion.PISO.get().defaultBlockState() // piso/techo: posición dentro de la cuadrícula
                    .setValue(HorizontalDirectionalBlock.FACING, f)
                    .setValue(PiezaPiso.TX, Math.max(0, Math.min(2, b.x() + 1)))
                    .setValue(PiezaPiso.TZ, Math.max(0, Math.min(2, b.z())))
                    .setValue(PiezaBloque.NIVEL, nivel);
            // The foundation reuses the generic block with GRID set, which is how encajar tells a
            // foundation apart from other PIEZA blocks.
            case 6 -> Construccion.PIEZA.get().defaultBlockState() // cimiento: bloque de fundación sólido
                    .setValue(PiezaBloque.GRID, true)
                    .setValue(HorizontalDirectionalBlock.FACING, f)
                    .setValue(PiezaPanel.TX, Math.max(0, Math.min(2, b.x() + 1)))
                    .setValue(PiezaBloque.TZ, Math.max(0, Math.min(2, b.z())))
                    .setValue(PiezaBloque.NIVEL, nivel);
            // The door faces opposite to f, and its half is chosen by y, so a door template must
            // put the lower half at y=0.
            case 7 -> Construccion.PUERTA.get().defaultBlockState()
                    .setValue(DoorBlock.FACING, f.getOpposite())
                    .setValue(DoorBlock.HALF, b.y() == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER)
                    .setValue(PiezaBloque.NIVEL, nivel);
            // Bars and embrasure share one block, and TRONERA is true only for forma 9.
            case 8, 9 -> Construccion.VENTANA.get().defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, f)
                    .setValue(PiezaVentana.TRONERA, b.forma() == 9)
                    .setValue(PiezaBloque.NIVEL, nivel);
            default -> Construccion.PIEZA.get().defaultBlockState().setValue(PiezaBloque.NIVEL, nivel);
        };
    }

    /** ¿Están libres todas las posiciones? */
    public static boolean libre(BlockGetter l, List<BlockPos> ps) {
        // True for an empty list; stops at the first spot that cannot be replaced.
        for (BlockPos p : ps) {
            BlockState s = l.getBlockState(p);
            if (!s.canBeReplaced()) return false;
        }
        return true;
    }

    /** ¿Se pueden poner todos los bloques? Permite los que combinan con lo ya puesto. */
    public static boolean libre(BlockGetter l, int tipo, BlockPos origen, Direction f) {
        // Walks the template directly instead of a position list; an occupied spot passes only if
        // combina accepts it.
        for (B b : tipo(tipo).bloques()) {
            BlockState s = l.getBlockState(donde(origen, f, b));
            if (s.canBeReplaced()) continue;
            if (combina(b, s)) continue;
            return false;
        }
        return true;
    }

    /** ¿El bloque de la pieza combina con este bloque ya puesto? Por ahora nunca. */
    public static boolean combina(B b, BlockState s) {
        return false;
    }

    /** Resultado del encaje dinámico: dónde va la plantilla y qué facing lleva. */
    public record Lugar(BlockPos origen, Direction f, boolean encajado) {}

    /** Categoría de encaje de una plantilla. */
    static int categoria(int tipo) {
        // Chosen by id prefix, so cimiento_tri counts as a foundation, and pared_baja,
        // pared_puerta and pared_ventana count as walls.
        String id = tipo(tipo).id();
        if (id.startsWith("cimiento")) return 0;
        if (id.startsWith("pared")) return 1;
        if (id.equals("piso") || id.equals("piso_tri")) return 2;
        if (id.equals("puerta") || id.equals("ventana") || id.equals("tronera")) return 4; // se empotran entre paredes
        return 3; // rampas, techos y escalera: grupos enteros, no se modulan
    }

    /** Dirección horizontal (f o su derecha, en cualquier sentido) más cercana al vector v. */
    private static Direction cercano(Direction f, Vec3 v) {
        // Projects v onto the right axis (dx) and the forward axis (dz) and keeps the larger, with
        // a tie going to the forward axis. Example: f=NORTH and v=(0.4,0,-0.1) give dx=0.4 and
        // dz=0.1, so the result is EAST.
        Direction der = f.getClockWise();
        double dx = v.x * der.getStepX() + v.z * der.getStepZ();
        double dz = v.x * f.getStepX() + v.z * f.getStepZ();
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? der : der.getOpposite();
        return dz > 0 ? f : f.getOpposite();
    }

    /**
     * Acople dinámico: según la categoría de la pieza y el bloque clicado, busca dónde encaja
     * la plantilla en la cuadrícula de las piezas ya puestas. Si no encaja, va junto a la cara clicada.
     */
    public static Lugar encajar(BlockGetter l, int tipo, BlockPos clic, Direction cara, Vec3 punto, Direction mira, Vec3 ojo) {
        int cat = categoria(tipo);
        // Por defecto, junto a la cara clicada; paredes y empotrables miran hacia el jugador.
        Lugar libre = new Lugar(clic.relative(cara), (cat == 1 || cat == 4) ? mira.getOpposite() : mira, false);
        // Any exception, such as reading a property the clicked state lacks, falls back to the
        // adjacent placement.
        try {
            BlockState s = l.getBlockState(clic);

            if (cat == 3) return libre; // rampas y techos: encajan como grupos, sin modular

            boolean esPiso = s.getBlock() instanceof PiezaPiso;
            boolean esCim = s.getBlock() instanceof PiezaBloque && s.getValue(PiezaBloque.GRID);
            if (esPiso || esCim) {
                Direction f = s.getValue(HorizontalDirectionalBlock.FACING);
                Direction der = f.getClockWise();
                int tx = s.getValue(PiezaPanel.TX), tz = s.getValue(PiezaPiso.TZ); // relativos
                // Undoes donde using the clicked cell's stored grid position to find the template
                // origin o, which is the centre column of row z=0. Example: f=NORTH, tx=2, tz=1
                // gives o = clic + (-1, 0, 1), which is exactly minus donde's (1, 0, -1) for
                // B(1,0,1).
                BlockPos o = clic.offset(-der.getStepX() * (tx - 1) - f.getStepX() * tz, 0,
                                         -der.getStepZ() * (tx - 1) - f.getStepZ() * tz);
                // centro is the middle cell of the 3x3, used to measure which edge the hit point
                // is nearest.
                BlockPos centro = o.relative(f);
                Vec3 rel = punto.subtract(Vec3.atCenterOf(centro));

                if (cat == 1 && cara == Direction.UP) { // muro -> apoyado en el borde de la plantilla
                    Direction e = cercano(f, rel);
                    // Two steps from the centre is one cell beyond the 3x3 edge. The wall goes
                    // there, one block up, facing back toward the centre.
                    return new Lugar(centro.relative(e, 2).above(), e.getOpposite(), true);
                }
                // Floors snap to floors and foundations to foundations. A floor snaps to a
                // foundation only through a side face.
                if ((cat == 2 && esPiso) || (cat == 0 && esCim) || (cat == 2 && esCim && cara.getAxis().isHorizontal())) {
                    // A side face picks the neighbour directly, while a top click picks the edge
                    // nearest the hit point.
                    Direction dir = cara.getAxis().isHorizontal() ? cara : cercano(f, rel);
                    // Moving o by 3 and keeping f tiles the same grid. Forward starts the next
                    // 3x3, and backward covers the three rows just behind o.
                    return new Lugar(o.relative(dir, 3), f, true);
                }
                return libre;
            }

            // Past this point only wall panels snap; anything else gets the default.
            if (!(s.getBlock() instanceof PiezaPanel)) return libre;
            Direction f = s.getValue(HorizontalDirectionalBlock.FACING);
            Direction der = f.getClockWise();
            int tx = s.getValue(PiezaPanel.TX);
            // col is the wall's centre column (tx=1) at the clicked height.
            BlockPos col = clic.offset(-der.getStepX() * (tx - 1), 0, -der.getStepZ() * (tx - 1));

            if (cat == 4) { // se empotra en el hueco de la pared
                // TY counts up from the wall's bottom row, so piso is the bottom cell of the
                // centre column.
                BlockPos piso = col.below(s.getValue(PiezaPanel.TY));
                boolean puerta = tipo(tipo).id().equals("puerta");
                // A door fills the gap from the bottom row. Bars or an embrasure go one up,
                // matching the pared_ventana hole.
                BlockPos hueco = puerta ? piso : piso.above();
                BlockState hs = l.getBlockState(hueco);
                if (!hs.canBeReplaced()) return libre;
                // The door's upper half also needs a free cell.
                if (puerta && !l.getBlockState(hueco.above()).canBeReplaced()) return libre;
                return new Lugar(hueco, f, true);
            }

            // Counts same-facing panels straight below and above the clicked block, at most 3 each
            // way, to find the stack's base and height. Example: clicking the middle row of a
            // single 3x3 wall gives abajo=1, arriba=1, alto=3.
            int abajo = 0, arriba = 0; // módulos de pared apilados alrededor del clic
            while (abajo < 3 && esPanel(l.getBlockState(clic.below(abajo + 1)), f)) abajo++;
            while (arriba < 3 && esPanel(l.getBlockState(clic.above(arriba + 1)), f)) arriba++;
            BlockPos base = col.below(abajo);
            int alto = abajo + arriba + 1;

            if (cat == 1) {
                // Stacking needs a top click on the highest panel, and the new wall starts right
                // on top of the stack.
                if (cara == Direction.UP && arriba == 0)
                    return new Lugar(base.above(alto), f, true);          // otra pared encima
                // A side click along the wall's width places the next wall 3 cells over, edge to
                // edge.
                if (cara.getAxis() == der.getAxis())
                    return new Lugar(base.relative(cara, 3), f, true);    // muro al lado
                return libre;
            }
            // The floor's origin is one cell in front of the wall's top row, so the floor extends
            // 3 cells forward at that height.
            if (cat == 2) // piso/techo: junto a la fila más alta de la pared
                return new Lugar(base.above(alto - 1).relative(f), f, true);
            return libre;
        } catch (Exception e) {
            return libre;
        }
    }

    /**
     * Only panels facing the same way count as one wall stack.
     */
    private static boolean esPanel(BlockState s, Direction f) {
        return s.getBlock() instanceof PiezaPanel && s.getValue(HorizontalDirectionalBlock.FACING) == f;
    }

    /** Nivel de mejora de una pieza colocada. */
    public static int nivelDe(BlockState s) {
        // Blocks without NIVEL count as level 0.
        return s.hasProperty(PiezaBloque.NIVEL) ? s.getValue(PiezaBloque.NIVEL) : 0;
    }

    /** ¿Es un bloque de alguna pieza? */
    public static boolean esDePieza(Block b) {
        // Covers every block class that estado produces.
        return b instanceof PiezaBloque || b instanceof PiezaLosa || b instanceof PiezaEscalon
                || b instanceof PiezaPanel || b instanceof PiezaPiso || b instanceof PiezaPuerta
                || b instanceof PiezaVentana;
    }
}
