/*
 * Places a hot-air balloon entity where the player uses the kit. It works out a spawn point from
 * the clicked face and builds the entity. It returns FAIL if the entity cannot be made, if its
 * bounding box collides, or if any block from two to fourteen above the spot has a collision
 * shape. Only the server adds the entity, plays the sound, posts the game event and uses up one
 * kit, while both sides return SUCCESS once the checks pass.
 */
package com.miredor.disasters.item;

import com.miredor.disasters.entity.HotAirBalloonEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * The hot-air balloon kit. Using it on a surface places a balloon there, provided the
 * space is free and there is clear room above it.
 */
public class HotAirBalloonItem extends Item {

    /** Highest block above the placement spot that must be free of collision. */
    private static final int ROOM = 14;

    public HotAirBalloonItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        Direction face = ctx.getClickedFace();
        // On a top face the balloon sits at the exact click point; on any other face it goes to
        // the bottom centre of the neighbouring block, so clicking the east side of 5,64,5 gives
        // 6.5,64,5.5.
        Vec3 at = face == Direction.UP
                ? ctx.getClickLocation()
                : Vec3.atBottomCenterOf(ctx.getClickedPos().relative(face));
        // With no player in the context the balloon faces yaw 0.
        float yaw = ctx.getPlayer() != null ? ctx.getPlayer().getYRot() : 0f;

        HotAirBalloonEntity balloon = HotAirBalloonEntity.create(level, at.x, at.y, at.z, yaw);
        if (balloon == null) return InteractionResult.FAIL;
        // The entity's own box must be clear before the taller column above it is checked.
        if (!level.noCollision(balloon, balloon.getBoundingBox())) return InteractionResult.FAIL;

        BlockPos base = BlockPos.containing(at);
        // The loop starts at two above the base block, so the blocks at offsets zero and one are
        // left to the bounding-box test just made.
        for (int dy = 2; dy <= ROOM; dy++) {
            BlockPos p = base.above(dy);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                if (ctx.getPlayer() instanceof ServerPlayer sp) {
                    sp.sendOverlayMessage(Component.translatable("message.dynamic_disasters.balloon_no_room"));
                }
                return InteractionResult.FAIL;
            }
        }
        if (!level.isClientSide()) {
            balloon.applyItem(ctx.getItemInHand());
            level.addFreshEntity(balloon);
            level.playSound(null, at.x, at.y + 1, at.z,
                    SoundEvents.WOOL_PLACE, SoundSource.NEUTRAL, 1.2f, 0.7f);
            level.gameEvent(ctx.getPlayer(), GameEvent.ENTITY_PLACE, at);
            // Creative players keep the kit; a use with no player still consumes one.
            if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) {
                ctx.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
