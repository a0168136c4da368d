// Stand-in for CC: Tweaked's LuaFunction annotation (dan200.computercraft.api.lua): marks a method callable from Lua.
package dan200.computercraft.api.lua;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaFunction {
    /** Lua names; empty means the method's own name. */
    String[] value() default {};

    /** Run on the server's main thread. */
    boolean mainThread() default false;
}
