// Stand-in of the host (Minecraft): the attribute instances of one living entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    void put(AttributeInstance instance) {
        instances.put(instance.getAttribute(), instance);
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute);
    }

    /** The permanent modifiers, by attribute and modifier id: {amount, operation} each. */
    public net.minecraft.nbt.CompoundTag save() {
        // Unlike the game, which also writes each attribute's base value and keys it by its
        // registry id, this stub writes only the permanent modifiers, keyed by the description id.
        net.minecraft.nbt.CompoundTag out = new net.minecraft.nbt.CompoundTag();
        for (AttributeInstance i : instances.values()) {
            if (i.permanent.isEmpty()) continue;
            net.minecraft.nbt.CompoundTag mods = new net.minecraft.nbt.CompoundTag();
            for (AttributeModifier m : i.permanent.values()) {
                net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
                t.putDouble("amount", m.amount());
                t.putString("operation", m.operation().name());
                mods.put(m.id().toString(), t);
            }
            out.put(i.getAttribute().value().getDescriptionId(), mods);
        }
        return out;
    }

    /** Adds the permanent modifiers {@link #save} wrote. */
    public void load(net.minecraft.nbt.CompoundTag in) {
        for (AttributeInstance i : instances.values()) {
            in.getCompound(i.getAttribute().value().getDescriptionId()).ifPresent(mods -> {
                for (String id : mods.keySet()) {
                    net.minecraft.nbt.CompoundTag t = mods.getCompound(id).orElseThrow();
                    i.addOrReplacePermanentModifier(new AttributeModifier(net.minecraft.resources.Identifier.parse(id),
                            t.getDoubleOr("amount", 0), AttributeModifier.Operation.valueOf(t.getStringOr("operation", "ADD_VALUE"))));
                }
            });
        }
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return i.getValue();
    }
}
