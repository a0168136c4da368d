// Stand-in for FTB Chunks' Protection (dev.ftb.mods.ftbchunks.api): the kind of action a claim may protect against.
package dev.ftb.mods.ftbchunks.api;

public interface Protection {
    Protection EDIT_BLOCK = () -> "edit_block";
    Protection INTERACT_BLOCK = () -> "interact_block";

    String name();
}
