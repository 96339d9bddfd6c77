// Stand-in for the game's Brain: a villager's memories (walk and look targets), kept in a map.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memorias = new HashMap<>();

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) memorias.remove(type);
        else memorias.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) { return Optional.ofNullable((U) memorias.get(type)); }

    public void eraseMemory(MemoryModuleType<?> type) { memorias.remove(type); }
}
