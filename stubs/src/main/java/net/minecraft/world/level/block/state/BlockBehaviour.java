// Stand-in of the host (Minecraft): what a block does, with the properties it is built from.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {

    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // With collision switched off and no shape set, this gives an empty outline, unlike
        // Minecraft, whose default outline is always the full cube; the collision shape below is
        // empty either way.
        return properties.hasCollision || properties.shape != null
                ? (properties.shape != null ? properties.shape : Shapes.block()) : Shapes.empty();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.hasCollision ? getShape(state, level, pos, ctx) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected FluidState getFluidState(BlockState state) {
        // Minecraft's base class always returns the empty fluid and leaves waterlogging to the
        // blocks that override this; this stub turns any state with WATERLOGGED set to true into a
        // still water source itself.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return Fluids.WATER.getSource(false);
        }
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return true;
    }

    /** The block was placed where another block stood (the server level calls it). */
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** A tick the block scheduled for itself has come (the server level calls it). */
    protected void tick(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
                        net.minecraft.util.RandomSource random) {
    }

    protected boolean canBeReplaced(BlockState state) {
        return properties.replaceable;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        return 0;
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction dir) {
        return 0;
    }

    /** A test of a state at a place. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** A test of a state at a place for an argument (an entity type). */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    public static class Properties {
        public ResourceKey<Block> id;
        public MapColor mapColor = MapColor.NONE;
        public float destroyTime;
        public float explosionResistance;
        public SoundType soundType = SoundType.STONE;
        public boolean requiresCorrectTool;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean replaceable;
        public boolean ignitedByLava;
        public boolean isAir;
        public boolean liquid;
        public boolean noLootTable;
        public boolean randomlyTicking;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public VoxelShape shape;
        public StatePredicate isRedstoneConductor = (s, l, p) -> s.isCollisionShapeFullBlock(l, p);
        public StatePredicate isSuffocating = (s, l, p) -> s.isCollisionShapeFullBlock(l, p);
        public StatePredicate isViewBlocking = (s, l, p) -> s.isCollisionShapeFullBlock(l, p);
        /**
         * Minecraft also requires the light emission to be below 14 here; this stub checks only
         * for a sturdy top face.
         */
        public StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, t) -> s.isFaceSturdy(l, p, Direction.UP);

        public static Properties of() {
            return new Properties();
        }

        /**
         * Unlike Minecraft's copy, the air, liquid and random-tick flags are not carried over and
         * stay false.
         */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties o = block.properties, p = new Properties();
            p.mapColor = o.mapColor;
            p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance;
            p.soundType = o.soundType;
            p.requiresCorrectTool = o.requiresCorrectTool;
            p.hasCollision = o.hasCollision;
            p.canOcclude = o.canOcclude;
            p.replaceable = o.replaceable;
            p.ignitedByLava = o.ignitedByLava;
            p.pushReaction = o.pushReaction;
            p.lightEmission = o.lightEmission;
            p.shape = o.shape;
            return p;
        }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public Properties mapColor(MapColor c) { this.mapColor = c; return this; }
        public Properties strength(float destroy, float resistance) {
            this.destroyTime = destroy;
            this.explosionResistance = Math.max(0f, resistance);
            return this;
        }
        public Properties strength(float both) { return strength(both, both); }
        public Properties instabreak() { return strength(0f); }
        public Properties destroyTime(float t) { this.destroyTime = t; return this; }
        /**
         * Unlike strength above and Minecraft's own setter, this stores a negative value as given
         * instead of raising it to zero.
         */
        public Properties explosionResistance(float r) { this.explosionResistance = r; return this; }
        public Properties sound(SoundType s) { this.soundType = s; return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectTool = true; return this; }
        public Properties noCollision() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties ignitedByLava() { this.ignitedByLava = true; return this; }
        public Properties air() { this.isAir = true; return this; }
        public Properties liquid() { this.liquid = true; return this; }
        public Properties noLootTable() { this.noLootTable = true; return this; }
        public Properties randomTicks() { this.randomlyTicking = true; return this; }
        public Properties pushReaction(PushReaction r) { this.pushReaction = r; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { this.lightEmission = f; return this; }
        public Properties isRedstoneConductor(StatePredicate p) { this.isRedstoneConductor = p; return this; }
        public Properties isSuffocating(StatePredicate p) { this.isSuffocating = p; return this; }
        public Properties isViewBlocking(StatePredicate p) { this.isViewBlocking = p; return this; }
        public Properties isViewBlocking(StateArgumentPredicate<Object> p) {
            this.isViewBlocking = (s, l, pos) -> p.test(s, l, pos, null);
            return this;
        }
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> p) { this.isValidSpawn = p; return this; }

        /** Stand-in: the outline/collision shape of a plain block that is not a full cube. */
        public Properties shape(VoxelShape s) { this.shape = s; return this; }
    }
}
