// Stand-in of the host (FML): the side this game was started as (set by the launcher).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {

    private static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}

    public static Dist getDist() { return dist; }

    public static void setDist(Dist side) { dist = side; }
}
