// Stand-in for DataFixerUpper's JavaOps: the format whose values are the plain Java values themselves.
package com.mojang.serialization;

public final class JavaOps implements DynamicOps<Object> {
    public static final JavaOps INSTANCE = new JavaOps();

    private JavaOps() {}

    @Override public Object fromJava(Object plain) { return plain; }

    @Override public Object toJava(Object value) { return value; }

    @Override public String toString() { return "Java"; }
}
