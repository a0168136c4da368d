/*
 * Sends a chunk-with-light packet to one client as a series of compressed custom-payload
 * fragments. encode turns the packet into bytes using the player's registry access and refuses
 * anything over MAX_BYTES before deflating it. send then slices the compressed bytes into
 * PART_BYTES pieces, each tagged with a session, a transfer number, its index and the total count,
 * so the pieces of one transfer can be grouped and ordered. CODEC writes and reads these fields in
 * one fixed order and rejects fragments larger than send produces.
 */
package dev.peltatec.mobilenetworksiot.network;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public record RemoteChunkPayload(UUID session, int transfer, int part, int count, byte[] bytes) implements CustomPacketPayload {
    /**
     * 240 KiB per fragment; a fragment body longer than this fails to decode.
     */
    public static final int PART_BYTES = 245760;
    /**
     * 8 MiB cap on the uncompressed packet, checked in encode before compression.
     */
    public static final int MAX_BYTES = 8388608;
    public static final CustomPacketPayload.Type<RemoteChunkPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "camera_chunk"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteChunkPayload> CODEC = StreamCodec.of((b, p) -> {
        b.writeUUID(p.session);
        b.writeVarInt(p.transfer);
        b.writeVarInt(p.part);
        b.writeVarInt(p.count);
        b.writeByteArray(p.bytes);
    }, b2 -> {
        UUID session = b2.readUUID();
        int transfer = b2.readVarInt();
        int part = b2.readVarInt();
        int count = b2.readVarInt();
        // Reject fragment headers that could not come from send()
        if (count < 1 || count > 35 || part < 0 || part >= count) {
            throw new IllegalArgumentException("Invalid camera chunk fragment");
        }
        // The length limit makes readByteArray reject a body over PART_BYTES instead of allocating
        // whatever length the stream claims.
        return new RemoteChunkPayload(session, transfer, part, count, b2.readByteArray(PART_BYTES));
    });

    public CustomPacketPayload.Type<RemoteChunkPayload> type() {
        return TYPE;
    }

    public static byte[] encode(ServerPlayer player, ClientboundLevelChunkWithLightPacket packet) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        try {
            ClientboundLevelChunkWithLightPacket.STREAM_CODEC.encode(buffer, packet);
            if (buffer.readableBytes() > MAX_BYTES) {
                throw new IllegalArgumentException("Camera chunk too large");
            }
            byte[] raw = new byte[buffer.readableBytes()];
            buffer.readBytes(raw);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Level 1 is the fastest deflate setting; end() in the finally block frees the
            // deflater's native memory whether or not compression succeeds.
            Deflater deflater = new Deflater(1);
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(out, deflater)) {
                deflate.write(raw);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                deflater.end();
            }
            return out.toByteArray();
        } finally {
            // The Netty buffer is reference-counted, so it is released here on both the success
            // path and the exception path.
            buffer.release();
        }
    }

    public static void send(ServerPlayer player, UUID session, int transfer, byte[] data) {
        // Ceiling division: 500000 bytes gives (500000 + 245759) / 245760 = 3 parts of 245760,
        // 245760 and 8480 bytes; an empty array gives zero parts, and nothing is sent.
        int count = (data.length + PART_BYTES - 1) / PART_BYTES;
        for (int part = 0; part < count; part++) {
            byte[] bytes = Arrays.copyOfRange(data, part * PART_BYTES, Math.min(data.length, (part + 1) * PART_BYTES));
            PacketDistributor.sendToPlayer(player, new RemoteChunkPayload(session, transfer, part, count, bytes), new CustomPacketPayload[0]);
        }
    }
}
