// Stand-in of the host (Minecraft): the link to the other side (here both sides share one JVM).
package net.minecraft.network;

public class Connection {
}
