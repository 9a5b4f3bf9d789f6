// Stand-in of the host (Minecraft): a 16x16 column of the world: the generated blocks plus the edits made since,
// its heightmaps (kept up to date on each edit), block entities and attached data.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.attachment.AttachmentType;

public class LevelChunk extends ChunkAccess {

    private static final Heightmap.Types[] TYPES = Heightmap.Types.values();

    private final Level level;
    private final ChunkGenerator generator;
    private final int cx;
    private final int cz;
    private final int minY;
    private final int height;
    /** Edited blocks by local index ((y - minY) << 8 | z << 4 | x). */
    private final Int2ObjectOpenHashMap<BlockState> edits = new Int2ObjectOpenHashMap<>();
    private final int[][] heights = new int[TYPES.length][];
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private LevelChunkSection[] sections;
    private boolean unsaved;

    public LevelChunk(Level level, ChunkGenerator generator, int cx, int cz) {
        this.level = level;
        this.generator = generator;
        this.cx = cx;
        this.cz = cz;
        this.minY = level.getMinY();
        this.height = level.getHeight();
    }

    public Level getLevel() {
        return level;
    }

    public int x() {
        return cx;
    }

    public int z() {
        return cz;
    }

    /**
     * Gives the block position of the chunk's north-west corner at y 0, where Minecraft's
     * ChunkAccess.getPos returns a ChunkPos.
     */
    @Override
    public BlockPos getPos() {
        return new BlockPos(cx << 4, 0, cz << 4);
    }

    private int index(int lx, int y, int lz) {
        return (y - minY) << 8 | lz << 4 | lx;
    }

    /** Local x and z (0..15), world y. */
    BlockState getLocal(int lx, int y, int lz) {
        if (y < minY || y >= minY + height) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        if (!edits.isEmpty()) {
            BlockState s = edits.get(index(lx, y, lz));
            if (s != null) return s;
        }
        return generator.blockAt((cx << 4) + lx, y, (cz << 4) + lz);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getLocal(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /** Stand-in: the edited blocks, by position (for saving). */
    public Map<BlockPos, BlockState> edits() {
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        for (Int2ObjectMap.Entry<BlockState> e : edits.int2ObjectEntrySet()) {
            int i = e.getIntKey();
            out.put(new BlockPos((cx << 4) + (i & 15), (i >>> 8) + minY, (cz << 4) + (i >> 4 & 15)), e.getValue());
        }
        return out;
    }

    /** Sets the block and keeps the heightmaps; returns the old state. World coordinates. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int lx = pos.getX() & 15, y = pos.getY(), lz = pos.getZ() & 15;
        if (y < minY || y >= minY + height) return state;
        BlockState old = getLocal(lx, y, lz);
        // An unchanged state comes back as the old state here, where Minecraft's LevelChunk
        // returns null; unlike Minecraft, no onRemove or onPlace hook runs below, and no block
        // entity is added or removed.
        if (old == state) return old;
        int i = index(lx, y, lz);
        if (generator.blockAt(pos.getX(), y, pos.getZ()) == state) edits.remove(i);
        else edits.put(i, state);
        int col = lz << 4 | lx;
        for (int t = 0; t < TYPES.length; t++) {
            if (heights[t] == null) continue;
            int h = heights[t][col];
            boolean counts = TYPES[t].isOpaque().test(state);
            if (counts && y >= h) {
                heights[t][col] = y + 1;
            } else if (!counts && y == h - 1) {
                int yy = y - 1;
                while (yy >= minY && !TYPES[t].isOpaque().test(getLocal(lx, yy, lz))) yy--;
                heights[t][col] = yy + 1;
            }
        }
        unsaved = true;
        return old;
    }

    /**
     * Here this returns the first free y above the column, where Minecraft's LevelChunk.getHeight
     * returns one less, the y of the top block that counts for the type; Minecraft's
     * Level.getHeight adds the one.
     */
    @Override
    public int getHeight(Heightmap.Types type, int lx, int lz) {
        int t = type.ordinal();
        if (heights[t] == null) {
            int[] h = new int[256];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int y = Math.max(generator.topY((cx << 4) + x, (cz << 4) + z), topEdit(x, z));
                    while (y >= minY && !type.isOpaque().test(getLocal(x, y, z))) y--;
                    h[z << 4 | x] = y + 1;
                }
            }
            heights[t] = h;
        }
        return heights[t][(lz & 15) << 4 | (lx & 15)];
    }

    private int topEdit(int lx, int lz) {
        int top = minY;
        for (int i : edits.keySet()) {
            if ((i & 15) == lx && (i >> 4 & 15) == lz) top = Math.max(top, (i >>> 8) + minY);
        }
        return top;
    }

    @Override
    public LevelChunkSection[] getSections() {
        if (sections == null) {
            sections = new LevelChunkSection[height >> 4];
            for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(this, minY + (i << 4));
        }
        return sections;
    }

    boolean sectionEmpty(int sectionMinY) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                if (getHeight(Heightmap.Types.WORLD_SURFACE, x, z) > sectionMinY) return false;
            }
        }
        return true;
    }

    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, k -> type.createDefault());
    }

    public boolean hasData(java.util.function.Supplier<? extends AttachmentType<?>> type) {
        return hasData(type.get());
    }

    public <T> T getData(java.util.function.Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    /** Stand-in: the attached data by type (for saving). */
    public Map<AttachmentType<?>, Object> attachments() {
        return attachments;
    }

    public <T> T setData(AttachmentType<T> type, T value) {
        @SuppressWarnings("unchecked")
        T old = (T) attachments.put(type, value);
        unsaved = true;
        return old;
    }

    public void markUnsaved() {
        unsaved = true;
    }

    public boolean isUnsaved() {
        return unsaved;
    }
}
