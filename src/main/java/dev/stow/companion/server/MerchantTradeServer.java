/*
 * Runs repeated trades of one merchant offer in a single request. The receiver allows one request
 * per 2 ticks per player and calls apply, which returns how many quick-moves completed a trade. It
 * then resyncs the menu and replies with that count. enabled follows the same config-file pattern
 * as the sorting feature, under its own key.
 */
package dev.stow.companion.server;

import dev.stow.companion.protocol.MerchantPayments;
import dev.stow.companion.protocol.MerchantTradeProtocol;
import dev.stow.companion.protocol.MerchantTradeProtocol.Request;
import dev.stow.companion.protocol.MerchantTradeProtocol.Result;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;

public final class MerchantTradeServer implements ModInitializer {
    private final Map<UUID, Integer> lastRequest = new HashMap<>();

    /**
     * A missing key is written back as true; only "false" (trimmed, any case) disables trading,
     * and read errors leave it enabled.
     */
    private static boolean enabled() {
        var file = FabricLoader.getInstance().getConfigDir().resolve("stow-companion.properties");
        var props = new java.util.Properties();
        try {
            if (Files.exists(file))
                try (var in = Files.newInputStream(file)) {
                    props.load(in);
                }
            if (!props.containsKey("instantVillagerTrading")) {
                props.setProperty("instantVillagerTrading", "true");
                try (var out = Files.newOutputStream(file)) {
                    props.store(out, "stow companion server settings");
                }
            }
            return !"false".equalsIgnoreCase(props.getProperty("instantVillagerTrading", "true").trim());
        } catch (IOException e) {
            System.err.println("[stow companion] Cannot read trading configuration: " + e.getMessage());
            return true;
        }
    }

    /**
     * Every failed check returns 0, so a refusal looks the same to the client as zero trades.
     */
    public static int apply(ServerPlayer p, Request r) {
        if (!p.isAlive() || p.isSpectator() || p.containerMenu.getClass() != MerchantMenu.class)
            return 0;
        MerchantMenu menu = (MerchantMenu) p.containerMenu;
        if (menu.containerId != r.menuId() || menu.getStateId() != r.stateId() || !menu.stillValid(p)
                || !menu.getCarried().isEmpty())
            return 0;
        if (r.offer() < 0 || r.offer() >= menu.getOffers().size())
            return 0;
        MerchantOffer offer = menu.getOffers().get(r.offer());
        int batches = 0;
        // At most 128 rounds. The loop ends when the offer runs out, or the menu stops being
        // valid, is replaced or gets a carried stack.
        while (batches < 128 && !offer.isOutOfStock() && menu.stillValid(p)
                && p.containerMenu == menu && menu.getCarried().isEmpty()) {
            menu.setSelectionHint(r.offer());
            // Payment is refilled by MerchantPayments.refill, given a callback that
            // left-click-picks-up a slot through the menu. The loop ends if refill returns false
            // or the result slot is empty or cannot be taken.
            if (!MerchantPayments.refill(menu, r.offer(), p, slot -> menu.clicked(slot, 0, ContainerInput.PICKUP, p))
                    || menu.getSlot(2).getItem().isEmpty() || !menu.getSlot(2).mayPickup(p))
                break;
            // Comparing uses before and after the quick-move shows whether a trade happened;
            // without this check a failed move, such as into a full inventory, would repeat until
            // 128 rounds.
            int uses = offer.getUses();
            menu.clicked(2, 0, ContainerInput.QUICK_MOVE, p);
            if (offer.getUses() <= uses)
                break;
            // Counts quick-moves that raised the use count, not individual uses.
            batches++;
        }
        menu.broadcastChanges();
        return batches;
    }

    @Override
    public void onInitialize() {
        MerchantTradeProtocol.register();
        if (!enabled()) return;
        ServerPlayNetworking.registerGlobalReceiver(Request.TYPE, (r, c) -> c.server().execute(() -> {
            ServerPlayer p = c.player();
            int batches = 0;
            int last = lastRequest.getOrDefault(p.getUUID(), p.tickCount - 2);
            // Requests inside the limit skip apply and are answered with 0.
            if (p.tickCount - last >= 2 || last > p.tickCount) {
                lastRequest.put(p.getUUID(), p.tickCount);
                batches = apply(p, r);
            }
            // The menu is resynced whether or not a trade ran, so the client's view matches the
            // server.
            p.containerMenu.sendAllDataToRemote();
            if (ServerPlayNetworking.canSend(p, Result.TYPE))
                ServerPlayNetworking.send(p, new Result(r.id(), batches));
        }));
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> lastRequest.remove(h.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> lastRequest.clear());
    }
}
