package dev.stow.companion.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.stow.companion.protocol.StorageOwnerProtocol.Owner;
import dev.stow.companion.protocol.StorageOwnerProtocol.Request;
import dev.stow.companion.protocol.StorageOwnerProtocol.Result;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.junit.jupiter.api.Test;

class StorageOwnerServerTest extends ServerTest {
    final BlockPos left = new BlockPos(1, 0, 0), right = new BlockPos(2, 0, 0);

    Result ask(ServerPlayer player, int action) {
        return (Result) send(player, new Request(left, action), 1).get(0);
    }

    Owner owner(BlockPos pos) {
        return ((OwnedStorage) level.getBlockEntity(pos)).stow$owner();
    }

    @Test
    void placedDoubleChestIsQueriedClaimedAndShared() {
        doubleChest(left, alex);
        openChest(alex, left);
        Owner mine = new Owner(alex.getUUID().toString(), "Alex", false);
        assertEquals(new Result("minecraft:overworld", left, mine, true, 0), ask(alex, 0));
        assertEquals(new Result("minecraft:overworld", left, mine, true, 0), ask(alex, 1));
        Owner shared = new Owner(mine.id(), "Alex", true);
        assertEquals(new Result("minecraft:overworld", left, shared, true, 0), ask(alex, 2));
        assertEquals(List.of(shared, shared), List.of(owner(left), owner(right)));
    }

    @Test
    void outOfReachOrClosedMenuMayNotEdit() {
        doubleChest(left, alex);
        assertEquals(2, ask(alex, 1).status());
        openChest(alex, left);
        alex.setPos(10, 0, 0);
        assertEquals(1, ask(alex, 0).status());
    }

    @Test
    void anotherPlayersContainerNeedsGamemaster() {
        ServerPlayer bo = new ServerPlayer(server, "Bo");
        doubleChest(left, bo);
        openChest(alex, left);
        assertEquals(2, ask(alex, 3).status());
        alex.granted.add(Permissions.COMMANDS_GAMEMASTER);
        assertEquals(new Owner(bo.getUUID().toString(), "Bo", false), ask(alex, 3).owner());
        assertEquals("Alex", ask(alex, 1).owner().name());
    }

    @Test
    void halvesWithDifferentOwnersAreMixed() {
        doubleChest(left, alex);
        ((OwnedStorage) level.getBlockEntity(right)).stow$owner(null);
        openChest(alex, left);
        assertEquals(new Owner("mixed", "", false), ask(alex, 0).owner());
    }

    @Test
    void thirtyThirdRequestInAWindowIsDropped() {
        for (int i = 0; i < 33; i++)
            send(alex, new Request(left, 0), 0);
        assertEquals(32, send(alex, new Request(left, 0), 1).size());
        assertEquals(0, send(alex, new Request(left, 0), 19).size());
        assertEquals(1, send(alex, new Request(left, 0), 1).size());
    }

    @Test
    void onlyAPlayersPlacementRecordsAnOwner() {
        level.placeBlock(left, Blocks.BARREL.defaultBlockState(), new LivingEntity(level));
        level.placeBlock(right, Blocks.SHULKER_BOX.defaultBlockState(), null);
        assertNull(owner(left));
        assertNull(owner(right));
    }

    @Test
    void saveAndLoadKeepTheOwnerUnlessItIsMalformed() {
        level.placeBlock(left, Blocks.CHEST.defaultBlockState(), alex);
        Owner before = owner(left);
        level.setLoaded(0, 0, false);
        level.setLoaded(0, 0, true);
        assertEquals(before, owner(left));
        String id = alex.getUUID().toString();
        for (String[] bad : new String[][] { { "not-a-uuid", "Alex" }, { id, " " }, { id, "x".repeat(49) } }) {
            ValueOutput out = new ValueOutput();
            ValueOutput tag = out.child("stow_owner");
            tag.putString("id", bad[0]);
            tag.putString("name", bad[1]);
            ChestBlockEntity chest = new ChestBlockEntity(left, level.getBlockState(left));
            chest.loadWithComponents(new ValueInput(out.tag));
            assertNull(((OwnedStorage) chest).stow$owner(), bad[0] + " " + bad[1]);
        }
    }
}
