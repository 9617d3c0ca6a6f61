// Stand-in for Fabric API's PayloadTypeRegistry; payloads go through their type's codec, as over the network.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.*;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@SuppressWarnings("unchecked")
public final class PayloadTypeRegistry {
    static final PayloadTypeRegistry C2S = new PayloadTypeRegistry(), S2C = new PayloadTypeRegistry();
    final Map<CustomPacketPayload.Type<?>, StreamCodec<RegistryFriendlyByteBuf, ?>> codecs = new HashMap<>();

    public static PayloadTypeRegistry playC2S() { return C2S; }
    public static PayloadTypeRegistry playS2C() { return S2C; }
    /**
     * Registering a type twice silently replaces its codec here. Fabric's registry throws on a
     * duplicate id and returns the registered entry.
     */
    public <T> void register(CustomPacketPayload.Type<?> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) { codecs.put(type, codec); }

    CustomPacketPayload transmit(CustomPacketPayload payload) {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        CustomPacketPayload received = codec.decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException(payload.type() + " left bytes unread");
        return received;
    }
}
