// Stand-in for NeoForge's ModList: which mod ids are loaded (the two mods here, plus any the host adds).
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("clubzcore");
        loaded.add("createcluboptimized");
    }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** The host marks another mod id as present. */
    public void add(String modId) { loaded.add(modId); }
}
