// Stand-in for FML's LogicalSide (net.neoforged.fml): logical client or server.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isServer() {
        return this == SERVER;
    }
}
