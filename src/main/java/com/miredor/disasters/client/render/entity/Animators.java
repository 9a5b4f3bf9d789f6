/*
 * Poses each event mob's bones once per frame from its render state. The renderer's model calls
 * one of these public methods with a name-keyed bone map and the current State. The method adds
 * sine and cosine offsets driven by walk position, walk speed and age in ticks, then layers fixed
 * offsets chosen by the mob's anim code and target flag. Rotations are in radians, and the shared
 * look helper converts the state's view angles from degrees. Scale fields, unlike rotations and
 * positions, are assigned outright rather than added, so the last write in a method wins.
 */
package com.miredor.disasters.client.render.entity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** Entity pose animations. All poses are written as additive offsets on top of the model's rest pose, switched by {@link EventMobRenderer.State#anim}. */
public final class Animators {
    private Animators() {}

    /**
     * Turns a part toward the state's view angles, converting degrees to radians and scaling by w.
     * For example, yRot 40 degrees at w 0.5 adds about 0.35 rad, so callers can split one turn
     * across neck and head with weights below 1.
     */
    private static void look(ModelPart head, EventMobRenderer.State s, float w) {
        head.yRot += s.yRot * Mth.DEG_TO_RAD * w;
        head.xRot += s.xRot * Mth.DEG_TO_RAD * w;
    }

    public static void stalker(EventMobRenderer.Bones b, EventMobRenderer.State s) {
        // k caps walk speed at 1, so faster movement never widens the stride beyond full
        // amplitude. At walkAnimationSpeed 0 every k-scaled term vanishes and only the age-driven
        // idle sway remains.
        float w = s.walkAnimationPos, k = Math.min(1f, s.walkAnimationSpeed), t = s.ageInTicks;
        look(b.get("head"), s, 1f);
        b.get("left_leg").xRot += Mth.cos(w * 0.45f) * 0.9f * k;
        // The pi phase shift puts the legs in opposition: at w 0 the left leg gets +0.9 rad while
        // the right gets -0.9 rad.
        b.get("right_leg").xRot += Mth.cos(w * 0.45f + 3.1415927f) * 0.9f * k;
        // Each arm swings opposite the leg on its own side, plus a small age-driven drift that
        // runs in opposite directions on the two arms.
        b.get("left_arm").xRot += Mth.cos(w * 0.45f + 3.1415927f) * 0.5f * k + Mth.sin(t * 0.05f) * 0.04f;
        b.get("right_arm").xRot += Mth.cos(w * 0.45f) * 0.5f * k - Mth.sin(t * 0.05f) * 0.04f;
        b.get("left_arm").zRot -= 0.05f + Mth.sin(t * 0.07f) * 0.03f;
        b.get("right_arm").zRot += 0.05f + Mth.sin(t * 0.07f) * 0.03f;
        b.get("chest").xRot += Mth.sin(t * 0.04f) * 0.03f;
        b.get("chest").zRot += Mth.sin(t * 0.031f) * 0.025f;
        b.get("shroud").xRot += 0.10f * k + Mth.sin(t * 0.09f) * 0.06f;
        // These offsets stack on the walk swing rather than replacing it, so the raised arms still
        // bob slightly with the stride during the slash.
        if (s.anim == 1) { // attack: both arms raised for the slash
            b.get("left_arm").xRot -= 1.6f;
            b.get("right_arm").xRot -= 1.9f;
            b.get("chest").xRot += 0.2f;
        }
    }

