// Stand-in of the host (Minecraft): one state of a block (its property values); one instance per value set.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {

    /** Saved as {Name: id, Properties: {name: value}}. */
    public static final Codec<BlockState> CODEC = Codec.of(BlockState::encode, BlockState::decode);

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public Holder<Block> getBlockHolder() {
        return block.builtInRegistryHolder();
    }

    public boolean is(Block b) {
        return block == b;
    }

    public boolean is(TagKey<Block> tag) {
        return block.isIn(tag);
    }

    public boolean isAir() {
        return block.properties().isAir;
    }

    public boolean hasProperty(Property<?> p) {
        return values.containsKey(p);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>> java.util.Optional<T> getOptionalValue(Property<T> p) {
        return hasProperty(p) ? java.util.Optional.of(getValue(p)) : java.util.Optional.empty();
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) {
            throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        }
        if (!p.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + block);
        }
        if (values.get(p).equals(value)) return this;
        Map<Property<?>, Comparable<?>> n = new LinkedHashMap<>(values);
        n.put(p, value);
        return block.getStateDefinition().state(n);
    }

    public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> p, V value) {
        return hasProperty(p) ? setValue(p, value) : this;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public boolean liquid() {
        return block.properties().liquid;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.properties().mapColor;
    }

    public SoundType getSoundType() {
        return block.getSoundType(this);
    }

    public SoundType getSoundType(Level level, BlockPos pos, Entity entity) {
        return block.getSoundType(this);
    }

    public PushReaction getPistonPushReaction() {
        return block.properties().pushReaction;
    }

    public int getLightEmission() {
        return block.properties().lightEmission.applyAsInt(this);
    }

    public int getLightEmission(BlockGetter level, BlockPos pos) {
        return getLightEmission();
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public RenderShape getRenderShape() {
        return block.getRenderShape(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.getShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return block.getShape(this, level, pos, ctx);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return block.getCollisionShape(this, level, pos, ctx);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos).isFullBlock();
    }

    /** Whether the face on that side is a full square (plain rule: the collision shape is a full cube). */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction dir) {
        // A bottom slab, for example, is sturdy on its underside in Minecraft, which checks each
        // face, but not here, because its collision shape is not the whole cube.
        return isCollisionShapeFullBlock(level, pos);
    }

    public boolean blocksMotion() {
        return !isAir() && !liquid() && block.properties().hasCollision
                && !getCollisionShape(null, BlockPos.ZERO).isEmpty();
    }

    public boolean isSolid() {
        return blocksMotion();
    }

    public boolean canOcclude() {
        return block.properties().canOcclude;
    }

    public boolean isSolidRender() {
        return canOcclude() && getShape(null, BlockPos.ZERO).isFullBlock();
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return block.properties().isRedstoneConductor.test(this, level, pos);
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        return block.properties().isSuffocating.test(this, level, pos);
    }

    public boolean canBeReplaced() {
        return block.canBeReplaced(this);
    }

    public boolean canSurvive(Level level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        block.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        block.tick(this, level, pos, random);
    }

    public boolean ignitedByLava() {
        return block.properties().ignitedByLava;
    }

    public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) {
        return block.getFlammability(this) > 0;
    }

    public int getFlammability(BlockGetter level, BlockPos pos, Direction face) {
        return block.getFlammability(this);
    }

    public int getFireSpreadSpeed(BlockGetter level, BlockPos pos, Direction face) {
        return block.getFireSpreadSpeed(this);
    }

    public boolean isSignalSource() {
        return block.isSignalSource(this);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction dir) {
        return block.getSignal(this, level, pos, dir);
    }

    public boolean hasAnalogOutputSignal() {
        return block.hasAnalogOutputSignal(this);
    }

    public int getAnalogOutputSignal(Level level, BlockPos pos, Direction dir) {
        return block.getAnalogOutputSignal(this, level, pos, dir);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    private static Object encode(BlockState s) {
        CompoundTag t = new CompoundTag();
        Identifier id = BuiltInRegistries.BLOCK.getKey(s.block);
        t.putString("Name", id == null ? "minecraft:air" : id.toString());
        if (!s.values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : s.values.entrySet()) props.putString(e.getKey().getName(), name(e.getKey(), e.getValue()));
            t.put("Properties", props);
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState decode(Object data) {
        if (!(data instanceof CompoundTag t)) return Blocks.AIR.defaultBlockState();
        Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(t.getStringOr("Name", "minecraft:air")));
        if (b == null) return Blocks.AIR.defaultBlockState();
        BlockState s = b.defaultBlockState();
        CompoundTag props = t.getCompound("Properties").orElse(null);
        if (props != null) {
            for (String k : props.keySet()) {
                Property p = b.getStateDefinition().getProperty(k);
                if (p == null) continue;
                java.util.Optional<? extends Comparable> v = p.getValue(props.getStringOr(k, ""));
                if (v.isPresent()) s = s.setValue(p, (Comparable) v.get());
            }
        }
        return s;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(block.toString());
        if (!values.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(e.getKey().getName()).append('=').append(e.getValue());
            }
            b.append(']');
        }
        return b.toString();
    }
}
