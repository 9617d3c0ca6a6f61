// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import java.util.*;

public record Item(String id, int getDefaultMaxStackSize) {
    private static final Map<String, Item> BY_ID = new HashMap<>();

    public Item {
        BY_ID.put(id, this);
    }

    /**
     * Looks up by string id here, where Minecraft's byId takes a number; an unknown id gives null.
     */
    public static Item byId(String id) { return BY_ID.get(id); }
    public String toString() { return id; }
}
