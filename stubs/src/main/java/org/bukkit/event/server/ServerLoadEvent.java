/* Stand-in for the Bukkit server API: the server finished loading its plug-ins. */
package org.bukkit.event.server;

public class ServerLoadEvent extends ServerEvent {
}
