// Stand-in of the host (Minecraft): the sounds of a block (break, step, place...), by material.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Final with a private constructor, so only the constants below exist; Minecraft's SoundType has a
 * public constructor taking volume, pitch and five sound events, so other code can make its own.
 */
public final class SoundType {

    public static final SoundType AMETHYST = new SoundType("amethyst");
    public static final SoundType AMETHYST_CLUSTER = new SoundType("amethyst_cluster");
    public static final SoundType ANCIENT_DEBRIS = new SoundType("ancient_debris");
    /**
     * Minecraft's anvil sound type plays at volume 0.3, while every type in this stub reports 1.0.
     */
    public static final SoundType ANVIL = new SoundType("anvil");
    public static final SoundType BAMBOO = new SoundType("bamboo");
    public static final SoundType BAMBOO_WOOD = new SoundType("bamboo_wood");
    public static final SoundType BAMBOO_WOOD_HANGING_SIGN = new SoundType("bamboo_wood_hanging_sign");
    public static final SoundType BASALT = new SoundType("basalt");
    public static final SoundType BONE_BLOCK = new SoundType("bone_block");
    public static final SoundType CALCITE = new SoundType("calcite");
    public static final SoundType CHAIN = new SoundType("chain");
    public static final SoundType CHERRY_WOOD = new SoundType("cherry_wood");
    public static final SoundType CHERRY_WOOD_HANGING_SIGN = new SoundType("cherry_wood_hanging_sign");
    public static final SoundType CHISELED_BOOKSHELF = new SoundType("chiseled_bookshelf");
    public static final SoundType CINNABAR = new SoundType("cinnabar");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType COPPER_BULB = new SoundType("copper_bulb");
    public static final SoundType COPPER_GOLEM_STATUE = new SoundType("copper_golem_statue");
    public static final SoundType COPPER_GRATE = new SoundType("copper_grate");
    public static final SoundType CORAL_BLOCK = new SoundType("coral_block");
    public static final SoundType CREAKING_HEART = new SoundType("creaking_heart");
    public static final SoundType DECORATED_POT = new SoundType("decorated_pot");
    public static final SoundType DECORATED_POT_CRACKED = new SoundType("decorated_pot_cracked");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType DEEPSLATE_BRICKS = new SoundType("deepslate_bricks");
    public static final SoundType DEEPSLATE_TILES = new SoundType("deepslate_tiles");
    public static final SoundType DRIPSTONE_BLOCK = new SoundType("dripstone_block");
    public static final SoundType GILDED_BLACKSTONE = new SoundType("gilded_blackstone");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType HANGING_SIGN = new SoundType("hanging_sign");
    public static final SoundType HARD_CROP = new SoundType("hard_crop");
    public static final SoundType HEAVY_CORE = new SoundType("heavy_core");
    public static final SoundType IRON = new SoundType("iron");
    public static final SoundType LADDER = new SoundType("ladder");
    public static final SoundType LANTERN = new SoundType("lantern");
    public static final SoundType LARGE_AMETHYST_BUD = new SoundType("large_amethyst_bud");
    public static final SoundType LODESTONE = new SoundType("lodestone");
    public static final SoundType MEDIUM_AMETHYST_BUD = new SoundType("medium_amethyst_bud");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType MUD_BRICKS = new SoundType("mud_bricks");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");
    public static final SoundType NETHERRACK = new SoundType("netherrack");
    public static final SoundType NETHER_BRICKS = new SoundType("nether_bricks");
    public static final SoundType NETHER_GOLD_ORE = new SoundType("nether_gold_ore");
    public static final SoundType NETHER_ORE = new SoundType("nether_ore");
    public static final SoundType NETHER_WOOD = new SoundType("nether_wood");
    public static final SoundType NETHER_WOOD_HANGING_SIGN = new SoundType("nether_wood_hanging_sign");
    public static final SoundType POINTED_DRIPSTONE = new SoundType("pointed_dripstone");
    public static final SoundType POLISHED_DEEPSLATE = new SoundType("polished_deepslate");
    public static final SoundType POLISHED_TUFF = new SoundType("polished_tuff");
    public static final SoundType POTENT_SULFUR = new SoundType("potent_sulfur");
    public static final SoundType RESIN_BRICKS = new SoundType("resin_bricks");
    public static final SoundType SCAFFOLDING = new SoundType("scaffolding");
    public static final SoundType SHELF = new SoundType("shelf");
    public static final SoundType SMALL_AMETHYST_BUD = new SoundType("small_amethyst_bud");
    public static final SoundType SPAWNER = new SoundType("spawner");
    public static final SoundType STEM = new SoundType("stem");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType SULFUR = new SoundType("sulfur");
    public static final SoundType SULFUR_SPIKE = new SoundType("sulfur_spike");
    public static final SoundType TRIAL_SPAWNER = new SoundType("trial_spawner");
    public static final SoundType TUFF = new SoundType("tuff");
    public static final SoundType TUFF_BRICKS = new SoundType("tuff_bricks");
    public static final SoundType VAULT = new SoundType("vault");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType SNOW = new SoundType("snow");
    public static final SoundType WOOL = new SoundType("wool");
    /**
     * Minecraft's crop type mixes events, using grass sounds for step, hit and fall and a planted
     * sound for place; this stub derives all five from the name.
     */
    public static final SoundType CROP = new SoundType("crop");
    public static final SoundType SWEET_BERRY_BUSH = new SoundType("sweet_berry_bush");
    public static final SoundType VINE = new SoundType("vine");
    public static final SoundType MUD = new SoundType("mud");
    public static final SoundType ROOTED_DIRT = new SoundType("rooted_dirt");
    public static final SoundType MOSS = new SoundType("moss");
    public static final SoundType POWDER_SNOW = new SoundType("powder_snow");
    public static final SoundType FROGLIGHT = new SoundType("froglight");
    /**
     * In Minecraft this type uses the shared empty sound event for every sound, not the
     * block.empty ids built here.
     */
    public static final SoundType EMPTY = new SoundType("empty");

    private final String name;
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    private SoundType(String name) {
        this.name = name;
        this.breakSound = event(name, "break");
        this.stepSound = event(name, "step");
        this.placeSound = event(name, "place");
        this.hitSound = event(name, "hit");
        this.fallSound = event(name, "fall");
    }

    private static SoundEvent event(String name, String what) {
        // Every event id is block.<name>.<kind> in the default namespace, so a type whose
        // Minecraft sounds come from another name gets ids that differ from the host's.
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + name + "." + what));
    }

    public float getVolume() { return 1.0f; }
    public float getPitch() { return 1.0f; }
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getStepSound() { return stepSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
    public SoundEvent getFallSound() { return fallSound; }

    @Override
    public String toString() {
        return name;
    }
}
