package dev.peltatec.mobilenetworksiot.integration;

import com.nathan.mobilenetworks.AntennaKind;
import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.MobileNetworks;
import com.nathan.mobilenetworks.SignalTier;

import dev.peltatec.mobilenetworksiot.TestHost;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** The integration tests' signal: the player's phone on network "net", covered by an antenna at the origin. */
final class Phone {
    private Phone() {}

    static void coverage(ServerPlayer p) {
        var data = MobileNetworkData.get(TestHost.level);
        if (data.networkName("net").isEmpty()) data.createNetwork("net", "Net", p.getUUID());
        data.selectNetwork(p.getUUID(), "net");
        data.addAntenna("tower", TestHost.level.dimension().location().toString(), BlockPos.ZERO, AntennaKind.DIAMOND, SignalTier.FIVE_G_PLUS, "net");
        p.getInventory().setItem(35, new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
    }
}
