// Stand-in for the game's TransferState: data carried across a server transfer (never used here).
package net.minecraft.client.multiplayer;

public class TransferState {
}
