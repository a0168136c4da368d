// Stand-in for Sodium's GlObject (net.caffeinemc.mods.sodium.client.gl): an OpenGL object name that becomes invalid once deleted.
package net.caffeinemc.mods.sodium.client.gl;

public abstract class GlObject {
    private static final int INVALID_HANDLE = Integer.MIN_VALUE;
    private int handle = INVALID_HANDLE;

    protected final void setHandle(int handle) {
        this.handle = handle;
    }

    public final int handle() {
        checkHandle();
        return handle;
    }

    protected final void checkHandle() {
        if (!isHandleValid()) {
            throw new IllegalStateException("Handle is not valid");
        }
    }

    protected final boolean isHandleValid() {
        return handle != INVALID_HANDLE;
    }

    public final void invalidateHandle() {
        handle = INVALID_HANDLE;
    }
}
