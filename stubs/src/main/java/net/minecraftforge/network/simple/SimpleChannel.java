// Stand-in for Forge's simple channel, looped back through FriendlyByteBuf.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    // The server-side player of the client running in this JVM (set by the host when that player joins).
    public static ServerPlayer clientConnectionPlayer;
    // Every packet that went through a channel, after encode and decode.
    public static final List<Delivery> packetLog = new ArrayList<>();

    private final ResourceLocation name;
    private final Map<Class<?>, MessageBuilder<?>> byClass = new HashMap<>();
    private final Map<Integer, MessageBuilder<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players().get()) deliver(message, NetworkDirection.PLAY_TO_CLIENT, player);
    }

    public <M> void sendTo(M message, Connection connection, NetworkDirection direction) {
        deliver(message, direction, connection.player);
    }

    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, clientConnectionPlayer);
    }

    private void deliver(Object message, NetworkDirection direction, ServerPlayer player) {
        MessageBuilder<?> sent = byClass.get(message.getClass());
        if (sent == null || sent.direction != direction) throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered for " + direction + " on channel " + name);
        // Encodes and decodes in memory instead of sending, so codec errors surface in the
        // sender's call.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(sent.id);
        sent.encodeTo(message, buf);
        MessageBuilder<?> received = byId.get(buf.m_130242_());
        Object decoded = received.decoder.apply(buf);
        packetLog.add(new Delivery(player, direction, decoded));
        // Client-bound packets are handled only if this JVM is a client and the target is its own
        // player, compared by identity, or no player is set yet. On a server they are logged but
        // never handled.
        boolean clientRuns = FMLEnvironment.dist == Dist.CLIENT && (clientConnectionPlayer == null || clientConnectionPlayer == player);
        if (direction == NetworkDirection.PLAY_TO_CLIENT && !clientRuns) return;
        NetworkEvent.Context context = new NetworkEvent.Context(direction, direction == NetworkDirection.PLAY_TO_SERVER ? player : null);
        // The consumer runs at once on the sending thread; Forge's consumerMainThread runs it on
        // the receiving side's main thread.
        received.handle(decoded, () -> context);
    }

    public record Delivery(ServerPlayer player, NetworkDirection direction, Object message) {
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            channel.byClass.put(type, this);
            channel.byId.put(id, this);
        }

        private void encodeTo(Object message, FriendlyByteBuf buf) {
            encoder.accept(type.cast(message), buf);
        }

        private void handle(Object message, Supplier<NetworkEvent.Context> context) {
            consumer.accept(type.cast(message), context);
        }
    }
}
