/*
 * Defines the smart glasses' 3D model on the client and connects it to armor rendering and, when
 * Curios is installed, to Curios rendering. layer() registers the mesh under LAYER; the armor
 * extension and CuriosGlassesRenderer both bake a HumanoidModel from that key, so the definition
 * must exist before either bakes. setup() queues the Curios registration only when that mod is
 * loaded. Every body is wrapped so that an exception goes to IoTDiagnostics.unexpected and is then
 * rethrown.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * The handlers receive mod-bus lifecycle and registration events, and they are registered only on
 * the client side.
 */
@EventBusSubscriber(modid = "mobilenetworksiot", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
@DiagnosticsInstrumented
public final class GlassesModel {
  /**
   * The key (namespace mobilenetworksiot, path smart_glasses, layer main) is shared with
   * CuriosGlassesRenderer, which bakes the same definition.
   */
  static final ModelLayerLocation LAYER;

  static {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.GlassesModel#<clinit>()V"); try { LAYER = new ModelLayerLocation(
      ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "smart_glasses"),
      "main"
    ); } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.GlassesModel#<clinit>()V", thrown, null); throw thrown; }
  }

  public GlassesModel() {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.GlassesModel#<init>()V");
  }

  @SubscribeEvent
  public static void setup(FMLClientSetupEvent event) {
    // enqueueWork runs the registration on the main thread after the parallel setup stage, rather
    // than on a setup worker thread.
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.GlassesModel#setup(Lnet/neoforged/fml/event/lifecycle/FMLClientSetupEvent;)V"); try {
    // Curios is optional; only touch its API when it is installed
    if(ModList.get().isLoaded("curios"))
      event.enqueueWork(CuriosGlassesRenderer::register);
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.GlassesModel#setup(Lnet/neoforged/fml/event/lifecycle/FMLClientSetupEvent;)V", thrown, null); throw thrown; }
  }

  @SubscribeEvent
  public static void layer(EntityRenderersEvent.RegisterLayerDefinitions event) {
    // The supplier is stored with the key and runs when the game builds its layer definitions.
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.GlassesModel#layer(Lnet/neoforged/neoforge/client/event/EntityRenderersEvent$RegisterLayerDefinitions;)V"); try { event.registerLayerDefinition(LAYER, () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.GlassesModel#lambda$layer$0()Lnet/minecraft/client/model/geom/builders/LayerDefinition;"); try {
      MeshDefinition mesh = new MeshDefinition();
      PartDefinition root = mesh.getRoot();
      // Every box uses texture origin 0,0. The lenses span x -4 to -0.5 and 0.5 to 4, and the
      // bridge fills -0.5 to 0.5 between them. Each side bar runs from y -4.65 for 1.85, ending at
      // -2.8 where the bottom bar starts. At z -4.6 the frame sits just in front of the head's
      // front face at -4. The arms at x -4.2 and 3.85 (to 4.2) pass just outside the head's width
      // of ±4.
      var frames = CubeListBuilder.create().texOffs(0, 0);
      // Rim of each lens: top, bottom, left and right bars
      for(float x : new float[] {-4F, .5F}) frames
        .addBox(x, -5F, -4.6F, 3.5F, .35F, .35F)
        .addBox(x, -2.8F, -4.6F, 3.5F, .35F, .35F)
        .addBox(x, -4.65F, -4.6F, .35F, 1.85F, .35F)
        .addBox(x+3.15F, -4.65F, -4.6F, .35F, 1.85F, .35F);
      // Bridge and the two temple arms
      frames.addBox(-.5F, -4.1F, -4.6F, 1F, .35F, .35F)
        .addBox(-4.2F, -4.1F, -4.4F, .35F, .35F, 7.5F)
        .addBox(3.85F, -4.1F, -4.4F, .35F, .35F, 7.5F);
      // All cubes sit in "head" with a zero pose, so the glasses turn with whatever head rotation
      // the armor layer or the Curios renderer applies.
      root.addOrReplaceChild("head", frames, PartPose.ZERO);
      // HumanoidModel requires these parts to exist, even when empty
      for(String part : new String[] {"hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"})
        root.addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
      // The 64 by 32 size sets the texture dimensions that the UVs are mapped against.
      return LayerDefinition.create(mesh, 64, 32);
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.GlassesModel#lambda$layer$0()Lnet/minecraft/client/model/geom/builders/LayerDefinition;", thrown, null); throw thrown; } }); } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.GlassesModel#layer(Lnet/neoforged/neoforge/client/event/EntityRenderersEvent$RegisterLayerDefinitions;)V", thrown, null); throw thrown; } 
  }

  @SubscribeEvent
  public static void extension(
      RegisterClientExtensionsEvent event) {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.GlassesModel#extension(Lnet/neoforged/neoforge/client/extensions/common/RegisterClientExtensionsEvent;)V"); try { event.registerItem(
      new IClientItemExtensions() {
        // Created once per extension and then reused, so every entity and slot draws with the same
        // instance.
        private HumanoidModel<?> model;

        {
          IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.GlassesModel$1#<init>()V");
        }

        @Override
        public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> parent) {
          IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.GlassesModel$1#getHumanoidArmorModel(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/client/model/HumanoidModel;)Lnet/minecraft/client/model/HumanoidModel;"); try {
          // Baked lazily, once the entity models are available
          if(model == null) model = new HumanoidModel<>(
            Minecraft.getInstance()
              .getEntityModels()
              .bakeLayer(LAYER)
          );
          // The parent model is not used; the same glasses model is returned for every entity and
          // slot.
          return model;
        } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.GlassesModel$1#getHumanoidArmorModel(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/client/model/HumanoidModel;)Lnet/minecraft/client/model/HumanoidModel;", thrown, null); throw thrown; } }
      },
      IoTAddon.SMART_GLASSES.get()
    );
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.GlassesModel#extension(Lnet/neoforged/neoforge/client/extensions/common/RegisterClientExtensionsEvent;)V", thrown, null); throw thrown; }
  }
}