    public static void moth(EventMobRenderer.Bones b, EventMobRenderer.State s) {
        // The wing beat runs faster when anim is 1 (2.4 versus 1.5 rad per tick), and the
        // hindwings trail the forewings by 0.6 rad of phase.
        float t = s.ageInTicks, f = s.anim == 1 ? 2.4f : 1.5f;
        float flap = Mth.sin(t * f), flap2 = Mth.sin(t * f - 0.6f);
        b.get("left_wing").zRot += flap * 0.85f;
        b.get("right_wing").zRot -= flap * 0.85f;
        b.get("left_hindwing").zRot += flap2 * 0.7f;
        b.get("right_hindwing").zRot -= flap2 * 0.7f;
        b.get("abdomen").xRot += Mth.sin(t * 0.2f) * 0.12f;
        b.get("left_antenna").xRot += Mth.sin(t * 0.3f) * 0.15f;
        b.get("right_antenna").xRot += Mth.sin(t * 0.3f + 1f) * 0.15f;
        // Body pitch opposes vertical speed and is clamped to half a radian: speedY -0.3 gives
        // 0.6, which is clamped to 0.5.
        b.get("body").xRot += Mth.clamp(-s.speedY * 2f, -0.5f, 0.5f);
        b.get("root").y += Mth.sin(t * 0.25f) * 1.2f;
        look(b.get("head"), s, 0.5f);
    }

    public static void howler(EventMobRenderer.Bones b, EventMobRenderer.State s) {
        float w = s.walkAnimationPos, k = Math.min(1f, s.walkAnimationSpeed), t = s.ageInTicks;
        // g is the shared gait phase. The right legs lead their left partners by 0.5 rad, and the
        // back pair runs pi behind the front pair.
        float g = w * 0.8f;
        b.get("front_left_leg").xRot += Mth.cos(g) * 1.0f * k;
        b.get("front_right_leg").xRot += Mth.cos(g + 0.5f) * 1.0f * k;
        b.get("back_left_leg").xRot += Mth.cos(g + 3.1415927f) * 1.0f * k;
        b.get("back_right_leg").xRot += Mth.cos(g + 3.1415927f + 0.5f) * 1.0f * k;
        b.get("body").xRot += Mth.sin(g * 2f) * 0.05f * k;
        // abs(sin) makes the bounce one-sided and twice per stride cycle. The crouch branch treats
        // positive y as sinking, so this negative offset lifts the body by up to 1.2 at full
        // speed.
        b.get("root").y += Math.abs(Mth.sin(g)) * -1.2f * k;
        // With a target the tail wags four times faster (0.6 versus 0.15) and is held 0.5 rad the
        // other way.
        b.get("tail").yRot += Mth.sin(t * (s.hasTarget ? 0.6f : 0.15f)) * 0.35f;
        b.get("tail").xRot += s.hasTarget ? -0.5f : 0.1f;
        look(b.get("head"), s, 0.7f);
        look(b.get("neck"), s, 0.3f);
        b.get("left_ear").zRot += Mth.sin(t * 0.13f) * 0.08f;
        b.get("right_ear").zRot -= Mth.sin(t * 0.13f + 0.5f) * 0.08f;
        // The anim branches are exclusive and stack on the gait above. Only the final branch parts
        // the jaw by target state, so a bay, snap or crouch sets its own jaw offset instead.
        if (s.anim == 2) { // bay
            b.get("neck").xRot -= 0.7f;
            b.get("head").xRot -= 0.5f;
            b.get("jaw").xRot += 0.45f + Mth.sin(t * 0.8f) * 0.08f;
        } else if (s.anim == 1) { // jaw snap forward
            b.get("jaw").xRot += 0.65f;
            b.get("head").xRot += 0.2f;
        } else if (s.anim == 3) { // crouched pose
            b.get("root").y += 1.5f;                      // sunk low
            b.get("body").xRot += 0.26f + Mth.sin(t * 1.6f) * 0.02f; // a crouched prowl, shoulders up
            b.get("front_left_leg").xRot -= 0.75f;
            b.get("front_right_leg").xRot -= 0.75f;
            b.get("back_left_leg").xRot += 0.35f;
            b.get("back_right_leg").xRot += 0.35f;
            b.get("neck").xRot -= 0.3f;
            b.get("tail").xRot -= 0.6f;                   // tail low, still
            b.get("jaw").xRot += 0.3f;                    // muzzle parting
        } else {
            // With no target and no special anim the jaw stays at rest; with a target it hangs
            // open between 0.09 and 0.21 rad.
            b.get("jaw").xRot += s.hasTarget ? 0.15f + Mth.sin(t * 0.4f) * 0.06f : 0f;
        }
    }

