// Stand-in for DataFixerUpper's Type (com.mojang.datafixers.types): a data-fixer type descriptor; only named (block entity types pass null).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
