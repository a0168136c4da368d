// Stand-in for DataFixerUpper's DynamicOps (com.mojang.serialization): a data format; here only conversion between formats.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T empty();

    <U> U convertTo(DynamicOps<U> outOps, T input);
}
