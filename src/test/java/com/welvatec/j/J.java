/*
 * Reflection helpers for the tests that read or set a field by name, either static or on a given
 * object. Any failed lookup or access comes back as an unchecked IllegalStateException. png builds
 * a screenshot path inside the game directory's capturas folder.
 */
package com.welvatec.j;

import java.io.File;
import java.lang.reflect.Field;

import net.neoforged.fml.loading.FMLPaths;

/** Small helpers of area J's tests. */
final class J {
    private J() {}

    static File png(String nombre) {
        return FMLPaths.GAMEDIR.get().resolve("capturas").resolve(nombre).toFile();
    }

    @SuppressWarnings("unchecked")
    static <T> T estatico(Class<?> c, String nombre) {
        // A null target reads a static field, because Field.get ignores its object argument for
        // statics.
        return campoDe(c, null, nombre);
    }

    static <T> T campo(Object o, String nombre) {
        // Only fields declared on the object's own runtime class are found here, not inherited
        // ones.
        return campoDe(o.getClass(), o, nombre);
    }

    static void fijarEstatico(Class<?> c, String nombre, Object valor) {
        try {
            Field f = c.getDeclaredField(nombre);
            f.setAccessible(true);
            f.set(null, valor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void fijar(Object o, String nombre, Object valor) {
        try {
            // Looks one class up, which suits an anonymous subclass such as new ParticulasMixin()
            // {}, whose fields are declared in the class it extends. A field declared on the
            // object's own class is not found here.
            Field f = o.getClass().getSuperclass().getDeclaredField(nombre);
            f.setAccessible(true);
            f.set(o, valor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T campoDe(Class<?> c, Object o, String nombre) {
        try {
            Field f = c.getDeclaredField(nombre);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
