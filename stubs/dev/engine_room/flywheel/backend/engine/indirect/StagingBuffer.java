// Stand-in for Flywheel's StagingBuffer (dev.engine_room.flywheel.backend.engine.indirect): a GL buffer used to stage uploads.
// No GL calls are made; the buffer name is a counter and delete() marks it freed.
package dev.engine_room.flywheel.backend.engine.indirect;

public class StagingBuffer {
    private boolean deleted;

    public void delete() {
        deleted = true;
    }
}
