// Stand-in for TACZ's GunData: a gun's magazine size, ammo, bolt and fire modes.
package com.tacz.guns.resource.pojo.data.gun;

import java.util.List;

import com.tacz.guns.api.item.gun.FireMode;

import net.minecraft.resources.ResourceLocation;

public record GunData(ResourceLocation ammoId, int ammoAmount, Bolt bolt, List<FireMode> fireModeSet) {
    public ResourceLocation getAmmoId() { return ammoId; }

    public int getAmmoAmount() { return ammoAmount; }

    public Bolt getBolt() { return bolt; }

    public List<FireMode> getFireModeSet() { return fireModeSet; }
}
