// Stand-in for Create's BearingContraption (com.simibubi.create.content.contraptions.bearing): a contraption turned by a bearing facing one way.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.Contraption;
import net.minecraft.core.Direction;

public class BearingContraption extends Contraption {
    protected Direction facing;
    protected boolean isWindmill;

    public BearingContraption() {
        this(false, Direction.UP);
    }

    public BearingContraption(boolean isWindmill, Direction facing) {
        this.isWindmill = isWindmill;
        this.facing = facing;
    }

    public Direction getFacing() {
        return facing;
    }
}
