/*
 * Builds a private client-side level that mirrors a remote camera's surroundings and renders it
 * into an off-screen texture shown on a television. The constructor creates the level, its
 * renderer, a camera and an invisible marker used as the eye, and registers the render target as a
 * texture. Server data arrives through receive (frame state and entity lists) and receiveChunk
 * (compressed terrain fragments). Complete fragment sets are queued and decoded later by terrain
 * within a deadline, and tick acknowledges completed transfers. Both terrain and render run their
 * work inside inRemoteContext, which swaps the global client singletons to this feed's objects and
 * restores them afterwards. After close, or after any decode failure, receive, tick, render,
 * receiveChunk and terrain do nothing.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.logging.LogUtils;

import dev.peltatec.mobilenetworksiot.miner.AutomationEntity;
import dev.peltatec.mobilenetworksiot.mixin.GameRendererAccessor;
import dev.peltatec.mobilenetworksiot.mixin.LevelRendererResources;
import dev.peltatec.mobilenetworksiot.mixin.MinecraftAccessor;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.network.RemoteChunkPayload;
import dev.peltatec.mobilenetworksiot.television.TelevisionFrameBudget;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SectionBufferBuilderPool;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/** the complete second client-side level used to draw one television image. */
public final class TelevisionFeed implements AutoCloseable {
    public final UUID television;
    /**
     * Names the registered texture, filters incoming chunk payloads and is sent with every
     * acknowledgement request.
     */
    public final UUID sessionId;
    public final int slot;

    private final ClientLevel playerLevel;
    private ClientLevel viewLevel;
    private LevelRenderer viewRenderer;
    /**
     * Selected as the active section buffer pool only while inRemoteContext runs, and retired
     * together with the section dispatcher in close.
     */
    private final SectionBufferBuilderPool terrainBuffers = CameraTerrainBuffers.televisionPool();
    private Camera viewCamera;
    private Entity eye;
    /**
     * Device tag from the latest frame; deviceId reads its "id", and the constructor reads its
     * "position" and "dimension".
     */
    private CompoundTag current;
    private Vec3 lensPosition;
    private float lensYaw;
    private float lensPitch;
    private int viewDistance;
    /**
     * Counts every applied chunk packet, including repeats of the same position; render uses it to
     * decide when the image holds real terrain.
     */
    private int receivedChunks;
    /**
     * Highest decoded transfer number plus one, e.g. after transfers 0, 1 and 2 it is 3;
     * sentAcknowledgement is the last value sent, and tick sends only when the two differ.
     */
    private int completedTransfers;
    private int sentAcknowledgement;
    private boolean daylightCycle;
    /**
     * Set by decodeTerrain on any error and never cleared, so viewing stays false from then on.
     */
    private boolean failed;
    /**
     * Both maps are keyed by the server's source entity id; fragments is keyed by transfer number
     * and holds part arrays until every slot is filled.
     */
    private final Map<Integer, RemoteMotion> motions = new HashMap<>();
    private final Map<Integer, Entity> replicas = new HashMap<>();
    private final Map<Integer, byte[][]> fragments = new HashMap<>();

    private record TerrainTransfer(int transfer, byte[][] parts) {}
    /**
     * Fully received transfers in completion order, decoded first-in first-out by terrain.
     */
    private final ArrayDeque<TerrainTransfer> terrainQueue = new ArrayDeque<>();

    public final RenderTarget target;
    public final ResourceLocation texture;
    /**
     * Becomes true after the first frame rendered once at least one chunk has been applied.
     */
    public boolean rendered;
    private final TelevisionFrameBudget frameBudget = new TelevisionFrameBudget();

    /**
     * Both overloads only ask the frame budget whether a new frame is due; render itself calls
     * acquire.
     */
    public boolean ready(long now) {
        return frameBudget.ready(now);
    }

    public boolean ready(long now, boolean focused) {
        return frameBudget.ready(now, focused);
    }

    /**
     * Distinct chunk positions applied so far, so a chunk sent twice counts once here but twice in
     * receivedChunks.
     */
    private final Set<ChunkPos> loadedChunks = new HashSet<>();

    public int renderedFrames;
    private final LightTexture lightTexture;

    public int terrainChunks() {
        return loadedChunks.size();
    }

