// Stand-in for Minecraft's RegistryOps (net.minecraft.resources): a data format that can also look up registries; wraps another DynamicOps.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        this.delegate = delegate;
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate, lookupProvider);
    }

    public DynamicOps<T> delegate() {
        return delegate;
    }

    public HolderLookup.Provider lookupProvider() {
        return lookupProvider;
    }

    @Override public T empty() {
        return delegate.empty();
    }

    @Override public <U> U convertTo(DynamicOps<U> outOps, T input) {
        return delegate.convertTo(outOps, input);
    }
}
