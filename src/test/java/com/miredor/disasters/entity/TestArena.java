package com.miredor.disasters.entity;

import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A flat stone floor in the open air, away from spawn, for the entity tests: nothing in the way of sight lines or
 * flights. {@link #enter} puts the player (survival, full health, looking along +z) on the middle of it; a
 * {@link #wind} blows over it until {@link #leave}.
 */
public final class TestArena {

    public static final int X = 400, Y = 140, Z = 400, R = 24;
    private static boolean built;
    private static Vec3 home;
    private static SystemState wind;

    private TestArena() {}

    /** The middle of the floor's top (the first air block); the player stands there. */
    public static BlockPos enter(TestGame game) {
        var level = game.level();
        if (!built) {
            for (int x = X - R; x <= X + R; x++)
                for (int z = Z - R; z <= Z + R; z++) level.setBlockAndUpdate(new BlockPos(x, Y - 1, z), Blocks.STONE.defaultBlockState());
            built = true;
        }
        ServerPlayer p = game.player;
        if (home == null) home = p.position();
        p.stopRiding();
        p.setGameMode(GameType.SURVIVAL);
        p.snapTo(X + 0.5, Y, Z + 0.5, 0, 0);
        p.setDeltaMovement(Vec3.ZERO);
        p.setHealth(p.getMaxHealth());
        p.damageCooldownTime = 0;
        p.clearFire();
        p.setShiftKeyDown(false);
        p.removeEffect(MobEffects.DARKNESS);
        p.removeEffect(MobEffects.WEAKNESS);
        p.removeEffect(MobEffects.SLOWNESS);
        p.removeEffect(MobEffects.GLOWING);
        for (EquipmentSlot slot : EquipmentSlot.values()) p.setItemSlot(slot, ItemStack.EMPTY);
        return new BlockPos(X, Y, Z);
    }

    /** The first air block above the ground at (dx, dz) from the player. */
    public static BlockPos ground(TestGame game, int dx, int dz) {
        int x = game.player.getBlockX() + dx, z = game.player.getBlockZ() + dz;
        return new BlockPos(x, game.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
    }

    /** A steady wind of the given speed within the radius round (x, z): a sandstorm's, with nothing else of a storm. */
    public static SystemState wind(TestGame game, double x, double z, int radius, float speed) {
        wind = new SystemState();
        wind.id = WeatherManager.get(game.level()).nextId();
        wind.kind = SystemKind.SANDSTORM;
        wind.x = x;
        wind.z = z;
        wind.radius = radius;
        wind.intensity = 1;
        wind.p1 = speed;
        WeatherManager.get(game.level()).addSystem(wind);
        return wind;
    }

    /** Back where the player stood before the first {@link #enter}, as the other tests expect it; the wind stops. */
    public static void leave(TestGame game) {
        if (wind != null) WeatherManager.get(game.level()).removeSystem(wind);
        wind = null;
        enter(game);
        game.player.snapTo(home.x, home.y, home.z, 0, 0);
    }
}