    public static void marauder(EventMobRenderer.Bones b, EventMobRenderer.State s) {
        float w = s.walkAnimationPos, k = Math.min(1f, s.walkAnimationSpeed), t = s.ageInTicks;
        look(b.get("head"), s, 1f);
        b.get("left_leg").xRot += Mth.cos(w * 0.6662f) * 1.1f * k;
        b.get("right_leg").xRot += Mth.cos(w * 0.6662f + 3.1415927f) * 1.1f * k;
        b.get("right_arm").xRot += Mth.cos(w * 0.6662f) * 0.6f * k; // axe arm swings with stride
        b.get("cape").xRot += 0.08f + 0.5f * k + Mth.sin(t * 0.08f) * 0.04f;
        // With a target the left arm holds the braced shield pose and skips its stride swing
        // entirely.
        if (s.hasTarget) {
            b.get("left_arm").xRot -= 0.95f;   // shield braced forward
            b.get("left_arm").yRot += 0.45f;
        } else {
            b.get("left_arm").xRot += Mth.cos(w * 0.6662f + 3.1415927f) * 0.6f * k; // idle swing
        }
        // The windup adds on top of the stride swing and takes the place of the 0.35 ready raise,
        // which applies only when not winding up.
        if (s.anim == 1) { // cleave windup
            b.get("right_arm").xRot -= 2.1f;
            b.get("right_arm").yRot -= 0.35f;
            b.get("body").yRot += 0.25f;
        } else if (s.hasTarget) {
            b.get("right_arm").xRot -= 0.35f;  // axe raised to ready
        }
    }

    public static void wisp(EventMobRenderer.Bones b, EventMobRenderer.State s) {
        float t = s.ageInTicks;
        b.get("core").y += Mth.sin(t * 0.1f) * 1.5f;     // gentle drift
        // ring yRot grows linearly with age, so the ring spins continuously at about 1.2 rad per
        // second at 20 ticks per second.
        b.get("ring").yRot += t * 0.06f;
        b.get("ring").zRot += Mth.sin(t * 0.05f) * 0.25f;
        // pulse ranges from 0.92 to 1.08, and anim 1 adds 0.25 on top, up to 1.33. All three shell
        // axes get the same value.
        float pulse = 1f + Mth.sin(t * 0.2f) * 0.08f + (s.anim == 1 ? 0.25f : 0f);
        ModelPart shell = b.get("shell");
        shell.xScale = pulse; shell.yScale = pulse; shell.zScale = pulse;
        b.get("tail1").yRot += Mth.sin(t * 0.18f) * 0.35f;
        b.get("tail2").yRot += Mth.sin(t * 0.18f - 0.8f) * 0.40f;
        // Each strand lags the previous one by 0.8 rad of phase and swings wider, from 0.35 to
        // 0.50.
        b.get("tail3").yRot += Mth.sin(t * 0.18f - 1.6f) * 0.50f; // strands lag behind
        b.get("tail1").xRot += Mth.sin(t * 0.13f) * 0.15f;
    }

