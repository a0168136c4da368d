/*
 * Paints one device's snapshot (name, type, action, block position, dimension and a 27-slot
 * inventory grid) into an offscreen texture target, registered with the texture manager under an
 * id built from the television UUID and slot. update keeps a copy of a changed snapshot and marks
 * it dirty. ready and render both need that flag plus the frame budget, so a repaint happens only
 * after a change and when the budget allows. render swaps in its own main render target,
 * projection and model-view, and restores them in a finally block. close releases the texture and
 * the target's buffers.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.peltatec.mobilenetworksiot.mixin.MinecraftAccessor;
import dev.peltatec.mobilenetworksiot.television.TelevisionFrameBudget;
import dev.peltatec.mobilenetworksiot.util.DisplayNumbers;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** Per-slot device dashboard rendered offscreen into a texture, paced by a frame budget. */
public final class TelevisionDashboard implements AutoCloseable {
    public static final int WIDTH = 768, HEIGHT = 512;
    /**
     * Drawing uses half-size coordinates: the 384x256 orthographic space fills the 768x512
     * texture, so each GUI unit covers 2x2 pixels.
     */
    private static final int UI_WIDTH = WIDTH / 2, UI_HEIGHT = HEIGHT / 2;
    public final UUID television;
    public final int slot;
    public final ResourceLocation texture;
    public final RenderTarget target;
    public boolean rendered;
    private CompoundTag data = new CompoundTag();
    /**
     * Starts true so the first render paints even before any update, drawing from an empty tag.
     */
    private boolean dirty = true;
    private final TelevisionFrameBudget budget = new TelevisionFrameBudget();

    public TelevisionDashboard(UUID television, int slot) {
        this.television = television;
        this.slot = slot;
        target = new TextureTarget(WIDTH, HEIGHT, true, Minecraft.ON_OSX);
        target.setClearColor(0, 0, 0, 1);
        texture = ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "dashboard/" + television + "/" + slot);
        Minecraft.getInstance().getTextureManager().register(texture, new TelevisionFeed.FrameTexture(target));
    }

    /**
     * Identical snapshots cause no repaint. Storing a copy means later changes to the caller's tag
     * do not reach the stored data.
     */
    public void update(CompoundTag snapshot) {
        if (!snapshot.equals(data)) { data = snapshot.copy(); dirty = true; }
    }

    /**
     * Queries the budget with a caller-supplied time, while render calls acquire with
     * System.nanoTime.
     */
    public boolean ready(long now, boolean focused) { return dirty && budget.ready(now, focused); }

    public void render(boolean focused) {
        // When skipped, dirty stays true, so a later call retries.
        if (!dirty || !budget.acquire(System.nanoTime(), focused)) return;
        Minecraft mc = Minecraft.getInstance();
        RenderTarget original = mc.getMainRenderTarget();
        // The projection is copied so the value restored in the finally block is the one in use
        // before this paint.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        Matrix4fStack model = RenderSystem.getModelViewStack();
        model.pushMatrix();
        try {
            ((MinecraftAccessor) mc).iot$setMainRenderTarget(target);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, UI_WIDTH, UI_HEIGHT, 0, 1000, 21000), VertexSorting.ORTHOGRAPHIC_Z);
            // A z offset of -11000 puts GUI depths inside the 1000 to 21000 clip range set just
            // above.
            model.translation(0, 0, -11000);
            RenderSystem.applyModelViewMatrix();
            Lighting.setupFor3DItems();
            GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            g.fill(0, 0, UI_WIDTH, UI_HEIGHT, 0xff0b100e);
            g.fill(0, 0, UI_WIDTH, 54, 0xff20261f);
            line(g, data.getString("name"), 12, 0xfff2f0e9);
            line(g, Component.translatable("iot.type." + data.getString("type")).getString(), 36, 0xffaba59a);
            line(g, Component.translatable(data.getString("action")).getString(), 64, 0xff78b6a9);
            BlockPos p = BlockPos.of(data.getLong("position"));
            line(g, "X " + p.getX() + " Y " + p.getY() + " Z " + p.getZ(), 90, 0xfff2f0e9);
            line(g, DeviceListScreen.dimensionName(data.getString("dimension")), 114, 0xffaba59a);
            line(g, Component.translatable("iot.tv.inventory").getString(), 138, 0xffaba59a);
            ListTag items = data.getList("items", Tag.TAG_COMPOUND);
            for (int i = 0; i < 27; i++) {
                // Nine columns of 36 units and rows of 28 units: for example, i = 10 gives column
                // 1, row 1, so x = 66 and y = 188.
                int x = 30 + i % 9 * 36, y = 160 + i / 9 * 28;
                g.fill(x - 2, y - 2, x + 28, y + 24, 0xff444c3c); g.fill(x, y, x + 26, y + 22, 0xff141b14);
                // With fewer than 27 entries the trailing frames stay empty. Entries past 27 are
                // never drawn.
                if (i < items.size()) {
                    ItemStack stack = ItemStack.parseOptional(mc.level.registryAccess(), items.getCompound(i));
                    if (!stack.isEmpty()) {
                        g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(1.5f, 1.5f, 1.5f);
                        // A stack of one shows no count label.
                        g.renderItem(stack, 0, 0); g.renderItemDecorations(mc.font, stack, 0, 0, stack.getCount() == 1 ? "" : DisplayNumbers.items(stack.getCount()));
                        g.pose().popPose();
                    }
                }
            }
            // Buffered draws are flushed while this target is still bound. dirty is cleared only
            // here, so an exception mid-paint leaves it set.
            g.flush(); rendered = true; dirty = false;
        } finally {
            model.popMatrix(); RenderSystem.applyModelViewMatrix(); RenderSystem.setProjectionMatrix(projection, sorting);
            ((MinecraftAccessor) mc).iot$setMainRenderTarget(original); original.bindWrite(true);
        }
    }

    private void line(GuiGraphics g, String text, int y, int color) {
        Font font = Minecraft.getInstance().font;
        g.pose().pushPose();
        g.pose().translate(12, y, 0); g.pose().scale(2, 2, 2);
        // Text is cut to 180 units of width. At scale 2 starting from x 12, it ends by x 372 of
        // the 384-unit width.
        g.drawString(font, font.plainSubstrByWidth(text, 180), 0, 0, color, false);
        g.pose().popPose();
    }

    @Override public void close() { Minecraft.getInstance().getTextureManager().release(texture); target.destroyBuffers(); }
}
