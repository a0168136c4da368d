// Stand-in for Minecraft's References (net.minecraft.util.datafix.fixes): the data fixer's type references by name.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public class References {
    public static final DSL.TypeReference LEVEL = reference("level");
    public static final DSL.TypeReference PLAYER = reference("player");
    public static final DSL.TypeReference CHUNK = reference("chunk");
    public static final DSL.TypeReference BLOCK_ENTITY = reference("block_entity");
    public static final DSL.TypeReference ENTITY = reference("entity");
    public static final DSL.TypeReference ITEM_STACK = reference("item_stack");
    public static final DSL.TypeReference BLOCK_STATE = reference("block_state");
    public static final DSL.TypeReference ITEM_NAME = reference("item_name");
    public static final DSL.TypeReference SAVED_DATA_COMMAND_STORAGE = reference("saved_data/command_storage");
    public static final DSL.TypeReference STRUCTURE = reference("structure");

    private static DSL.TypeReference reference(String name) {
        // Only toString carries the name; Minecraft's References also return it from typeName,
        // which this stub does not define.
        return new DSL.TypeReference() {
            @Override public String toString() {
                return "@" + name;
            }
        };
    }
}
