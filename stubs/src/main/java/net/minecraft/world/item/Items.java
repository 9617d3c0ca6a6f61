// Stand-in for Minecraft's Items.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("air", 64), STONE = new Item("stone", 64), DIRT = new Item("dirt", 64),
            EMERALD = new Item("emerald", 64), BREAD = new Item("bread", 64);
}
