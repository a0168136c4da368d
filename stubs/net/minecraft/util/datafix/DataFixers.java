// Stand-in for Minecraft's DataFixers (net.minecraft.util.datafix): the game's data fixer; the stand-in leaves data unchanged.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

public class DataFixers {
    private static final DataFixer FIXER = new DataFixer() {
        @Override public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            return input;
        }
    };

    public static DataFixer getDataFixer() {
        return FIXER;
    }
}
