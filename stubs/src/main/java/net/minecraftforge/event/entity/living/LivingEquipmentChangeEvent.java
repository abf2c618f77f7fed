// Stand-in for Forge's equipment change event.
package net.minecraftforge.event.entity.living;

public class LivingEquipmentChangeEvent extends net.minecraftforge.eventbus.api.Event {
}
