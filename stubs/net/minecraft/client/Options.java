// Stand-in for Minecraft's Options (net.minecraft.client): the client settings and vanilla key mappings the mod reads.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public boolean hideGui;
    public boolean advancedItemTooltips;
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.KEY_LSHIFT, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.KEY_LCONTROL, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.KEY_Q, "key.categories.inventory");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_MIDDLE, "key.categories.gameplay");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("options.framerateLimit", 120);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<PrioritizeChunkUpdates> prioritizeChunkUpdates =
            new OptionInstance<>("options.prioritizeChunkUpdates", PrioritizeChunkUpdates.NONE);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private int serverRenderDistance;

    /**
     * No options file is read. Minecraft loads saved settings and key bindings when it builds
     * Options.
     */
    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.KEY_1 + i, "key.categories.inventory");
        }
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<PrioritizeChunkUpdates> prioritizeChunkUpdates() {
        return prioritizeChunkUpdates;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        cameraType = type;
    }

    /**
     * Nothing here sets serverRenderDistance, so it stays 0 and this returns the render distance
     * option.
     */
    public int getEffectiveRenderDistance() {
        return serverRenderDistance > 0 ? Math.min(renderDistance.get(), serverRenderDistance) : renderDistance.get();
    }
}
