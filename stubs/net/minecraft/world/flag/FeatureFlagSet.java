// Stand-in for Minecraft's FeatureFlagSet (net.minecraft.world.flag): a set of enabled feature flag names.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagSet {
    /**
     * Flags are strings here, unlike Minecraft's bit-mask of FeatureFlag objects.
     */
    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    public static FeatureFlagSet of(String... flags) {
        return new FeatureFlagSet(Set.of(flags));
    }

    public boolean contains(String flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FeatureFlagSet set && flags.equals(set.flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }
}
