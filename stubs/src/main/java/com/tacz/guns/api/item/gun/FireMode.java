// Stand-in for TACZ's FireMode: how a gun fires.
package com.tacz.guns.api.item.gun;

public enum FireMode {
    AUTO, SEMI, BURST, UNKNOWN
}
