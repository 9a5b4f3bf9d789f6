// Stand-in of the host (FML): marks the events that go on a mod's own bus (the loader routes subscribers by it).
package net.neoforged.fml.event;

public interface IModBusEvent {
}
