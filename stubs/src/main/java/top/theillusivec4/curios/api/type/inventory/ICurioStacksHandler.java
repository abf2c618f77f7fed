// Stand-in for Curios' stacks handler: one slot type with its stacks and optional cosmetic stacks.
package top.theillusivec4.curios.api.type.inventory;

public class ICurioStacksHandler {
    private final IDynamicStackHandler stacks;
    private final IDynamicStackHandler cosmeticStacks;
    public int updates;

    public ICurioStacksHandler(int slots, boolean cosmetic) {
        this.stacks = new IDynamicStackHandler(slots);
        this.cosmeticStacks = cosmetic ? new IDynamicStackHandler(slots) : null;
    }

    public IDynamicStackHandler getStacks() {
        return stacks;
    }

    public boolean hasCosmetic() {
        return cosmeticStacks != null;
    }

    public IDynamicStackHandler getCosmeticStacks() {
        return cosmeticStacks;
    }

    public void update() {
        updates++;
    }
}
