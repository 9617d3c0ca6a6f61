// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Has no Entity superclass here, and is built from a level alone, without an entity type.
 */
public class LivingEntity {
    public int tickCount;
    protected Level level;
    private Vec3 position = new Vec3(0, 0, 0);

    public LivingEntity(Level level) { this.level = level; }
    public Level level() { return level; }
    public Vec3 position() { return position; }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(new Vec3(x, y, z)); }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z())); }
    // Nothing dies and nobody spectates here.
    public boolean isAlive() { return true; }
    public boolean isSpectator() { return false; }
}
