// Stand-in for Minecraft's Items.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("minecraft:air", 64), STONE = new Item("minecraft:stone", 64),
            DIRT = new Item("minecraft:dirt", 64), EMERALD = new Item("minecraft:emerald", 64),
            BREAD = new Item("minecraft:bread", 64), BOOK = new Item("minecraft:book", 64),
            ENCHANTED_BOOK = new Item("minecraft:enchanted_book", 1);
}