    public int terrainRadius() {
        return viewDistance;
    }

    public UUID deviceId() {
        return current.getUUID("id");
    }

    /** Render sections in this remote view. */
    public int compiledSections() {
        return viewRenderer == null ? 0 : viewRenderer.countRenderedSections();
    }

    /** upload completed compiled-section meshes for this separate remote camera. */
    public void serviceTerrain() {
        if (viewRenderer != null && viewRenderer.getSectionRenderDispatcher() != null)
            viewRenderer.getSectionRenderDispatcher().uploadAllPendingUploads();
    }

    /**
     * Reports 0 when there is no renderer or section dispatcher, otherwise the dispatcher's count
     * of meshes still waiting to upload.
     */
    public int pendingUploads() {
        return viewRenderer == null || viewRenderer.getSectionRenderDispatcher() == null ? 0
                : viewRenderer.getSectionRenderDispatcher().getToUpload();
    }

    /** exposes this feed's own GPU target as a registered texture. */
    static final class FrameTexture extends AbstractTexture {
        /**
         * The texture owns no GL id of its own: getId returns the target's colour texture, so the
         * registered texture always shows whatever was last rendered into target.
         */
        private final RenderTarget target;

        FrameTexture(RenderTarget target) {
            this.target = target;
        }

        @Override
        public int getId() {
            return target.getColorTextureId();
        }

        @Override
        public void load(ResourceManager resources) {}

        /**
         * releaseId and close do nothing, so releasing the texture leaves the target intact; the
         * feed's close frees it with destroyBuffers.
         */
        @Override
        public void releaseId() {}

        @Override
        public void close() {}
    }

