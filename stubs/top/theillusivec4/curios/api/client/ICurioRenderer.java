// Stand-in for Curios' ICurioRenderer (top.theillusivec4.curios.api.client): draws a worn curio; pose helpers copy the wearer's rotations.
package top.theillusivec4.curios.api.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

public interface ICurioRenderer {
    <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
            PoseStack matrixStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource renderTypeBuffer,
            int light, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch);

    // Body pose comes from the wearer's renderer model, which the stand-in client does not build: nothing to copy.
    @SafeVarargs
    static void followBodyRotations(LivingEntity livingEntity, HumanoidModel<LivingEntity>... models) {
    }

    static void followHeadRotations(LivingEntity livingEntity, ModelPart... renderers) {
        float yaw = (livingEntity.getYHeadRot() - livingEntity.yBodyRot) * ((float) Math.PI / 180F);
        float pitch = livingEntity.getXRot() * ((float) Math.PI / 180F);
        for (ModelPart part : renderers) {
            part.yRot = yaw;
            part.xRot = pitch;
        }
    }
}
