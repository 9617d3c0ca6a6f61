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
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.junit.jupiter.api.Test;

class MerchantTradeServerTest extends ServerTest {
    final MerchantOffers offers = new MerchantOffers();

    /** Opens a merchant whose offer 0 is 2 emeralds for a loaf of bread, with the given stacks in the inventory. */
    MerchantMenu open(int maxUses, ItemStack... inventory) {
        offers.add(new MerchantOffer(stack(EMERALD, 2), ItemStack.EMPTY, stack(BREAD, 1), maxUses));
        for (int i = 0; i < inventory.length; i++)
            alex.getInventory().setItem(i, inventory[i]);
        alex.openMenu((id, playerInventory, player) -> new MerchantMenu(id, playerInventory, offers));
        return (MerchantMenu) alex.containerMenu;
    }

    List<Object> trade(int stateId, int offer) {
        return List.copyOf(send(alex, new Request(5, alex.containerMenu.containerId, stateId, offer), 1));
    }

    int count(MerchantMenu menu, Item item) {
        return menu.slots.stream().filter(slot -> slot.getItem().getItem() == item).mapToInt(slot -> slot.getItem().getCount()).sum();
    }

    @Test
    void repeatsTheOfferWhileTheEmeraldsLast() {
        MerchantMenu menu = open(12, stack(EMERALD, 4), stack(EMERALD, 3));
        assertEquals(List.of(new Result(5, 3)), trade(menu.getStateId(), 0));
        assertEquals(List.of(3, 3, 1), List.of(count(menu, BREAD), offers.get(0).getUses(), count(menu, EMERALD)));
        assertEquals(ItemStack.EMPTY, menu.getCarried());
    }

    @Test
    void stopsWhenTheOfferIsOutOfStock() {
        MerchantMenu menu = open(2, stack(EMERALD, 20));
        assertEquals(List.of(new Result(5, 2)), trade(menu.getStateId(), 0));
    }

    @Test
    void aMissingOfferOrStaleStateAnswersZero() {
        MerchantMenu menu = open(12, stack(EMERALD, 20));
        assertEquals(List.of(new Result(5, 0)), trade(menu.getStateId(), 1));
        server.tickServer();
        assertEquals(List.of(new Result(5, 0)), trade(menu.getStateId() + 1, 0));
        assertEquals(20, count(menu, EMERALD));
    }

    @Test
    void paymentSlotsHoldingOtherItemsAreEmptiedFirst() {
        MerchantMenu menu = open(12, stack(EMERALD, 2));
        menu.getSlot(0).setByPlayer(stack(DIRT, 5));
        menu.getSlot(1).setByPlayer(stack(BOOK, 1));
        assertEquals(List.of(new Result(5, 1)), trade(menu.getStateId(), 0));
        assertEquals(List.of(5, 1, 1), List.of(count(menu, DIRT), count(menu, BOOK), count(menu, BREAD)));
        assertEquals(0, menu.getSlot(0).getItem().getCount() + menu.getSlot(1).getItem().getCount());
    }

    @Test
    void anOfferWithTwoCosts() {
        MerchantMenu menu = open(12, stack(EMERALD, 12), stack(BOOK, 3));
        offers.add(new MerchantOffer(stack(EMERALD, 5), stack(BOOK, 1), stack(ENCHANTED_BOOK, 1), 12));
        assertEquals(List.of(new Result(5, 2)), trade(menu.getStateId(), 1));
        assertEquals(List.of(2, 2, 1), List.of(count(menu, ENCHANTED_BOOK), count(menu, EMERALD), count(menu, BOOK)));
    }

    @Test
    void settingOffLeavesRequestsUnanswered() throws Exception {
        Files.writeString(dir.resolve("config/stow-companion.properties"), "instantVillagerTrading=false\n");
        server = new MinecraftServer(dir);
        alex = new ServerPlayer(server, "Alex");
        assertEquals(List.of(), trade(open(12, stack(EMERALD, 20)).getStateId(), 0));
    }
}
