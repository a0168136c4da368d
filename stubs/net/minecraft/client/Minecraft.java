// Stand-in for Minecraft's Minecraft (net.minecraft.client): the client singleton holding player, level, screen, options and renderers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.util.concurrent.Executor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

// Mixins are not applied on the stand-ins: the add-on's accessor mixin interface is implemented here, as applying it would.
public class Minecraft implements Executor, dev.peltatec.mobilenetworksiot.mixin.MinecraftAccessor {
    /**
     * Always false here. Minecraft sets it from the platform it is running on.
     */
    public static final boolean ON_OSX = false;
    /**
     * Minecraft's getInstance only returns the instance built at startup and never creates one.
     */
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer;
    public LevelRenderer levelRenderer;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window = new Window(1920, 1080);
    private RenderTarget mainRenderTarget = new TextureTarget(1920, 1080, true, ON_OSX);
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager, blockColors);
    private final EntityModelSet entityModels = new EntityModelSet();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private ClientPacketListener connection;
    private Entity cameraEntity;

    public void iot$setMainRenderTarget(RenderTarget value) { mainRenderTarget = value; }
    public void iot$setLevelRenderer(LevelRenderer value) { levelRenderer = value; }
    public void iot$setCameraEntity(Entity value) { cameraEntity = value; }

    public Minecraft() {
        instance = this;
        gameRenderer = new GameRenderer(this);
        levelRenderer = new LevelRenderer(this, entityRenderDispatcher, blockEntityRenderDispatcher, renderBuffers);
        mouseHandler = new MouseHandler(this);
    }

    /** The singleton, created on first use. */
    public static Minecraft getInstance() {
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    /** Drops the singleton so the next getInstance() starts a fresh client. */
    public static void reset() {
        instance = null;
    }

    /**
     * No NeoForge opening or closing screen events are posted, and the mouse is left as it is.
     * Minecraft posts those events, releases or grabs the mouse, and shows the title screen when
     * given null while no world is loaded.
     */
    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One client tick: ClientTickEvent.Pre, the renderer, the open screen, the player, then ClientTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        gameRenderer.tick();
        if (screen != null) {
            screen.tick();
        }
        if (level != null) {
            levelRenderer.tick();
        }
        if (player != null && !player.isRemoved()) {
            player.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Stand-in for joining a world: sets connection, level, game mode and a new local player (posts LoggingIn). */
    public LocalPlayer login(ClientPacketListener connection, ClientLevel level) {
        this.connection = connection;
        setLevel(level);
        gameMode = new MultiPlayerGameMode(this, connection);
        player = new LocalPlayer(this, level, connection);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player));
        return player;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        levelRenderer.setLevel(level);
        entityRenderDispatcher.setLevel(level);
        blockEntityRenderDispatcher.setLevel(level);
    }

    /** Leaves the world: posts LoggingOut (while player and game mode are still set), then clears them. */
    public void disconnect() {
        if (connection != null || player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        }
        setScreen(null);
        player = null;
        gameMode = null;
        connection = null;
        cameraEntity = null;
        hitResult = null;
        crosshairPickEntity = null;
        setLevel(null);
    }

    /**
     * This always runs the task at once on the calling thread. Minecraft queues a task that comes
     * from another thread.
     */
    public void execute(Runnable task) {
        task.run();
    }

    /**
     * Always true here, whichever thread calls it.
     */
    public boolean isSameThread() {
        return true;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    /**
     * The partial tick of this timer stays 0 here, because nothing advances it the way Minecraft's
     * ticking does.
     */
    public DeltaTracker getTimer() {
        return timer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /**
     * When no camera entity is set, this falls back to the player. Minecraft returns its field as
     * it is, and its login sets that field to the player.
     */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    /**
     * Always the inactive profiler, so nothing is recorded, unlike Minecraft's, which can record
     * while profiling is on.
     */
    public ProfilerFiller getProfiler() {
        return InactiveProfiler.INSTANCE;
    }
}
