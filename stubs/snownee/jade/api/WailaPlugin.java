// Stand-in for Jade's WailaPlugin annotation (snownee.jade.api): marks a Jade plugin class.
package snownee.jade.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WailaPlugin {
    /** Mod id the plugin needs, or "" for none. */
    String value() default "";
}
