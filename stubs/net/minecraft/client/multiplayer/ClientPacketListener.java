// Stand-in for Minecraft's ClientPacketListener (net.minecraft.client.multiplayer): the client's connection state (registries, own profile).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.RegistryAccess;

public class ClientPacketListener {
    private final RegistryAccess.Frozen registryAccess;
    private final GameProfile localGameProfile;

    /** Stand-in constructor: the real one takes the network connection and login cookie. */
    public ClientPacketListener(RegistryAccess.Frozen registryAccess, GameProfile localGameProfile) {
        this.registryAccess = registryAccess;
        this.localGameProfile = localGameProfile;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }
}
