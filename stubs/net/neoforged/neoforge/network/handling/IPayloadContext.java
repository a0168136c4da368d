// Stand-in for NeoForge's IPayloadContext (net.neoforged.neoforge.network.handling): who sent a payload and how to
// answer; work enqueued here runs at once (client and server share one thread in this stand-in).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    // Sends a payload back the way this one came.
    void reply(CustomPacketPayload payload);

    default CompletableFuture<Void> enqueueWork(Runnable task) {
        try {
            task.run();
            return CompletableFuture.completedFuture(null);
        } catch (Throwable e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    default <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
        try {
            return CompletableFuture.completedFuture(task.get());
        } catch (Throwable e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
