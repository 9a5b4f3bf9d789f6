package com.miredor.disasters.zz;

import com.miredor.disasters.event.EventMob;
import com.miredor.disasters.testing.TestGame;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class DebugTest {
    @Test
    void debug() {
        TestGame game = TestGame.get();
        var level = game.level();
        var p = game.player;
        for (String ev : new String[]{"bloodmoon", "eclipse", "aurora"}) {
            System.out.println("RUN " + game.run("/disasters event start " + ev + " 5"));
            for (int t = 0; t < 3000; t++) {
                game.tick(1);
                if (t % 500 == 0) {
                    var mobs = level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(80), m -> m instanceof EventMob);
                    System.out.println(ev + " t" + t + " player " + p + " hp " + p.getHealth() + " mobs " + mobs);
                }
            }
            System.out.println("STOP " + game.run("/disasters event stop"));
            game.tick(100);
            System.out.println("after stop: " + level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(80), m -> m instanceof EventMob));
        }
    }
}
