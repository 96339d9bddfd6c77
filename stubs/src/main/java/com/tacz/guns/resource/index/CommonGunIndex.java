// Stand-in for TACZ's CommonGunIndex: what a gun pack says about one gun (its type and data).
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.pojo.data.gun.GunData;

public record CommonGunIndex(String type, GunData gunData) {
    public String getType() { return type; }

    public GunData getGunData() { return gunData; }
}
