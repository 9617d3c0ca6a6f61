// Stand-in for Minecraft's ItemStack.
package net.minecraft.world.item;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    /**
     * Writes the item id as text, then the count; Minecraft writes the count first, then a
     * registry id and components, and only a zero for an empty stack.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.ofMember((stack, buf) -> {
        buf.writeUtf(stack.getItem().id());
        buf.writeVarInt(stack.getCount());
    }, buf -> new ItemStack(Item.byId(buf.readUtf()), buf.readVarInt()).copy());
    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }
    public void grow(int amount) { count += amount; }
    public void shrink(int amount) { count -= amount; }
    public ItemStack copyWithCount(int count) { return new ItemStack(item, count); }
    public ItemStack copy() { return isEmpty() ? EMPTY : copyWithCount(count); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean matches(ItemStack a, ItemStack b) { return a.toString().equals(b.toString()); }
    public String toString() { return getCount() + " " + getItem(); }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, count);
        count -= taken;
        return copyWithCount(taken);
    }
}
