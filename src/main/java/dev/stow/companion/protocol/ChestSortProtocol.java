/*
 * Defines the chest sort packets. The client sends a Request with an id, a menu id, a state id and
 * a list of per-slot changes, each giving the stack it expects in the slot and the stack it wants
 * there. The server answers with a Result holding the same id and a status number. Stacks use
 * ItemStack.OPTIONAL_STREAM_CODEC, which accepts empty stacks, so a change can empty or fill a
 * slot. register must run before either payload is sent or received.
 */
package dev.stow.companion.protocol;

import java.util.List;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class ChestSortProtocol {

    /**
     * Either stack may be ItemStack.EMPTY.
     */
    public record Change(int slot, ItemStack before, ItemStack after) {}

    public record Request(int id, int menuId, int stateId, List<Change> changes) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.fromNamespaceAndPath("stow-companion", "chest_sort_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.ofMember((r, buf) -> {
            // The change count is written as the fourth header varint. The reader takes it as the
            // IntStream range, then reads that many slot, before and after triples in that order.
            for (int value : new int[] { r.id, r.menuId, r.stateId, r.changes.size() })
                buf.writeVarInt(value);
            for (Change change : r.changes) {
                buf.writeVarInt(change.slot);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, change.before);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, change.after);
            }
        }, buf -> new Request(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), IntStream.range(0, buf.readVarInt())
                .mapToObj(i -> new Change(buf.readVarInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)))
                .toList()));

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    public record Result(int id, int status) implements CustomPacketPayload {
        public static final Type<Result> TYPE = new Type<>(Identifier.fromNamespaceAndPath("stow-companion", "chest_sort_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC = StreamCodec.ofMember((r, buf) -> {
            buf.writeVarInt(r.id);
            buf.writeVarInt(r.status);
        }, buf -> new Result(buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<Result> type() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.playC2S().register(Request.TYPE, Request.CODEC);
        PayloadTypeRegistry.playS2C().register(Result.TYPE, Result.CODEC);
    }
}
