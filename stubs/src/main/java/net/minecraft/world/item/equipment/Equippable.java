// Stand-in of the host (Minecraft): the item component that lets an item be worn in a slot.
package net.minecraft.world.item.equipment;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Optional<ResourceKey<EquipmentAsset>> assetId,
        Holder<SoundEvent> equipSound) {

    public static Builder builder(EquipmentSlot slot) {
        return new Builder(slot);
    }

    public static final class Builder {
        private final EquipmentSlot slot;
        private ResourceKey<EquipmentAsset> asset;
        /**
         * Left unset, the equip sound stays null here, whereas the host builder defaults to the
         * generic armour equip sound.
         */
        private Holder<SoundEvent> sound;

        private Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder setAsset(ResourceKey<EquipmentAsset> asset) {
            this.asset = asset;
            return this;
        }

        public Builder setEquipSound(Holder<SoundEvent> sound) {
            this.sound = sound;
            return this;
        }

        public Equippable build() {
            return new Equippable(slot, Optional.ofNullable(asset), sound);
        }
    }
}