    public static void golem(EventMobRenderer.Bones b, EventMobRenderer.State s) {
        float w = s.walkAnimationPos, k = Math.min(1f, s.walkAnimationSpeed), t = s.ageInTicks;
        look(b.get("head"), s, 0.6f);
        b.get("left_leg").xRot += Mth.cos(w * 0.5f) * 0.6f * k;
        b.get("right_leg").xRot += Mth.cos(w * 0.5f + 3.1415927f) * 0.6f * k;
        b.get("left_arm").xRot += Mth.cos(w * 0.5f + 3.1415927f) * 0.45f * k;
        b.get("right_arm").xRot += Mth.cos(w * 0.5f) * 0.45f * k;
        b.get("body").zRot += Mth.sin(w * 0.5f) * 0.05f * k;
        // The idle crystal glow breathes between 0.96 and 1.04 scale.
        float glow = 1f + Mth.sin(t * 0.15f) * 0.04f;
        ModelPart crys = b.get("crystals");
        crys.xScale = glow; crys.yScale = glow; crys.zScale = glow;
        if (s.anim == 2) { // arms swung up and held
            b.get("left_arm").xRot -= 2.7f;
            b.get("right_arm").xRot -= 2.7f;
            b.get("body").xRot -= 0.2f;
        } else if (s.anim == 3) { // wincing, crystals shrunk
            b.get("left_arm").xRot -= 0.35f;
            b.get("right_arm").xRot -= 0.35f;
            b.get("body").xRot += 0.35f;          // hunches forward
            crys.xScale = 0.92f; crys.yScale = 0.92f; crys.zScale = 0.92f;
        }
    }

    public static void sunEater(EventMobRenderer.Bones b, EventMobRenderer.State s) {
        float w = s.walkAnimationPos, k = Math.min(1f, s.walkAnimationSpeed), t = s.ageInTicks;
        float g = w * 0.55f;
        // Diagonal legs move together (front left with back right), so opposite corners swing in
        // phase.
        b.get("front_left_leg").xRot += Mth.cos(g) * 0.7f * k;
        b.get("back_right_leg").xRot += Mth.cos(g) * 0.7f * k;
        b.get("front_right_leg").xRot += Mth.cos(g + 3.1415927f) * 0.7f * k;
        b.get("back_left_leg").xRot += Mth.cos(g + 3.1415927f) * 0.7f * k;
        b.get("body").zRot += Mth.sin(g) * 0.07f * k;
        b.get("root").y += Math.abs(Mth.sin(g)) * -0.8f * k;
        look(b.get("head"), s, 0.35f);
        // Breathes: always a slow swell, faster with a target, wide-open throat for the bite
        float breath = Mth.sin(t * (s.hasTarget ? 0.32f : 0.14f));
        ModelPart throat = b.get("throat");
        // swell is computed before the branches so anim 2 can overwrite it. It is applied only
        // once, after them, which makes the chosen branch's value the one that shows.
        float swell = 1f + 0.10f * breath;
        b.get("plates").xRot += Mth.sin(t * 0.05f) * 0.02f;  // plates shift slowly
        if (s.anim == 2) { // bite: jaw flung wide, throat swollen
            b.get("head").xRot -= 0.38f;
            b.get("jaw").xRot += 0.70f + Mth.sin(t * 1.9f) * 0.03f;
            b.get("body").xRot -= 0.1f;
            swell = 1.32f + Mth.sin(t * 1.9f) * 0.04f;
        } else if (s.anim == 1) { // snap of the jaws
            b.get("head").xRot -= 0.18f;
            b.get("jaw").xRot += 0.50f;
        } else {
            b.get("jaw").xRot += 0.06f + 0.05f * breath + (s.hasTarget ? 0.12f : 0f);
        }
        // The default swell is 1 ± 0.1, and anim 2 replaces it with 1.32 ± 0.04.
        throat.xScale = swell; throat.yScale = swell; throat.zScale = swell;
    }

