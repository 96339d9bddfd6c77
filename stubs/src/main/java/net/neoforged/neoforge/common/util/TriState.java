// Stand-in for NeoForge's TriState: yes, no, or leave the default.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE
}
