// Stand-in for Minecraft's Bootstrap (net.minecraft.server): fills the built-in registries with the vanilla content (blocks before items, as Minecraft does); hosts and tests call bootStrap() once before using registries by id.
package net.minecraft.server;

public class Bootstrap {
    private static volatile boolean done;

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        load("net.minecraft.core.registries.BuiltInRegistries");
        load("net.minecraft.world.level.material.Fluids");
        load("net.minecraft.world.level.block.Blocks");
        load("net.minecraft.world.item.Items");
        load("net.minecraft.world.entity.EntityType");
        load("net.minecraft.world.level.block.entity.BlockEntityType");
        load("net.minecraft.world.inventory.MenuType");
    }

    private static void load(String name) {
        try {
            Class.forName(name, true, Bootstrap.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Missing vanilla content class " + name, e);
        }
    }
}
