// Stand-in of the host (Minecraft): fire: it burns on a block or beside fuel, ages, burns and spreads, and burns out.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BaseFireBlock extends Block {

    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;

    public BaseFireBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    /** The fire that would be lit at the position. */
    public static BlockState getState(BlockGetter level, BlockPos pos) {
        return Blocks.FIRE.defaultBlockState();
    }

    /** Burns on a sturdy top face, or next to anything flammable. */
    @Override
    protected boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        if (level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) return true;
        return nextToFuel(level, pos);
    }

    private static boolean nextToFuel(Level level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            if (level.getBlockState(n).isFlammable(level, n, d.getOpposite())) return true;
        }
        return false;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (level instanceof ServerLevel sl) sl.scheduleTick(pos, this, delay(sl.getRandom()));
    }

    private static int delay(RandomSource random) {
        return 30 + random.nextInt(10);
    }

    /**
     * Every 30 to 39 ticks: goes out where it cannot stay or (now and then) in the rain; ages; burns the flammable
     * blocks beside it (into fire or to nothing); lights the air near flammable blocks around it; burns out on bare
     * ground after a few ticks, and when it is old.
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.getValue(AGE);
        if (!canSurvive(state, level, pos) || level.isRainingAt(pos) && random.nextFloat() < 0.2F + age * 0.03F) {
            level.removeBlock(pos, false);
            return;
        }
        int older = Math.min(15, age + random.nextInt(3) / 2);
        if (older != age) {
            state = state.setValue(AGE, older);
            level.setBlock(pos, state, UPDATE_INVISIBLE);
        }
        for (Direction d : Direction.values()) burn(level, pos.relative(d), d.getAxis().isVertical() ? 250 : 300, random, older);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 4; dy++) {
                    BlockPos q = pos.offset(dx, dy, dz);
                    if ((dx | dy | dz) == 0 || !level.getBlockState(q).isAir()) continue;
                    int odds = spreadOdds(level, q);
                    if (odds > 0 && random.nextInt(1000 * (1 + Math.max(0, dy - 1))) < odds) {
                        level.setBlock(q, state.setValue(AGE, Math.min(15, older + random.nextInt(5) / 4)), UPDATE_ALL);
                    }
                }
            }
        }
        if (!level.getBlockState(pos).is(this)) return;
        boolean fuel = nextToFuel(level, pos);
        if (!fuel && older > 3 || older == 15 && random.nextInt(4) == 0) {
            level.removeBlock(pos, false);
            return;
        }
        level.scheduleTick(pos, this, delay(random));
    }

    /** A flammable block catches by its flammability: it turns to fire (less often the older the fire) or burns away. */
    private void burn(ServerLevel level, BlockPos pos, int chance, RandomSource random, int age) {
        BlockState s = level.getBlockState(pos);
        int flammability = s.getFlammability(level, pos, Direction.UP);
        if (flammability <= 0 || random.nextInt(chance) >= flammability) return;
        if (random.nextInt(age + 10) < 5) {
            level.setBlock(pos, defaultBlockState().setValue(AGE, Math.min(15, age + random.nextInt(5) / 4)), UPDATE_ALL);
        } else {
            level.removeBlock(pos, false);
        }
    }

    /** How readily the air at the position catches (in thousandths a fire tick): the most any block beside it spreads fire. */
    private static int spreadOdds(ServerLevel level, BlockPos pos) {
        int odds = 0;
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            odds = Math.max(odds, level.getBlockState(n).getFireSpreadSpeed(level, n, d.getOpposite()));
        }
        return odds;
    }
}
