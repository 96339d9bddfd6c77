// Stand-in for TACZ's ShootResult: the outcome of a shot.
package com.tacz.guns.api.entity;

public enum ShootResult {
    SUCCESS, NOT_DRAW, CANCELLED
}
