package dev.stow.companion.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.stow.companion.protocol.StorageOwnerProtocol.Owner;
import dev.stow.companion.protocol.StorageOwnerProtocol.Request;
import dev.stow.companion.protocol.StorageOwnerProtocol.Result;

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
    final BlockPos pos = new BlockPos(1, 0, 0);

    Result ask(int action) {
        return (Result) send(alex, new Request(pos, action), 1).get(0);
    }

    Owner owner(BlockPos at) {
        return ((OwnedStorage) level.getBlockEntity(at)).stow$owner();
    }

    @Test
    void placedDoubleChestIsQueriedClaimedAndShared() {
        openDoubleChest(pos, alex);
        Owner mine = new Owner(alex.getUUID().toString(), "Alex", false), shared = new Owner(mine.id(), "Alex", true);
        assertEquals(new Result("minecraft:overworld", pos, mine, true, 0), ask(0));
        assertEquals(mine, ask(1).owner());
        assertEquals(shared, ask(2).owner());
        assertEquals(shared, owner(pos.offset(1, 0, 0)));
    }

    @Test
    void editingNeedsReachTheOpenMenuAndOwnership() {
        ServerPlayer bo = new ServerPlayer(server, "Bo");
        openDoubleChest(pos, bo);
        assertEquals(2, ask(1).status());
        alex.granted.add(Permissions.COMMANDS_GAMEMASTER);
        assertEquals("Bo", ask(3).owner().name());
        alex.closeContainer();
        assertEquals(2, ask(1).status());
        alex.setPos(10, 0, 0);
        assertEquals(1, ask(0).status());
    }

    @Test
    void halvesWithDifferentOwnersAreMixed() {
        openDoubleChest(pos, alex);
        ((OwnedStorage) level.getBlockEntity(pos)).stow$owner(null);
        assertEquals(new Owner("mixed", "", false), ask(0).owner());
    }

    @Test
    void atMost32RequestsAreAnsweredIn20Ticks() {
        for (int i = 0; i < 33; i++)
            send(alex, new Request(pos, 0), 0);
        assertEquals(32, send(alex, new Request(pos, 0), 20).size());
        assertEquals(1, send(alex, new Request(pos, 0), 1).size());
    }

    @Test
    void onlyAPlayersPlacementRecordsAnOwner() {
        level.placeBlock(pos, Blocks.BARREL.defaultBlockState(), new LivingEntity(level));
        assertNull(owner(pos));
    }

    @Test
    void loadingKeepsTheSavedOwnerUnlessItIsMalformed() {
        level.placeBlock(pos, Blocks.SHULKER_BOX.defaultBlockState(), alex);
        ValueOutput saved = new ValueOutput();
        level.getBlockEntity(pos).saveWithoutMetadata(saved);
        assertEquals(owner(pos), load(saved));
        String id = alex.getUUID().toString();
        for (String[] bad : new String[][] { { "not-a-uuid", "Alex" }, { id, " " }, { id, "x".repeat(49) } }) {
            ValueOutput tag = saved.child("stow_owner");
            tag.putString("id", bad[0]);
            tag.putString("name", bad[1]);
            assertNull(load(saved));
        }
    }

    Owner load(ValueOutput saved) {
        ChestBlockEntity chest = new ChestBlockEntity(pos, Blocks.CHEST.defaultBlockState());
        chest.loadWithComponents(new ValueInput(saved.tag));
        return ((OwnedStorage) chest).stow$owner();
    }
}
