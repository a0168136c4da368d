/*
 * Draws the smart glasses item when it is worn in a Curios slot, using the layer that GlassesModel
 * registers under LAYER. register() hands Curios a constructor reference, so Curios creates the
 * instances, and each one bakes its own HumanoidModel in the constructor. On each render call it
 * skips drawing when the same entity wears the glasses in the head armor slot. Otherwise it copies
 * the wearer's body and head rotations onto the model and draws it with TEXTURE. Every body is
 * wrapped so that an exception is passed to IoTDiagnostics.unexpected and then rethrown unchanged.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

@DiagnosticsInstrumented
final class CuriosGlassesRenderer implements ICurioRenderer {
  /**
   * Texture used for every draw; the model's UVs are laid out against a 64x32 sheet, as set in
   * GlassesModel.
   */
  private static final ResourceLocation TEXTURE;

  /**
   * Baked from GlassesModel.LAYER, where only the head part has cubes and the other humanoid parts
   * are empty, so posing the head alone places the glasses.
   */
  private final HumanoidModel<LivingEntity> model;

  static {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CuriosGlassesRenderer#<clinit>()V"); try {
    TEXTURE = ResourceLocation.fromNamespaceAndPath("mobilenetworksiot",
      "textures/models/armor/smart_glasses.png"
    );
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CuriosGlassesRenderer#<clinit>()V", thrown, null); throw thrown; }
  }

  /**
   * Baking happens here rather than in register(), so it runs only when Curios builds the
   * renderer, by which time the entity models are loaded.
   */
  CuriosGlassesRenderer() {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CuriosGlassesRenderer#<init>()V"); try {
    this.model = 
      new HumanoidModel<>(
        Minecraft.getInstance()
          .getEntityModels()
          .bakeLayer(GlassesModel.LAYER)
      );
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CuriosGlassesRenderer#<init>()V", thrown, null); throw thrown; }
  }

  /**
   * Called from GlassesModel.setup through enqueueWork only when Curios is loaded, so the Curios
   * API in this class is touched only when it exists.
   */
  static void register() {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CuriosGlassesRenderer#register()V"); try {
    CuriosRendererRegistry.register(IoTAddon.SMART_GLASSES.get(), CuriosGlassesRenderer::new);
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CuriosGlassesRenderer#register()V", thrown, null); throw thrown; }
  }

  @Override
  public <T extends LivingEntity, M extends EntityModel<T>>
  void render(ItemStack stack, SlotContext context, PoseStack pose,
      RenderLayerParent<T, M> parent, MultiBufferSource buffers, int light,
      float limbSwing, float limbSwingAmount, float partialTicks,
      float ageInTicks, float netHeadYaw, float headPitch) {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.CuriosGlassesRenderer#render(Lnet/minecraft/world/item/ItemStack;Ltop/theillusivec4/curios/api/SlotContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/entity/RenderLayerParent;Lnet/minecraft/client/renderer/MultiBufferSource;IFFFFFF)V"); try {
    // Glasses worn in the helmet slot are already drawn by the armor layer
    if (context.entity().getItemBySlot(EquipmentSlot.HEAD)
      .is(IoTAddon.SMART_GLASSES.get())) return;

    // The body rotations are copied first so the model matches the wearer's overall pose; then the
    // head rotation moves the head part, which carries every cube of the frame.
    ICurioRenderer.followBodyRotations(context.entity(), model);
    ICurioRenderer.followHeadRotations(context.entity(), model.head);
    // The cutout type drops transparent texels, and the no-cull type keeps the thin bars visible
    // from behind; NO_OVERLAY leaves out the red hurt tint.
    model.renderToBuffer(
      pose,
      buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)),
      light,
      OverlayTexture.NO_OVERLAY
    );
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.CuriosGlassesRenderer#render(Lnet/minecraft/world/item/ItemStack;Ltop/theillusivec4/curios/api/SlotContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/entity/RenderLayerParent;Lnet/minecraft/client/renderer/MultiBufferSource;IFFFFFF)V", thrown, null); throw thrown; }
  }
}
