/* Stand-in for the Bukkit server API: the server finished loading its plug-ins. */
package org.bukkit.event.server;

public class ServerLoadEvent extends ServerEvent {
    private final LoadType type;

    public ServerLoadEvent(LoadType type) { this.type = type; }

    public LoadType getType() { return type; }

    public enum LoadType { STARTUP, RELOAD }
}