    public static void watcher(EventMobRenderer.Bones b, EventMobRenderer.State s) {
        float t = s.ageInTicks;
        // Anim 2 drives the charge: fast ring spin, flaring spikes and a shrunken pupil.
        boolean charge = s.anim == 2;
        b.get("root").y += Mth.sin(t * 0.09f) * 1.3f;   // slow drift
        ModelPart core = b.get("core");
        // Uses the same degree-to-radian conversion as look with weight 0.9, applied to the eye
        // core instead of a head.
        core.yRot += s.yRot * Mth.DEG_TO_RAD * 0.9f;    // the eye swivels to where it looks
        core.xRot += s.xRot * Mth.DEG_TO_RAD * 0.9f;
        ModelPart ring = b.get("ring");                  // slow turn normally, wild when it charges
        // The spin rate jumps from 0.07 to 0.55 rad per tick while charging, and yRot keeps
        // growing with age in both cases.
        ring.yRot += t * (charge ? 0.55f : 0.07f);
        ring.xRot += 0.32f + Mth.sin(t * 0.045f) * 0.12f;
        ring.zRot += Mth.cos(t * 0.037f) * 0.18f;
        // Spikes flare while charging and flare widest on anim 1
        float flare = charge ? 1.3f + Mth.sin(t * 2.2f) * 0.08f : (s.anim == 1 ? 1.55f : 1f + Mth.sin(t * 0.17f) * 0.07f);
        ModelPart spikes = b.get("spikes");
        spikes.xScale = flare; spikes.yScale = flare; spikes.zScale = flare;
        // Pupil contracts sharply while charging and widens on anim 1
        float pupil = charge ? 0.6f : (s.anim == 1 ? 1.35f : 1f + Mth.sin(t * 0.11f) * 0.05f);
        ModelPart pupilPart = b.get("pupil");
        // Only x and y are scaled, so the pupil's depth is left unchanged.
        pupilPart.xScale = pupil; pupilPart.yScale = pupil;
        // Only the first tendril bends with vertical speed, clamped to ±0.4 rad; the other strands
        // follow with growing lag and amplitude.
        b.get("tendril1").xRot += Mth.sin(t * 0.13f) * 0.2f + Mth.clamp(s.speedY * 1.5f, -0.4f, 0.4f);
        b.get("tendril1").zRot += Mth.sin(t * 0.10f + 1.3f) * 0.15f;
        b.get("tendril2").xRot += Mth.sin(t * 0.13f - 0.9f) * 0.28f;
        b.get("tendril3").xRot += Mth.sin(t * 0.13f - 1.8f) * 0.36f;
    }

    public static void gorewing(EventMobRenderer.Bones b, EventMobRenderer.State s) {
        float t = s.ageInTicks;
        boolean dive = s.anim == 2, drink = s.anim == 3;
        // Drinking slows the beat, and below it shallows the amplitude to 0.30 and the root bob to
        // 0.4.
        float flapF = drink ? 0.35f : 0.62f;             // hovering beat vs cruising beat
        float flap = Mth.sin(t * flapF), flap2 = Mth.sin(t * flapF - 0.9f);
        // Head/ears/feet always move
        look(b.get("head"), s, 0.6f);
        b.get("left_ear").zRot += Mth.sin(t * 0.21f) * 0.10f;
        b.get("right_ear").zRot -= Mth.sin(t * 0.21f + 0.7f) * 0.10f;
        b.get("left_foot").xRot += 0.25f + Mth.sin(t * 0.17f) * 0.10f;   // talons trail
        b.get("right_foot").xRot += 0.25f + Mth.sin(t * 0.17f + 1f) * 0.10f;
        b.get("tail").xRot += Mth.sin(t * flapF - 0.5f) * 0.15f;
        // The dive holds the wings folded with fixed offsets, so the flap values, root bob and
        // body speed tilt are not used on this path.
        if (dive) { // wings folded: near-stoop
            b.get("left_wing").zRot -= 0.85f; b.get("right_wing").zRot += 0.85f;
            b.get("left_wing_tip").zRot -= 0.5f + Mth.sin(t * 2.4f) * 0.05f;
            b.get("right_wing_tip").zRot += 0.5f + Mth.sin(t * 2.4f) * 0.05f;
            b.get("body").xRot += 0.55f;       // pitched nose-down
            b.get("head").xRot -= 0.35f;       // head up
            b.get("jaw").xRot += 0.7f;         // maw wide
            b.get("left_foot").xRot -= 1f; b.get("right_foot").xRot -= 1f; // talons forward
        } else {
            float amp = drink ? 0.30f : 0.75f;   // hovering beats shallow
            b.get("left_wing").zRot += flap * amp;
            b.get("right_wing").zRot -= flap * amp;
            b.get("left_wing_tip").zRot += flap2 * amp * 0.8f;
            b.get("right_wing_tip").zRot -= flap2 * amp * 0.8f;
            b.get("root").y += flap * (drink ? 0.4f : 1.4f);
            // The body pitches against vertical speed, clamped to ±0.45, plus a constant 0.12
            // forward tilt.
            b.get("body").xRot += Mth.clamp(-s.speedY * 1.6f, -0.45f, 0.45f) + 0.12f;
            if (drink) { // head dropped, jaw working
                b.get("head").xRot += 0.45f;
                b.get("jaw").xRot += 0.35f + Mth.sin(t * 0.9f) * 0.12f;
            } else if (s.anim == 1) { b.get("jaw").xRot += 0.7f; } // jaws flung wide
            else b.get("jaw").xRot += s.hasTarget ? 0.2f + Mth.sin(t * 0.5f) * 0.08f : 0.04f;
        }
    }

