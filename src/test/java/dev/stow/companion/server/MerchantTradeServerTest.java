package dev.stow.companion.server;

import static net.minecraft.world.item.Items.BOOK;
import static net.minecraft.world.item.Items.BREAD;
import static net.minecraft.world.item.Items.DIRT;
import static net.minecraft.world.item.Items.EMERALD;
import static net.minecraft.world.item.Items.ENCHANTED_BOOK;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.stow.companion.protocol.MerchantTradeProtocol.Request;
import dev.stow.companion.protocol.MerchantTradeProtocol.Result;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;

class MerchantTradeServerTest extends ServerTest {
    final List<MerchantOffer> offers = new ArrayList<>(List.of(new MerchantOffer(stack(EMERALD, 2), ItemStack.EMPTY, stack(BREAD, 1), 4)));

    /** Opens the merchant with the given stacks in the inventory and asks for the offer; returns the trades reported. */
    Object trade(int offer, ItemStack... inventory) {
        for (int i = 0; i < inventory.length; i++)
            alex.getInventory().setItem(i, inventory[i]);
        if (!(alex.containerMenu instanceof MerchantMenu))
            alex.openMenu((id, playerInventory, player) -> new MerchantMenu(id, playerInventory, offers));
        List<?> replies = send(alex, new Request(5, alex.containerMenu.containerId, alex.containerMenu.getStateId(), offer), 2);
        return replies.isEmpty() ? null : ((Result) replies.get(0)).trades();
    }

    int count(Item item) {
        return alex.containerMenu.slots.stream().filter(slot -> slot.getItem().getItem() == item).mapToInt(slot -> slot.getItem().getCount()).sum();
    }

    @Test
    void repeatsTheOfferWhileTheEmeraldsLast() {
        assertEquals(3, trade(0, stack(EMERALD, 4), stack(EMERALD, 3)));
        assertEquals(List.of(3, 3, 1), List.of(count(BREAD), offers.get(0).getUses(), count(EMERALD)));
        assertEquals(ItemStack.EMPTY, alex.containerMenu.getCarried());
        assertEquals(1, trade(0, stack(EMERALD, 20)));
    }

    @Test
    void aMissingOfferOrStaleStateAnswersZero() {
        assertEquals(0, trade(1, stack(EMERALD, 20)));
        MerchantMenu menu = (MerchantMenu) alex.containerMenu;
        assertEquals(List.of(new Result(5, 0)), send(alex, new Request(5, menu.containerId, menu.getStateId() + 1, 0), 1));
        assertEquals(20, count(EMERALD));
    }

    @Test
    void paymentSlotsHoldingOtherItemsAreEmptiedFirst() {
        alex.openMenu((id, playerInventory, player) -> new MerchantMenu(id, playerInventory, offers));
        alex.containerMenu.getSlot(0).setByPlayer(stack(DIRT, 5));
        alex.containerMenu.getSlot(1).setByPlayer(stack(BOOK, 1));
        assertEquals(1, trade(0, stack(EMERALD, 2)));
        assertEquals(List.of(5, 1, 1), List.of(count(DIRT), count(BOOK), count(BREAD)));
    }

    @Test
    void anOfferWithTwoCosts() {
        offers.add(new MerchantOffer(stack(EMERALD, 5), stack(BOOK, 1), stack(ENCHANTED_BOOK, 1), 12));
        assertEquals(2, trade(1, stack(EMERALD, 12), stack(BOOK, 3)));
        assertEquals(List.of(2, 2, 1), List.of(count(ENCHANTED_BOOK), count(EMERALD), count(BOOK)));
    }

    @Test
    void settingOffLeavesRequestsUnanswered() throws Exception {
        Files.writeString(dir.resolve("config/stow-companion.properties"), "instantVillagerTrading=false\n");
        server = new MinecraftServer(dir);
        alex = new ServerPlayer(server, "Alex");
        assertEquals(null, trade(0, stack(EMERALD, 20)));
    }
}
