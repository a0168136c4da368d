/*
 * Registers client-side key mappings, extra standalone block models, menu screens and entity and
 * block-entity renderers on the mod event bus, and draws device block entities. Rendering reads
 * the block state and the entity's animation fields, slides the model from its previous position
 * toward its current one, turns it, then draws the standalone model chosen by the block's device
 * type. The render method looks models up by the same locations that the models handler registers,
 * so both depend on the shared model helper.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.automation.ItemPortBlock;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.MinerBlock;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerMotion;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "mobilenetworksiot", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
@DiagnosticsInstrumented
public final class MinerRenderer implements BlockEntityRenderer<MinerBlockEntity> {
    /**
     * Defaults to the G key and becomes available only once the keys handler registers it.
     */
    public static final KeyMapping EXIT_DRONE = new KeyMapping("key.iot.exit_drone", GLFW.GLFW_KEY_G,
            "key.categories.mobilenetworksiot");
    /**
     * Holds the same location that model("miner") would build, and is registered apart from the
     * type list.
     */
    public static final ModelResourceLocation MODEL = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "block/miner"));

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        // Registers this class's mapping together with the four smart glasses mappings.
        event.register(EXIT_DRONE);
        event.register(SmartGlassesClient.DEVICES);
        event.register(SmartGlassesClient.STORAGE);
        event.register(SmartGlassesClient.HELPER);
        event.register(SmartGlassesClient.CANCEL_GPS);
    }

    /**
     * Builds a standalone location under the block folder, so "drone" gives
     * mobilenetworksiot:block/drone.
     */
    private static ModelResourceLocation model(String type) {
        return ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "block/" + type));
    }

    /**
     * Keeps nothing from the context; rendering reaches the model renderer and model manager
     * through Minecraft.getInstance().
     */
    public MinerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional e) {
        e.register(MODEL);
        // A device type drawn by render needs an entry here, or must be "miner", which MODEL
        // covers.
        for (String type : List.of("fast_miner", "forester", "builder", "architect_table", "sentinel",
                "multidimensional_beacon", "farmer", "caretaker", "storage", "storage_terminal", "drone", "rescuer",
                "body_guard", "connector", "exporter", "importer", "crafter", "miner_central")) {
            e.register(model(type));
        }
    }

    @SubscribeEvent
    public static void menus(RegisterMenuScreensEvent event) {
        // Each lambda links a menu type to the constructor of its screen.
        event.register(IoTAddon.STORAGE_MENU.get(),
                (menu, inventory, title) -> new StorageHubScreen(menu, inventory, title));
        event.register(IoTAddon.PORT_MENU.get(), (menu, inventory, title) -> new ItemPortScreen(menu, inventory, title));
        event.register(IoTAddon.CRAFTER_MENU.get(), (menu, inventory, title) -> new CrafterScreen(menu, inventory, title));
        event.register(IoTAddon.CHARGER_MENU.get(), (menu, inventory, title) -> new ChargerScreen(menu, inventory, title));
        event.register(IoTAddon.RACK_MENU.get(), (menu, inventory, title) -> new RackScreen(menu, inventory, title));
    }
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(IoTAddon.AUTOMATION_ENTITY.get(), AutomationEntityRenderer::new);
        e.registerEntityRenderer(IoTAddon.DRONE_ENTITY.get(), DroneEntityRenderer::new);
        // Binds this class's constructor as the block entity renderer for the miner block entity
        // type.
        e.registerBlockEntityRenderer(IoTAddon.MINER_ENTITY.get(), MinerRenderer::new);
    }
    public int getViewDistance() {
        // Converts the render distance from chunks to blocks, so 12 chunks gives 192 blocks.
        return Minecraft.getInstance().options.renderDistance().get() * 16;
    }

    @Override
    public boolean shouldRenderOffScreen(MinerBlockEntity entity) {
        // Keeps drawing when the block's own position is off screen, since a moving model can be
        // drawn away from that position.
        return true;
    }

    public void render(MinerBlockEntity be, float delta, PoseStack poses,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();
        Direction facing = state.getValue(MinerBlock.FACING);
        // When animated and in a level, the elapsed ticks (game time plus partial tick minus the
        // start tick) go through MinerMotion.progress; otherwise 1 stands for a device at rest.
        double progress = be.animated && be.getLevel() != null
                ? MinerMotion.progress(be.getLevel().getGameTime() + delta - be.motionStarted) : 1;
        poses.pushPose();
        if (be.animated && be.motionFrom != null) {
            BlockPos current = be.getBlockPos();
            // Offset is (from - current) * (1 - progress): moving from x=10 to x=11 at progress
            // 0.25 shifts by -0.75, drawing it a quarter of the way; at progress 1 the offset is
            // zero.
            poses.translate((be.motionFrom.getX() - current.getX()) * (1 - progress),
                    (be.motionFrom.getY() - current.getY()) * (1 - progress),
                    (be.motionFrom.getZ() - current.getZ()) * (1 - progress));
        }
        // The computed yaw applies only in the else branch, so ports ignore it.
        float yaw = be.animated ? MinerMotion.yaw(be.rotationFrom, facing, progress) : facing.toYRot();
        if (state.getBlock() instanceof ItemPortBlock) {
            // Ports are turned toward the side they are attached to
            Direction attach = state.getValue(ItemPortBlock.ATTACH);
            // Turning about the block centre and then moving back keeps the model inside its own
            // cell; NORTH has no case and is drawn unrotated.
            poses.translate(.5, .5, .5);
            switch (attach) {
                case SOUTH -> poses.mulPose(Axis.YP.rotationDegrees(180));
                case EAST -> poses.mulPose(Axis.YP.rotationDegrees(-90));
                case WEST -> poses.mulPose(Axis.YP.rotationDegrees(90));
                case UP -> poses.mulPose(Axis.XP.rotationDegrees(90));
                case DOWN -> poses.mulPose(Axis.XP.rotationDegrees(-90));
            }
            poses.translate(-.5, -.5, -.5);
        } else {
            poses.translate(.5, 0, .5);
            // Facing south (yaw 0) turns -180 degrees, and north (yaw 180) turns -360, which
            // leaves it unrotated.
            poses.mulPose(Axis.YP.rotationDegrees(-yaw - 180));
            poses.translate(-.5, 0, -.5);
        }
        Minecraft mc = Minecraft.getInstance();
        // The block must be a MinerBlock for the cast; the model is drawn on the cutout layer with
        // white tint (1, 1, 1).
        mc.getBlockRenderer().getModelRenderer().renderModel(
                poses.last(), buffers.getBuffer(RenderType.cutout()), state,
                mc.getModelManager().getModel(model(((MinerBlock) state.getBlock()).deviceType)),
                1, 1, 1, light, overlay);
        // Popping undoes this method's translations and rotations so they don't carry into later
        // renders.
        poses.popPose();
    }

}
