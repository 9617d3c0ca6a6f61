/*
 * Applies a client-proposed rearrangement of an open vanilla storage menu only when it neither
 * creates nor destroys items. The receiver limits each player to one request per 2 ticks and calls
 * apply. It then resyncs the whole menu and replies with a status: 0 applied, 1 unsupported menu,
 * 2 rejected, 3 rate limited. apply checks the menu, then every change against the slot's current
 * stack, then that the new stacks can be built from the old ones, and only then writes any slot.
 */
package dev.stow.companion.server;

import dev.stow.companion.protocol.ChestSortProtocol;
import dev.stow.companion.protocol.ChestSortProtocol.Change;
import dev.stow.companion.protocol.ChestSortProtocol.Request;
import dev.stow.companion.protocol.ChestSortProtocol.Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;

public final class ChestSortServer implements ModInitializer {
    private final Map<UUID, Integer> lastRequest = new HashMap<>();

    /**
     * Read once at initialisation. When the key is missing, it writes the file back with the
     * loaded keys plus fastChestSorting=true. Any value other than "false" (trimmed, any case)
     * enables the feature, and an IOException also leaves it enabled.
     */
    private static boolean enabled() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("stow-companion.properties");
        Properties properties = new Properties();
        try {
            if (Files.exists(file))
                try (InputStream in = Files.newInputStream(file)) {
                    properties.load(in);
                }
            if (!properties.containsKey("fastChestSorting")) {
                properties.setProperty("fastChestSorting", "true");
                try (OutputStream out = Files.newOutputStream(file)) {
                    properties.store(
                            out,
                            "stow companion: fastChestSorting enables validated vanilla-storage sorting; maxLogs limits harvesting.");
                }
            }
            return !"false".equalsIgnoreCase(properties.getProperty("fastChestSorting", "true").trim());
        } catch (IOException e) {
            System.err.println("[stow companion] Cannot read fast-sort configuration: " + e.getMessage());
            return true;
        }
    }

    /**
     * Exact class checks, so subclasses of these menus and containers are refused. Slot 0's
     * container stands for the storage, including the CompoundContainer of a double chest.
     */
    private static boolean supported(AbstractContainerMenu menu) {
        if ((menu.getClass() != ChestMenu.class && menu.getClass() != ShulkerBoxMenu.class) || menu.slots.isEmpty())
            return false;
        Class<? extends Container> type = menu.getSlot(0).container.getClass();
        return type == ChestBlockEntity.class || type == BarrelBlockEntity.class || type == ShulkerBoxBlockEntity.class
                || type == CompoundContainer.class || type == PlayerEnderChestContainer.class;
    }

    /**
     * Returns 0 when every change is written, 1 for an unsupported menu and 2 for any failed
     * check; no slot changes unless all checks pass.
     */
    public static int apply(Player player, Request request) {
        AbstractContainerMenu menu = player.containerMenu;
        // An item held on the cursor would sit outside the pooled stacks, so a non-empty carried
        // stack rejects the request.
        if (!player.isAlive() || player.isSpectator() || menu.containerId != request.menuId() || !menu.stillValid(player)
                || !menu.getCarried().isEmpty())
            return 2;
        if (!supported(menu))
            return 1;
        // The state id must match the client's snapshot. At most 54 changes are accepted, the slot
        // count of a double chest.
        if (menu.getStateId() != request.stateId() || request.changes().isEmpty() || request.changes().size() > 54)
            return 2;

        // Every change must target a distinct slot of the open storage and match its current contents.
        Container storage = menu.getSlot(0).container;
        // Rejects a second change to the same slot.
        Set<Integer> seen = new HashSet<>();
        ArrayList<ItemStack> available = new ArrayList<>();
        for (Change change : request.changes()) {
            if (change.slot() < 0 || change.slot() >= menu.slots.size() || !seen.add(change.slot()))
                return 2;
            Slot slot = menu.getSlot(change.slot());
            ItemStack result = change.after();
            // Changes may only touch slots of the storage itself, not the player inventory part of
            // the menu. ItemStack.matches compares item, components and count.
            if (slot.container != storage || !slot.isActive() || !slot.mayPickup(player)
                    || !ItemStack.matches(slot.getItem(), change.before()))
                return 2;
            // Container item policy (e.g. shulker-box nesting) runs only for real non-empty
            // placements; clearing an invalid existing item remains allowed.
            if (!result.isEmpty()
                    && (!slot.mayPlace(result) || result.getCount() < 1
                    || result.getCount() > slot.getMaxStackSize(result)))
                return 2;
            // Copies of the current stacks form the pool that the new stacks must be drawn from.
            available.add(slot.getItem().copy());
        }

        // Each new stack is taken greedily from matching pool stacks. Example: slots A and B hold
        // 32 stone each; changing A to 64 and B to empty takes 32 from each copy, empties the
        // pool, and passes.
        for (Change change : request.changes()) {
            ItemStack result = change.after();
            int needed = result.getCount();
            if (result.isEmpty())
                continue;
            for (ItemStack source : available) {
                if (!ItemStack.isSameItemSameComponents(source, result))
                    continue;
                int taken = Math.min(needed, source.getCount());
                source.shrink(taken);
                needed -= taken;
                if (needed == 0)
                    break;
            }
            // Not enough matching items in the pool means the change would create items.
            if (needed != 0)
                return 2;
        }
        // Anything left in the pool would vanish, so the new stacks must use up exactly what was
        // there.
        if (available.stream().anyMatch(stack -> !stack.isEmpty()))
            return 2;

        // Copies are written so the request's own stacks never end up inside slots.
        for (Change change : request.changes())
            menu.getSlot(change.slot()).setByPlayer(change.after().copy());
        menu.broadcastChanges();
        return 0;
    }

    @Override
    public void onInitialize() {
        ChestSortProtocol.register();
        // When disabled the payload types still register, but no receiver is added and requests
        // get no Result.
        if (!enabled()) return;
        ServerPlayNetworking.registerGlobalReceiver(Request.TYPE, (request, context) ->
                context.server().execute(() -> {
                    ServerPlayer player = context.player();
                    // Defaulting to tickCount - 2 lets the first request through. If tickCount has
                    // fallen below last, no limit applies.
                    int last = lastRequest.getOrDefault(player.getUUID(), player.tickCount - 2);
                    int status;
                    if (player.tickCount - last < 2 && last <= player.tickCount) {
                        status = 3;
                    } else {
                        // The time is stored before apply, so rejected attempts also count toward
                        // the limit.
                        lastRequest.put(player.getUUID(), player.tickCount);
                        status = apply(player, request);
                    }
                    // A full resync runs for every status, so the client's predicted layout is
                    // corrected even after a refusal.
                    player.containerMenu.sendAllDataToRemote();
                    if (ServerPlayNetworking.canSend(player, Result.TYPE))
                        ServerPlayNetworking.send(player, new Result(request.id(), status));
                }));
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> lastRequest.remove(h.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> lastRequest.clear());
    }
}
