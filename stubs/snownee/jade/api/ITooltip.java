// Stand-in for Jade's ITooltip (snownee.jade.api): the tooltip lines being built.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {
    void add(Component component);

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }
}
