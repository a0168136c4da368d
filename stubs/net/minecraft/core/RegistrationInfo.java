// Stand-in for Minecraft's RegistrationInfo (net.minecraft.core): extra data of a registration (unused by the stand-in).
package net.minecraft.core;

public record RegistrationInfo(java.util.Optional<Object> knownPackInfo, Object lifecycle) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(java.util.Optional.empty(), null);
}
