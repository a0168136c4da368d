// Stand-in for Minecraft's AbstractContainerScreen (net.minecraft.client.gui.screens.inventory): a screen bound to a container menu, with slot hit-testing and clicks sent through the game mode.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = playerInventory.getDisplayName();
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /**
     * Draws only each active slot's item and the two labels; Minecraft's version also draws slot
     * highlights, the carried stack and drag feedback.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                renderSlot(graphics, slot);
                if (isHovering(slot, mouseX, mouseY)) {
                    hoveredSlot = slot;
                }
            }
        }
        renderLabels(graphics, mouseX, mouseY);
        graphics.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    protected void renderSlot(GuiGraphics graphics, Slot slot) {
        graphics.renderItem(slot.getItem(), slot.x, slot.y);
    }

    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            graphics.renderTooltip(font, hoveredSlot.getItem(), mouseX, mouseY);
        }
    }

    protected boolean isHovering(Slot slot, double mouseX, double mouseY) {
        return isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY);
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double localX = mouseX - leftPos;
        double localY = mouseY - topPos;
        return localX >= x - 1 && localX < x + width + 1 && localY >= y - 1 && localY < y + height + 1;
    }

    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Covers only plain and shift clicks on slots and dropping the carried stack outside;
     * Minecraft also handles double-clicks, drag spreading, middle-click picking and number-key
     * swaps.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = findSlot(mouseX, mouseY);
        boolean outside = mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
        if (slot != null) {
            slotClicked(slot, slot.index, button, hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
            return true;
        }
        if (outside && !menu.getCarried().isEmpty()) {
            slotClicked(null, -999, button, ClickType.PICKUP);
            return true;
        }
        return false;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
        if (slot != null) {
            slotId = slot.index;
        }
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, type, minecraft.player);
    }

    /**
     * Only the inventory key closes here; Minecraft's version also swaps with hotbar number keys
     * and drops the hovered item with the drop key.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return false;
    }

    /**
     * Unlike Minecraft, which reads the player without a null check, this stub does nothing when
     * there is no player.
     */
    @Override
    public void tick() {
        super.tick();
        if (minecraft.player != null && minecraft.player.isAlive() && !minecraft.player.isRemoved()) {
            containerTick();
        } else if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
    }

    protected void containerTick() {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public void removed() {
        if (minecraft.player != null && !MenuScreens.isShared(menu)) {
            menu.removed(minecraft.player);
        }
    }

    @Override
    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }
}
