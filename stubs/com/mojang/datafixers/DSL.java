// Stand-in for DataFixerUpper's DSL (com.mojang.datafixers): only the TypeReference naming a data type.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
    }
}
