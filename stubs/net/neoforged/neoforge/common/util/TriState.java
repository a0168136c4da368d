// Stand-in for NeoForge's TriState (net.neoforged.neoforge.common.util): allow, default or deny.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE;
}
