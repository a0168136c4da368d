// Stand-in for CC: Tweaked's GenericSource (dan200.computercraft.api.lua): a source of @LuaFunction methods for other objects.
package dan200.computercraft.api.lua;

public interface GenericSource {
    String id();
}