    /**
     * Reads the setup tag from the server; the renderer is created before the level because
     * ClientLevel takes it, and environment and the marker both need viewLevel to exist.
     */
    public TelevisionFeed(CompoundTag t) {
        var mc = Minecraft.getInstance();
        television = t.getUUID("tv");
        slot = t.getInt("slot");
        sessionId = t.getUUID("session");
        this.lightTexture = new LightTexture(mc.gameRenderer, mc);
        playerLevel = mc.level;
        current = t.getCompound("device");
        // Fixed-size target with a depth buffer, sized by the frame budget's WIDTH and HEIGHT.
        target = new TextureTarget(TelevisionFrameBudget.WIDTH, TelevisionFrameBudget.HEIGHT, true, Minecraft.ON_OSX);
        target.setClearColor(0, 0, 0, 1);
        texture = ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "tv/" + sessionId);
        mc.getTextureManager().register(texture, new FrameTexture(target));
        // Clamped to 2..32 chunks, e.g. 0 becomes 2 and 48 becomes 32.
        viewDistance = Math.max(2, Math.min(32, t.getInt("viewDistance")));
        sentAcknowledgement = 0;
        completedTransfers = 0;
        receivedChunks = 0;
        viewCamera = new Camera();
        viewRenderer = new LevelRenderer(mc, mc.getEntityRenderDispatcher(),
                mc.getBlockEntityRenderDispatcher(), mc.renderBuffers());
        // An unknown difficulty name makes byName return null, and NORMAL is used instead.
        viewLevel = new ClientLevel(mc.getConnection(), new ClientLevel.ClientLevelData(
                Objects.requireNonNullElse(Difficulty.byName(t.getString("difficulty")), Difficulty.NORMAL),
                t.getBoolean("hardcore"), t.getBoolean("flat")),
                ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.parse(current.getString("dimension"))),
                mc.getConnection().registryAccess().registryOrThrow(Registries.DIMENSION_TYPE)
                        .getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                                ResourceLocation.parse(t.getString("dimensionType")))),
                viewDistance, 0, mc::getProfiler, viewRenderer, t.getBoolean("debug"), 0);
        environment(t);
        var cameraPos = BlockPos.of(current.getLong("position"));
        // Shifting by 4 converts block to chunk coordinates, rounding toward negative infinity,
        // e.g. block x = -1 gives chunk -1.
        viewLevel.getChunkSource().updateViewCenter(cameraPos.getX() >> 4, cameraPos.getZ() >> 4);
        lensPosition = new Vec3(t.getDouble("eyeX"), t.getDouble("eyeY"), t.getDouble("eyeZ"));
        lensYaw = t.getFloat("yaw");
        lensPitch = t.getFloat("pitch");
        // The marker is the camera entity: invisible, without gravity or physics so it stays at
        // the lens; setOldPosAndRot copies the pose into the previous pose so the first frame does
        // not interpolate from the origin.
        var marker = new Marker(EntityType.MARKER, viewLevel);
        marker.setInvisible(true);
        marker.setNoGravity(true);
        marker.noPhysics = true;
        marker.moveTo(lensPosition.x, lensPosition.y, lensPosition.z, lensYaw, lensPitch);
        marker.setYHeadRot(lensYaw);
        marker.setOldPosAndRot();
        eye = marker;
        // The renderer is attached while the client's level, renderer and camera point at this
        // feed, the same context render uses.
        inRemoteContext(() -> {
            viewRenderer.setLevel(viewLevel);
            viewRenderer.initOutline();
        });
        // Matches the renderer's framebuffers to the television target instead of the game window.
        viewRenderer.resize(target.width, target.height);
    }

    /**
     * False after close nulls viewLevel or after a decode failure.
     */
    private boolean viewing() {
        return viewLevel != null && !failed;
    }

    /** applies a frame or entity update sent by the server. */
    public void receive(CompoundTag data) {
        if (!viewing())
            return;
        // Only the kinds "frame" and "entities" are handled; any other kind is ignored.
        if (data.getString("kind").equals("frame")) {
            // Same 2..32 clamp as the constructor; the chunk source radius is only updated when
            // the value actually changes.
            int radius = Math.max(2, Math.min(32, data.getInt("viewDistance")));
            if (viewDistance != radius) {
                viewDistance = radius;
                viewLevel.getChunkSource().updateViewRadius(radius);
            }
            current = data.getCompound("device");
            environment(data);
            // The eye pose is updated only when the frame carries eyeX; resetting the old pose
            // makes the camera jump to the new position instead of sweeping toward it.
            if (data.contains("eyeX")) {
                lensPosition = new Vec3(data.getDouble("eyeX"), data.getDouble("eyeY"), data.getDouble("eyeZ"));
                lensYaw = data.getFloat("yaw");
                lensPitch = data.getFloat("pitch");
                eye.moveTo(lensPosition.x, lensPosition.y, lensPosition.z, lensYaw, lensPitch);
                eye.setOldPosAndRot();
            }
        } else if (data.getString("kind").equals("entities"))
            updateEntities(data.getList("entities", Tag.TAG_COMPOUND));
    }

    /** called every client tick while this feed is alive. */
    public void tick() {
        if (!viewing())
            return;
        // Sends one acknowledgement per change of completedTransfers rather than one per tick.
        if (completedTransfers != sentAcknowledgement) {
            var ack = new CompoundTag();
            ack.putInt("completed", completedTransfers);
            IoTNetwork.request("tvAck", sessionId, ack);
            sentAcknowledgement = completedTransfers;
        }
        // Time advances locally between frames; day time only when the daylight cycle is on, and
        // every frame's environment call resets both to the server's values.
        viewLevel.setGameTime(viewLevel.getGameTime() + 1);
        if (daylightCycle)
            viewLevel.setDayTime(viewLevel.getDayTime() + 1);
        viewRenderer.tick();
        lightTexture.tick();
    }

    public void render(GameRenderer renderer, DeltaTracker partialTicks) {
        render(renderer, partialTicks, true);
    }

    /** renders the remote world into target, then restores the player's normal render target. */
    public void render(GameRenderer renderer, DeltaTracker partialTicks, boolean interactiveScreen) {
        if (!viewing())
            return;
        // When the budget refuses, nothing is drawn and the texture keeps showing the previous
        // image.
        if (!frameBudget.acquire(System.nanoTime(), interactiveScreen))
            return;
        var mc = Minecraft.getInstance();
        var previousTarget = mc.getMainRenderTarget();
        MinecraftAccessor minecraft = (MinecraftAccessor) mc;
        // The local player's spinning effect is zeroed for the remote render and restored in
        // finally, so it does not carry into the television image.
        float oldSpin = mc.player.spinningEffectIntensity;
        float previousOldSpin = mc.player.oSpinningEffectIntensity;
        try {
            // Raised for the whole remote render and always lowered in finally, even if rendering
            // throws.
            TelevisionClient.rendering = true;
            minecraft.iot$setMainRenderTarget(target);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);
            mc.player.oSpinningEffectIntensity = 0;
            mc.player.spinningEffectIntensity = 0;
            // Entity poses are sampled first, then sky brightness and queued light updates,
            // including section light queued by applyChunk, are applied before the level is drawn.
            inRemoteContext(() -> {
                presentEntities(System.nanoTime());
                viewLevel.updateSkyBrightness();
                viewLevel.pollLightUpdates();
                viewLevel.getChunkSource().getLightEngine().runLightUpdates();
                renderer.renderLevel(partialTicks);
            });
            // A frame drawn before any chunk arrived does not count as rendered.
            rendered = receivedChunks > 0;
            ++renderedFrames;
        } finally {
            mc.player.spinningEffectIntensity = oldSpin;
            mc.player.oSpinningEffectIntensity = previousOldSpin;
            minecraft.iot$setMainRenderTarget(previousTarget);
            previousTarget.bindWrite(true);
            TelevisionClient.rendering = false;
        }
    }

    /**
     * Detaches the feed's private level from its renderer before posting its unload event,
     * then frees the feed's GPU resources.
     */
    @Override
    public void close() {
        // Returns at once when already closed, so close can be called more than once.
        if (viewLevel == null)
            return;
        // The dispatcher is captured before the renderer is closed because it is retired together
        // with this feed's buffer pool.
        var compiledSections = viewRenderer.getSectionRenderDispatcher();
        viewRenderer.setLevel(null);
        viewRenderer.close();
        CameraTerrainBuffers.retire(terrainBuffers, compiledSections);
        var resources = (LevelRendererResources) viewRenderer;
        // The sky, star, dark and cloud vertex buffers are read through the accessor and closed
        // individually; null ones are skipped.
        for (var buffer : new VertexBuffer[] {resources.iot$stars(),
                resources.iot$sky(), resources.iot$dark(), resources.iot$clouds()})
            if (buffer != null)
                buffer.close();
        // The unload event is posted only after the renderer has let go of the level.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(viewLevel));
        Minecraft.getInstance().getTextureManager().release(texture);
        target.destroyBuffers();
        // Nulling the level makes viewing false and turns any later close into a no-op.
        viewLevel = null;
        lightTexture.close();
        replicas.clear();
        motions.clear();
        fragments.clear();
        terrainQueue.clear();
    }

    /** temporarily swaps every world-dependent client singleton to the remote level while render runs. */
    private void inRemoteContext(Runnable render) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        var localRenderer = mc.levelRenderer;
        var cameraEntity = mc.getCameraEntity();
        var cameraType = mc.options.getCameraType();
        var chunkPriority = mc.options.prioritizeChunkUpdates().get();
        // select returns the previously active pool, which finally puts back.
        var mainBuffers = CameraTerrainBuffers.select(terrainBuffers);
        boolean renderingRemote = IoTClient.renderingRemote;
        var oldLens = IoTClient.lensPosition;
        float oldYaw = IoTClient.lensYaw;
        float oldPitch = IoTClient.lensPitch;
        int oldDistance = IoTClient.viewDistance;
        // IoTClient's lens fields are set to this feed's lens for the duration and restored
        // afterwards, so a nested call restores the outer values.
        IoTClient.renderingRemote = true;
        IoTClient.lensPosition = lensPosition;
        IoTClient.lensYaw = lensYaw;
        IoTClient.lensPitch = lensPitch;
        IoTClient.viewDistance = viewDistance;
        var localCamera = mc.gameRenderer.getMainCamera();
        // When called from render this already holds target, so the finally here leaves target
        // bound; render's own finally then restores the player's target.
        var mainOutput = mc.getMainRenderTarget();
        var localLightTexture = mc.gameRenderer.lightTexture();
        // Saved and put back so the player's crosshair hit and picked entity after the call are
        // what they were before.
        var viewingTarget = mc.hitResult;
        var viewingEntity = mc.crosshairPickEntity;
        try {
            mc.level = viewLevel;
            ((MinecraftAccessor) mc).iot$setMainRenderTarget(target);
            ((GameRendererAccessor) mc.gameRenderer).iot$setLightTexture(lightTexture);
            ((MinecraftAccessor) mc).iot$setLevelRenderer(viewRenderer);
            ((MinecraftAccessor) mc).iot$setCameraEntity(eye);
            // First-person view from the marker eye, with chunk update prioritization switched off
            // for the remote renderer.
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.options.prioritizeChunkUpdates().set(PrioritizeChunkUpdates.NONE);
            ((GameRendererAccessor) mc.gameRenderer).iot$setCamera(viewCamera);
            mc.getEntityRenderDispatcher().setLevel(viewLevel);
            mc.getBlockEntityRenderDispatcher().setLevel(viewLevel);
            render.run();
        } finally {
            // Every singleton swapped above is restored in finally, so an exception inside render
            // still leaves the client on the player's level.
            mc.level = level;
            ((MinecraftAccessor) mc).iot$setMainRenderTarget(mainOutput);
            ((GameRendererAccessor) mc.gameRenderer).iot$setLightTexture(localLightTexture);
            ((MinecraftAccessor) mc).iot$setLevelRenderer(localRenderer);
            ((MinecraftAccessor) mc).iot$setCameraEntity(cameraEntity);
            mc.options.setCameraType(cameraType);
            mc.options.prioritizeChunkUpdates().set(chunkPriority);
            ((GameRendererAccessor) mc.gameRenderer).iot$setCamera(localCamera);
            mc.hitResult = viewingTarget;
            mc.crosshairPickEntity = viewingEntity;
            mc.getEntityRenderDispatcher().setLevel(level);
            mc.getBlockEntityRenderDispatcher().setLevel(level);
            CameraTerrainBuffers.select(mainBuffers);
            IoTClient.renderingRemote = renderingRemote;
            IoTClient.lensPosition = oldLens;
            IoTClient.lensYaw = oldYaw;
            IoTClient.lensPitch = oldPitch;
            IoTClient.viewDistance = oldDistance;
            // Re-derives the local camera's pose from the restored level and camera entity at the
            // current partial tick; skipped when there is no level or camera entity.
            if (level != null && cameraEntity != null)
                localCamera.setup(level, cameraEntity, !cameraType.isFirstPerson(), cameraType.isMirrored(),
                        mc.getTimer().getGameTimeDeltaPartialTick(false));
        }
    }

    /** receives and queues one selected-camera terrain fragment. Decoding happens in terrain(). */
    public void receiveChunk(RemoteChunkPayload payload) {
        if (!viewing())
            return;
        // Payloads for another session are dropped.
        if (!payload.session().equals(sessionId))
            return;
        // Requires a positive part count and a part index in 0..count-1.
        if (payload.count() <= 0 || payload.part() < 0 || payload.part() >= payload.count())
            return;
        // at most 16 incomplete transfers are buffered at once.
        if (fragments.size() >= 16 && !fragments.containsKey(payload.transfer()))
            return;
        // The parts array is sized by the first fragment seen for a transfer; a later fragment
        // claiming a different count is dropped.
        byte[][] parts = fragments.computeIfAbsent(payload.transfer(), ignored -> new byte[payload.count()][]);
        if (parts.length != payload.count())
            return;
        // A repeated part simply overwrites the earlier bytes.
        parts[payload.part()] = payload.bytes();
        // With count 3, parts 0 and 2 leave slot 1 null and the transfer waits; part 1 completes
        // it.
        for (byte[] part : parts)
            if (part == null)
                return;
        // Removing the completed transfer frees one of the 16 buffering slots.
        fragments.remove(payload.transfer());
        terrainQueue.addLast(new TerrainTransfer(payload.transfer(), parts));
    }

    /** decodes only bounded work before the nanosecond deadline expires. */
    public void terrain(long deadline) {
        if (!viewing() || terrainQueue.isEmpty())
            return;
        // Only switch the process-global client singletons to this remote level while the bytes
        // are actually being decoded.
        inRemoteContext(() -> {
            int applied = 0;
            // At most 4 transfers per call; the deadline is checked before each one, so a decode
            // that starts in time may finish after it, and a failure stops the loop through
            // viewing.
            while (viewing() && !terrainQueue.isEmpty() && applied++ < 4 && System.nanoTime() < deadline)
                decodeTerrain(terrainQueue.removeFirst());
        });
    }

    private void decodeTerrain(TerrainTransfer transfer) {
        try {
            var compressed = new ByteArrayOutputStream();
            // Parts are joined in index order and inflated as one zlib stream.
            for (byte[] part : transfer.parts())
                compressed.write(part);
            byte[] chunkData;
            try (InflaterInputStream reader = new InflaterInputStream(new ByteArrayInputStream(compressed.toByteArray()))) {
                // read one byte past the 8 MiB limit to detect oversized payloads
                chunkData = reader.readNBytes(RemoteChunkPayload.MAX_BYTES + 1);
                if (chunkData.length > RemoteChunkPayload.MAX_BYTES)
                    throw new IOException("Camera chunk too large");
            }
            // Decoded with the remote level's registries, not the player's.
            var buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(chunkData), viewLevel.registryAccess());
            try {
                applyChunk(ClientboundLevelChunkWithLightPacket.STREAM_CODEC.decode(buffer));
                // Taking the maximum keeps the acknowledgement from going backwards, e.g. transfer
                // 5 then transfer 3 leaves it at 6.
                completedTransfers = Math.max(completedTransfers, transfer.transfer() + 1);
            } finally {
                // The wrapped buffer is released even when decoding throws.
                buffer.release();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure ends the feed: it is marked failed and TelevisionClient is told, so no
            // further acknowledgements or frames follow.
            LogUtils.getLogger().error("Cannot decode IoT camera terrain", e);
            failed = true;
            TelevisionClient.failed(this);
        }
    }

    private void applyChunk(ClientboundLevelChunkWithLightPacket packet) {
        int x = packet.getX();
        int z = packet.getZ();
        var data = packet.getChunkData();
        var chunk = viewLevel.getChunkSource().replaceWithPacketData(x, z, data.getReadBuffer(),
                data.getHeightmaps(), data.getBlockEntitiesTagsConsumer(x, z));
        // When the chunk source returns no chunk, the packet's light and section updates are not
        // applied and nothing is counted.
        if (chunk == null)
            return;
        loadedChunks.add(new ChunkPos(x, z));
        ++receivedChunks;
        var engine = viewLevel.getChunkSource().getLightEngine();
        var light = packet.getLightData();
        // Sky light is queued before block light; each call consumes its own update iterator.
        lightSections(x, z, LightLayer.SKY, light.getSkyYMask(), light.getEmptySkyYMask(), light.getSkyUpdates().iterator());
        lightSections(x, z, LightLayer.BLOCK, light.getBlockYMask(), light.getEmptyBlockYMask(), light.getBlockUpdates().iterator());
        // Each section reports whether it is all air to the light engine and is marked dirty with
        // its neighbours so its mesh is rebuilt.
        for (int i = 0; i < chunk.getSections().length; ++i) {
            int y = viewLevel.getSectionYFromSectionIndex(i);
            engine.updateSectionStatus(SectionPos.of(x, y, z), chunk.getSections()[i].hasOnlyAir());
            viewLevel.setSectionDirtyWithNeighbors(x, y, z);
        }
        engine.setLightEnabled(new ChunkPos(x, z), true);
    }

    private void lightSections(int x, int z, LightLayer layer, BitSet mask, BitSet empty,
            Iterator<byte[]> updates) {
        var engine = viewLevel.getChunkSource().getLightEngine();
        // Bit i stands for light section minLightSection + i, e.g. with a minimum of -5, bit 0 is
        // section y = -5.
        for (int i = 0; i < engine.getLightSectionCount(); ++i)
            if (mask.get(i) || empty.get(i)) {
                int y = engine.getMinLightSection() + i;
                // A mask bit takes the next update array in ascending bit order, cloned; an empty
                // bit gets an empty layer, so the iterator must hold one array per set mask bit.
                engine.queueSectionData(layer, SectionPos.of(x, y, z), mask.get(i)
                        ? new DataLayer(updates.next().clone()) : new DataLayer());
                viewLevel.setSectionDirtyWithNeighbors(x, y, z);
            }
    }

    private void environment(CompoundTag data) {
        viewLevel.setGameTime(data.getLong("gameTime"));
        viewLevel.setDayTime(data.getLong("dayTime"));
        viewLevel.setRainLevel(data.getFloat("rain"));
        viewLevel.setThunderLevel(data.getFloat("thunder"));
        // Read by tick to decide whether day time advances between frames.
        daylightCycle = data.getBoolean("daylightCycle");
    }

    /** applies each replica's sampled motion pose for the current frame. */
    private void presentEntities(long now) {
        // Replicas without a motion record are left in their current pose.
        for (var replica : replicas.entrySet()) {
            RemoteMotion motion = motions.get(replica.getKey());
            if (motion != null)
                applyPose(replica.getValue(), motion.sample(now));
        }
    }

    private void applyPose(Entity replica, RemoteMotion.Pose pose) {
        Vec3 p = pose.position();
        replica.moveTo(p.x, p.y, p.z, pose.yaw(), pose.pitch());
        if (replica instanceof LivingEntity living) {
            // Current and previous head and body rotations are set together, and setOldPosAndRot
            // does the same for position, so the renderer draws the sampled pose without
            // interpolating.
            living.yHeadRot = living.yHeadRotO = pose.headYaw();
            living.yBodyRot = living.yBodyRotO = pose.bodyYaw();
        }
        replica.setOldPosAndRot();
    }

    /**
     * Syncs the entity replicas with the server list, handling at most 64 entries.
     * Replicas no longer listed are discarded.
     */
    private void updateEntities(ListTag tags) {
        var retained = new HashSet<Integer>();
        int rendered = 0;
        for (var item : tags) {
            var tag = (CompoundTag) item;
            int sourceId = tag.getInt("sourceId");
            // Ids are retained before the limit check, so entries past the 64th keep existing
            // replicas alive without updating them.
            retained.add(sourceId);
            if (rendered >= 64)
                continue;
            var replica = replicas.get(sourceId);
            if (replica == null) {
                // Players become RemotePlayer instances built from the tag's UUID and name; other
                // entities are loaded from the tag itself.
                if (tag.getString("id").equals("minecraft:player"))
                    replica = new RemotePlayer(viewLevel,
                            new GameProfile(tag.getUUID("UUID"), tag.getString("playerName")));
                else
                    replica = EntityType.loadEntityRecursive(tag, viewLevel, value -> value);
                if (replica == null)
                    continue;
                // Negative ids derived from the source id, e.g. source 42 becomes -1000042.
                replica.setId(-1_000_000 - sourceId);
                replica.setNoGravity(true);
                replica.noPhysics = true;
                replicas.put(sourceId, replica);
                viewLevel.addEntity(replica);
            }
            if (replica instanceof AutomationEntity machine && tag.contains("kind", Tag.TAG_STRING))
                machine.kind(tag.getString("kind"));
            var position = tag.getList("Pos", Tag.TAG_DOUBLE);
            var rotations = tag.getList("Rotation", Tag.TAG_FLOAT);
            long now = System.nanoTime();
            // Pose comes from the Pos and Rotation lists plus separate head and body yaw values.
            var pose = new RemoteMotion.Pose(new Vec3(position.getDouble(0), position.getDouble(1), position.getDouble(2)),
                    rotations.getFloat(0), rotations.getFloat(1), tag.getFloat("headYaw"), tag.getFloat("bodyYaw"));
            RemoteMotion motion = motions.get(sourceId);
            // A first sighting snaps the replica to its pose; later lists feed the motion, which
            // presentEntities samples each frame.
            if (motion == null) {
                motions.put(sourceId, new RemoteMotion(pose, now));
                applyPose(replica, pose);
            } else
                motion.update(pose, now);
            // Only 64 replicas are created or updated. Later entries are only retained. Entries whose
            // entity failed to load are still retained but do not count toward the 64.
            rendered++;
        }
        // Keys are copied first so replicas can be removed while iterating; removed replicas are
        // discarded and their motion dropped.
        for (Integer sourceId : new ArrayList<>(replicas.keySet()))
            if (!retained.contains(sourceId)) {
                replicas.remove(sourceId).discard();
                motions.remove(sourceId);
            }
    }
}
