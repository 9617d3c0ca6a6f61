// Stand-in for Minecraft's ValueInput.
package net.minecraft.world.level.storage;

import java.util.Map;

public record ValueInput(Map<String, Object> tag) {
    @SuppressWarnings("unchecked")
    public ValueInput childOrEmpty(String name) { return new ValueInput(tag.get(name) instanceof Map<?, ?> child ? (Map<String, Object>) child : Map.of()); }
    public String getStringOr(String name, String fallback) { return tag.get(name) instanceof String value ? value : fallback; }
    public boolean getBooleanOr(String name, boolean fallback) { return tag.get(name) instanceof Boolean value ? value : fallback; }
}
