/*
 * Lets players query and change an owner recorded on chests, barrels and shulker boxes through a
 * request and result packet pair. The packet receiver queues each request onto the server, charges
 * it against a per-player budget held in budgets, then hands it to apply. apply gathers the
 * storage's parts, which are both halves of a double chest, checks reach and the player's open
 * menu, may rewrite each part's owner, and replies with the merged owner. placed records the
 * placing player as owner, and the owner itself lives on each block entity through OwnedStorage.
 */
package dev.stow.companion.server;

import dev.stow.companion.protocol.StorageOwnerProtocol;
import dev.stow.companion.protocol.StorageOwnerProtocol.Owner;
import dev.stow.companion.protocol.StorageOwnerProtocol.Request;
import dev.stow.companion.protocol.StorageOwnerProtocol.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class StorageOwnerServer implements ModInitializer {
    /**
     * This is the per-player request window, keyed by UUID: index 0 is the tickCount when the
     * window opened and index 1 the number of requests counted in it; entries are dropped on
     * disconnect and the map is cleared when the server stops.
     */
    private final Map<UUID, int[]> budgets = new HashMap<>();

    @Override
    public void onInitialize() {
        StorageOwnerProtocol.register();
        // Handling is queued through the server's executor before it touches the budget map or the
        // world.
        ServerPlayNetworking.registerGlobalReceiver(Request.TYPE, (r, c) -> c.server().execute(() -> {
            ServerPlayer p = c.player();
            // at most 32 requests per player within each 20-tick window
            int[] budget = budgets.computeIfAbsent(p.getUUID(), k -> new int[] { p.tickCount, 0 });
            // The window restarts once 20 ticks have passed since it opened. With a window opened
            // at tick 100, a request at tick 119 still counts against it, and one at tick 120
            // opens a new window, as does a respawn, which restarts tickCount.
            if (p.tickCount - budget[0] >= 20 || budget[0] > p.tickCount) {
                budget[0] = p.tickCount;
                budget[1] = 0;
            }
            // The 33rd and later requests in one window are dropped before apply runs, and their
            // sender gets no Result for them.
            if (++budget[1] > 32) return;
            Result result = apply(p, r);
            // The reply is skipped when the client has not registered the Result channel.
            if (ServerPlayNetworking.canSend(p, Result.TYPE)) ServerPlayNetworking.send(p, result);
        }));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> budgets.remove(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> budgets.clear());
    }

    /**
     * Only these three block entity kinds take part; every other container is ignored by placed
     * and parts.
     */
    public static boolean supported(BlockEntity b) {
        return b instanceof ChestBlockEntity || b instanceof BarrelBlockEntity || b instanceof ShulkerBoxBlockEntity;
    }

    /**
     * Only a player placing on a server level records an owner, stored with that player's UUID,
     * current name and shared off.
     */
    public static void placed(Level level, BlockPos pos, LivingEntity placer) {
        if (!(level instanceof ServerLevel) || !(placer instanceof ServerPlayer p)) return;
        BlockEntity b = level.getBlockEntity(pos);
        if (supported(b) && b instanceof OwnedStorage owned) owned.stow$owner(new Owner(
                p.getUUID().toString(), p.getName().getString(), false));
    }

    /**
     * Returns the block entity at pos plus, for a double chest, its other half. The list is empty
     * when either position's chunk is unloaded, the block is unsupported, or the partner is not a
     * chest block entity of the same block, and an empty list makes apply answer with status 1.
     */
    private static List<BaseContainerBlockEntity> parts(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return List.of();
        BlockEntity b = level.getBlockEntity(pos);
        if (!supported(b)) return List.of();
        ArrayList<BaseContainerBlockEntity> list = new ArrayList<>();
        list.add((BaseContainerBlockEntity) b);
        BlockState state = level.getBlockState(pos);
        // A chest TYPE other than SINGLE means a partner half sits at the connected position.
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = ChestBlock.getConnectedBlockPos(pos, state);
            if (!level.hasChunkAt(other)) return List.of();
            BlockEntity partner = level.getBlockEntity(other);
            if (!(partner instanceof ChestBlockEntity) || !level.getBlockState(other).is(state.getBlock()))
                return List.of();
            list.add((BaseContainerBlockEntity) partner);
        }
        return list;
    }

    /**
     * Merges the parts' owners into one: all parts unowned gives an empty owner, and all sharing
     * one id and shared flag gives that owner. Any disagreement gives id "mixed", including an
     * owned half beside an unowned half, or halves owned by the same UUID with one shared and one
     * not.
     */
    private static Owner combined(List<BaseContainerBlockEntity> parts) {
        Owner found = null;
        boolean unowned = false;
        for (BaseContainerBlockEntity b : parts) {
            Owner owner = ((OwnedStorage) b).stow$owner();
            if (owner == null) {
                unowned = true;
                continue;
            }
            if (found != null && (!found.id().equals(owner.id()) || found.shared() != owner.shared())) {
                return new Owner("mixed", "", false);
            }
            found = owner;
        }
        if (found != null && unowned) return new Owner("mixed", "", false);
        return found == null ? new Owner("", "", false) : found;
    }

    /**
     * Each part must be unowned or owned by this player's UUID, unless the player holds the
     * gamemaster permission.
     */
    private static boolean allowed(ServerPlayer p, List<BaseContainerBlockEntity> parts) {
        return parts.stream().allMatch(b -> {
            Owner o = ((OwnedStorage) b).stow$owner();
            return o == null
                    || o.id().equals(p.getUUID().toString())
                    || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        });
    }

    /**
     * Action 0 only reads, while actions 1 to 3 write and need edit. Edit requires the player to
     * have this very storage open, not be a spectator, be allowed to interact at every part's
     * position and pass allowed. Status 1 answers a rejected request (bad action, out of reach,
     * unloaded, unsupported or unopenable), 2 a refused change and 0 success.
     */
    public static Result apply(ServerPlayer p, Request request) {
        ServerLevel level = p.level();
        BlockPos pos = request.pos();
        String dim = level.dimension().identifier().toString();
        Owner empty = new Owner("", "", false);
        // 64 is a squared distance, so the block centre must lie within 8 blocks of the player.
        if (request.action() < 0 || request.action() > 3
                || p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64
                || !level.hasChunkAt(pos)) {
            return new Result(dim, pos, empty, false, 1);
        }
        List<BaseContainerBlockEntity> parts = parts(level, pos);
        if (parts.isEmpty() || parts.stream().anyMatch(b -> !b.canOpen(p))) {
            return new Result(dim, pos, empty, false, 1);
        }
        AbstractContainerMenu menu = p.containerMenu;
        // The storage counts as open when the current menu is not the player's own inventory, is
        // still valid, and its first slot's container is each part itself or a compound container
        // holding it, as with both halves of a double chest.
        boolean open = menu != p.inventoryMenu
                && menu.stillValid(p)
                && !menu.slots.isEmpty()
                && parts.stream().allMatch(b -> {
                    Container c = menu.getSlot(0).container;
                    return c == b || c instanceof CompoundContainer both && both.contains(b);
                });
        boolean edit = open
                && !p.isSpectator()
                && parts.stream().allMatch(b -> p.mayInteract(level, b.getBlockPos()))
                && allowed(p, parts);
        if (request.action() != 0) {
            if (!edit) return new Result(dim, pos, combined(parts), false, 2);
            for (BaseContainerBlockEntity b : parts) {
                Owner old = ((OwnedStorage) b).stow$owner();
                // Action 1 claims every part for the requester, while actions 2 and 3 keep each
                // part's existing owner (the requester for an unowned half) and only set shared to
                // true or false.
                String id = old == null ? p.getUUID().toString() : old.id();
                String name = old == null ? p.getName().getString() : old.name();
                if (request.action() == 1) {
                    id = p.getUUID().toString();
                    name = p.getName().getString();
                }
                ((OwnedStorage) b).stow$owner(new Owner(
                        id, name, request.action() == 2));
            }
        }
        return new Result(dim, pos, combined(parts), edit, 0);
    }
}
