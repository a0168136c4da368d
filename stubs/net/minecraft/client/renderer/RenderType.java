// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer): identifies a render pass by name (and texture); one instance per key.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final boolean translucent;

    protected RenderType(String name, boolean translucent) {
        super(name);
        this.translucent = translucent;
    }

    /**
     * Cached by name only, so a name keeps its first translucent flag; Minecraft's types also
     * carry vertex format and shader state.
     */
    private static RenderType of(String name, boolean translucent) {
        return TYPES.computeIfAbsent(name, key -> new RenderType(key, translucent) {
        });
    }

    public static RenderType solid() {
        return of("solid", false);
    }

    public static RenderType cutout() {
        return of("cutout", false);
    }

    public static RenderType translucent() {
        return of("translucent", true);
    }

    public static RenderType lines() {
        return of("lines", false);
    }

    public static RenderType debugFilledBox() {
        return of("debug_filled_box", true);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return of("entity_solid:" + texture, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull:" + texture, false);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent:" + texture, true);
    }
}
