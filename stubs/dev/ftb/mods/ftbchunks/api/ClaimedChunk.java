// Stand-in for FTB Chunks' ClaimedChunk (dev.ftb.mods.ftbchunks.api): one claimed chunk, its owning team's members,
// and the protections the team opened to outsiders.
package dev.ftb.mods.ftbchunks.api;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ClaimedChunk {
    private final Set<UUID> members = new HashSet<>();
    private final Set<Protection> open = new HashSet<>();

    public ClaimedChunk(UUID owner) {
        members.add(owner);
    }

    public boolean isMember(UUID player) {
        return members.contains(player);
    }

    public boolean isOpen(Protection protection) {
        return open.contains(protection);
    }
}
