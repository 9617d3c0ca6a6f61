// Stand-in for Minecraft's AbstractContainerMenu.
package net.minecraft.world.inventory;

import java.util.*;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private int stateId;
    private ItemStack carried = ItemStack.EMPTY;
    private List<String> remote = List.of();

    protected AbstractContainerMenu(int containerId, Container container, SimpleContainer inventory) {
        this.containerId = containerId;
        for (int i = 0; i < container.getContainerSize(); i++) slots.add(new Slot(container, i));
        for (int i = 0; i < 36; i++) slots.add(new Slot(inventory, (i + 9) % 36));
    }

    public abstract boolean stillValid(Player player);
    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public int getStateId() { return stateId; }
    public void quickMoveStack(Player player, int index) {}
    /**
     * Records the slot contents as text only; no client receives anything.
     */
    public void sendAllDataToRemote() { remote = slots.stream().map(slot -> slot.getItem().toString()).toList(); }

    public void broadcastChanges() {
        List<String> sent = remote;
        sendAllDataToRemote();
        if (!remote.equals(sent)) stateId++;
    }

    /**
     * Ignores button, so a right click acts like a left click and never splits a stack; Minecraft
     * uses button 1 to take half or place one.
     */
    public void clicked(int index, int button, ContainerInput input, Player player) {
        Slot slot = getSlot(index);
        ItemStack in = slot.getItem();
        if (input == ContainerInput.QUICK_MOVE) {
            quickMoveStack(player, index);
        } else if (carried.isEmpty()) {
            if (in.isEmpty() || !slot.mayPickup(player)) return;
            carried = in;
            slot.setByPlayer(ItemStack.EMPTY);
            slot.onTake(player, carried);
        } else if (!slot.mayPlace(carried)) {
            return;
        } else if (in.isEmpty()) {
            slot.setByPlayer(carried.split(slot.getMaxStackSize(carried)));
        } else if (ItemStack.isSameItemSameComponents(in, carried)) {
            int moved = Math.min(carried.getCount(), slot.getMaxStackSize(in) - in.getCount());
            in.grow(moved);
            carried.shrink(moved);
            slot.setChanged();
        } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
            slot.setByPlayer(carried);
            carried = in;
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }
}
