// Stand-in for Sodium's GlProgram (net.caffeinemc.mods.sodium.client.gl.shader): a linked shader program; no GL calls are made,
// deleting invalidates the handle, so a second delete throws like a use-after-delete would.
package net.caffeinemc.mods.sodium.client.gl.shader;

import net.caffeinemc.mods.sodium.client.gl.GlObject;

public class GlProgram<T> extends GlObject {
    public GlProgram(int program) {
        setHandle(program);
    }

    public void delete() {
        handle();
        invalidateHandle();
    }
}
