// Stand-in for TACZ's Bolt: a gun's bolt kind.
package com.tacz.guns.resource.pojo.data.gun;

public enum Bolt {
    OPEN_BOLT, CLOSED_BOLT, MANUAL_ACTION
}
