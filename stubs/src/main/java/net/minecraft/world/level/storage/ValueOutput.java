// Stand-in for Minecraft's ValueOutput.
package net.minecraft.world.level.storage;

import java.util.*;

public class ValueOutput {
    public final Map<String, Object> tag = new HashMap<>();

    public void putString(String name, String value) { tag.put(name, value); }
    public void putBoolean(String name, boolean value) { tag.put(name, value); }

    public ValueOutput child(String name) {
        ValueOutput child = new ValueOutput();
        tag.put(name, child.tag);
        return child;
    }
}
