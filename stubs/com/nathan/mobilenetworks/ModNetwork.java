// Stand-in for Mobile Networks' ModNetwork (com.nathan.mobilenetworks): its payloads and the phone-in-inventory check.
package com.nathan.mobilenetworks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModNetwork {
    /** Messages the client phone received, oldest first (the phone's inbox). */
    public static final List<MessageClientPayload> CLIENT_MESSAGES = new ArrayList<>();

    private ModNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("1");
        registrar.playToClient(MessageClientPayload.TYPE, MessageClientPayload.CODEC,
                (message, context) -> context.enqueueWork(() -> CLIENT_MESSAGES.add(message)));
    }

    /** True when a mobile phone is anywhere in the player's inventory. */
    public static boolean hasPhone(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).is(MobileNetworks.MOBILE_PHONE.get())) return true;
        }
        return false;
    }

    /** A text message shown on the client's phone. */
    public record MessageClientPayload(String sender, String title, String text, boolean system)
            implements CustomPacketPayload {
        public static final Type<MessageClientPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath(MobileNetworks.MODID, "message_client"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MessageClientPayload> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeUtf(m.sender); buf.writeUtf(m.title); buf.writeUtf(m.text); buf.writeBoolean(m.system); },
                buf -> new MessageClientPayload(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readBoolean()));

        @Override
        public Type<MessageClientPayload> type() {
            return TYPE;
        }
    }
}