    public static void shaman(EventMobRenderer.Bones b, EventMobRenderer.State s) {
        float w = s.walkAnimationPos, k = Math.min(1f, s.walkAnimationSpeed), t = s.ageInTicks;
        look(b.get("head"), s, 1f);
        b.get("left_leg").xRot += Mth.cos(w * 0.6662f) * 0.9f * k;
        b.get("right_leg").xRot += Mth.cos(w * 0.6662f + 3.1415927f) * 0.9f * k;
        b.get("robe").xRot += 0.04f + 0.22f * k + Mth.sin(t * 0.07f) * 0.03f; // trailing hem sways
        b.get("body").xRot += Mth.sin(t * 0.05f) * 0.02f;                      // slow robed breathing
        // pulse holds the idle value unless a branch below reassigns it, and the crystal scale is
        // set from it once at the end.
        float pulse = 1f + Mth.sin(t * 0.19f) * 0.07f;   // idle crystal pulse
        if (s.anim == 2) { // staff high, body taut
            float trem = Mth.sin(t * 0.55f);
            b.get("right_arm").xRot -= 2.75f; b.get("right_arm").zRot += trem * 0.12f;
            b.get("staff").xRot += 2.55f;                    // staff standing nearly vertical
            b.get("left_arm").xRot -= 2.6f; b.get("left_arm").zRot -= 0.25f + trem * 0.12f;
            b.get("head").xRot -= 0.45f;                     // eyes on the sky
            b.get("body").xRot -= 0.12f; b.get("body").zRot += trem * 0.05f; // taut stance
            // The blazing crystal swings between 1.3 and 1.7 scale at a fast 1.5 rad per tick.
            pulse = 1.5f + Mth.sin(t * 1.5f) * 0.2f;         // the crystal blazes
        } else if (s.anim == 1) { // left arm thrust forward
            b.get("left_arm").xRot -= 1.55f; b.get("left_arm").yRot += 0.15f;
            b.get("right_arm").xRot -= 0.30f;
            b.get("staff").xRot += 0.25f;
            b.get("body").yRot -= 0.20f;
            pulse = 1.3f;
        } else { // idle: the staff swings with the stride
            b.get("left_arm").xRot += Mth.cos(w * 0.6662f + 3.1415927f) * 0.5f * k;
            b.get("right_arm").xRot += -0.22f + Mth.cos(w * 0.6662f) * 0.25f * k;
            // The staff's stride term is the negative of the right arm's, and its 0.22 base is the
            // opposite of the arm's -0.22, so the two offsets cancel each other.
            b.get("staff").xRot += 0.22f - Mth.cos(w * 0.6662f) * 0.25f * k;
        }
        ModelPart crystal = b.get("crystal");
        crystal.xScale = pulse; crystal.yScale = pulse; crystal.zScale = pulse;
    }
}
