/*
 * Claims unowned storage blocks inside a box that a player picks, spreading the scan over server
 * ticks. A Request is checked with valid and stored as one Job per player UUID. The end-of-tick
 * handler steps every job from a shared budget and sends Result payloads. The statuses are 0 for
 * start and progress, 1 when the scan completes, 2 when the job is cancelled or aborted, and 3
 * when a request is refused. The jobs and lastStart maps are touched only from server-thread
 * callbacks: the receiver hops there through server.execute.
 */
package dev.stow.companion.server;

import static dev.stow.companion.protocol.AreaClaimProtocol.volume;

import dev.stow.companion.protocol.AreaClaimProtocol;
import dev.stow.companion.protocol.AreaClaimProtocol.Request;
import dev.stow.companion.protocol.AreaClaimProtocol.Result;
import dev.stow.companion.protocol.StorageOwnerProtocol.Owner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class AreaClaimServer implements ModInitializer {
    /**
     * One scan in progress. Its counters and buffered positions are reported and drained by
     * result().
     */
    public static final class Job {
        public final int id, total;
        /**
         * scanned is both the progress count and the linear index of the next position to visit in
         * the box.
         */
        public int scanned, claimed, skipped;
        /**
         * Ticks since the last Result sent for this job; the tick handler resets it after each
         * send.
         */
        private int ticks;
        private final ServerPlayer player;
        private final ServerLevel level;
        private final Vec3 origin;
        private final Owner owner;
        private final BlockPos min, max;
        private final int sx, sz;
        /**
         * Positions claimed since the last result() call; step stops adding once 30 are pending.
         */
        private final List<BlockPos> updates = new ArrayList<>();

        /**
         * Checks the request again, so a Job can only exist for a box that passes valid; otherwise
         * it throws IllegalArgumentException. The player's current position is kept as the origin
         * for the later movement check.
         */
        public Job(ServerPlayer player, Request r) {
            if (!valid(player, r))
                throw new IllegalArgumentException("Invalid claim area");
            this.player = player;
            level = player.level();
            origin = player.position();
            owner = owner(player);
            id = r.id();
            // Corners are normalised so min holds the smaller value on each axis, whichever corner
            // came first.
            min = new BlockPos(Math.min(r.first().getX(), r.second().getX()), Math.min(r.first().getY(), r.second().getY()),
                    Math.min(r.first().getZ(), r.second().getZ()));
            max = new BlockPos(Math.max(r.first().getX(), r.second().getX()), Math.max(r.first().getY(), r.second().getY()),
                    Math.max(r.first().getZ(), r.second().getZ()));
            // Inclusive widths: x corners 10 and 12 give sx = 3.
            sx = max.getX() - min.getX() + 1;
            sz = max.getZ() - min.getZ() + 1;
            total = (int) volume(min, max);
        }

        /**
         * Inclusive on both ends, matching the normalised corners.
         */
        private boolean inside(BlockPos pos) {
            return pos.getX() >= min.getX() && pos.getX() <= max.getX() && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                    && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
        }

        /**
         * Visits at most min(512, positions) new indices, claims at most `containers` groups, and
         * ends early once 30 updates are pending. A negative positions value is treated as 0.
         */
        public void step(int positions, int containers) {
            int end = Math.min(total, scanned + Math.min(512, Math.max(0, positions)));
            int changed = 0;
            while (scanned < end && changed < containers && updates.size() < 30) {
                int i = scanned++;
                // Decodes the index with x varying fastest, then z, then y. Example: sx = 3, sz =
                // 2, i = 7 gives x = 7 % 3 = 1, y = 7 / 6 = 1, z = (7 / 3) % 2 = 0.
                BlockPos pos = min.offset(i % sx, i / (sx * sz), (i / sx) % sz);
                // Only already-loaded chunks are inspected; >> 4 turns block coordinates into
                // chunk coordinates. The index has already advanced, so an unloaded position is
                // passed over and never counted as skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (chunk == null)
                    continue;
                BlockEntity be = chunk.getBlockEntity(pos);
                if (!StorageOwnerServer.supported(be))
                    continue;
                BlockState state = level.getBlockState(pos);
                List<BaseContainerBlockEntity> parts = new ArrayList<>();
                parts.add((BaseContainerBlockEntity) be);
                // For double chests only the LEFT half handles the pair, so each pair is
                // considered once and the RIGHT half is passed over uncounted.
                if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                    if (state.getValue(ChestBlock.TYPE) == ChestType.RIGHT)
                        continue;
                    BlockPos other = ChestBlock.getConnectedBlockPos(pos, state);
                    LevelChunk otherChunk = level.getChunkSource().getChunkNow(other.getX() >> 4, other.getZ() >> 4);
                    BlockEntity partner = otherChunk == null ? null : otherChunk.getBlockEntity(other);
                    // The partner half must lie in the box, hold a ChestBlockEntity and be the
                    // same block. Otherwise the pair counts once as skipped and neither half is
                    // claimed.
                    if (!inside(other) || !(partner instanceof ChestBlockEntity)
                            || !level.getBlockState(other).is(state.getBlock())) {
                        skipped++;
                        continue;
                    }
                    parts.add((BaseContainerBlockEntity) partner);
                }
                // If any part already has an owner, cannot be opened by the player, or is outside
                // what the player may interact with, the whole group is skipped, so a pair is
                // claimed fully or not at all.
                if (parts.stream().anyMatch(b -> ((OwnedStorage) b).stow$owner() != null || !b.canOpen(player)
                        || !player.mayInteract(level, b.getBlockPos()))) {
                    skipped++;
                    continue;
                }
                for (BaseContainerBlockEntity b : parts) {
                    ((OwnedStorage) b).stow$owner(owner);
                    updates.add(b.getBlockPos().immutable());
                }
                // claimed counts groups, so a double chest adds 1 here but 2 entries to updates.
                claimed++;
                changed++;
            }
        }

        /**
         * Snapshots the counters and drains updates, so each claimed position is reported in
         * exactly one Result.
         */
        public Result result(int status) {
            Result result = new Result(id, level.dimension().identifier().toString(), status, scanned, total, claimed,
                    skipped, owner, List.copyOf(updates));
            updates.clear();
            return result;
        }
    }
    /**
     * Insertion order is kept, so the tick handler steps the oldest job first.
     */
    private final Map<UUID, Job> jobs = new LinkedHashMap<>();
    /**
     * tickCount at each player's last accepted start, used for the 20-tick cooldown.
     */
    private final Map<UUID, Integer> lastStart = new HashMap<>();

    /**
     * A Result is dropped without notice when the client has not registered the payload type.
     */
    private static void send(ServerPlayer p, Result result) {
        if (ServerPlayNetworking.canSend(p, Result.TYPE))
            ServerPlayNetworking.send(p, result);
    }

    private static Owner owner(ServerPlayer p) {
        return new Owner(p.getUUID().toString(), p.getName().getString(), false);
    }

    /**
     * Used both by the receiver and the Job constructor. Distances are computed in long so extreme
     * coordinates cannot overflow the subtraction.
     */
    public static boolean valid(ServerPlayer p, Request r) {
        if (p.isSpectator() || !p.isAlive() || volume(r.first(), r.second()) > 262_144L)
            return false;
        BlockPos center = p.blockPosition();
        for (BlockPos pos : List.of(r.first(), r.second()))
            if (Math.abs((long) pos.getX() - center.getX()) > 64L || Math.abs((long) pos.getY() - center.getY()) > 64L
                    || Math.abs((long) pos.getZ() - center.getZ()) > 64L)
                return false;
        return true;
    }

    @Override
    public void onInitialize() {
        AreaClaimProtocol.register();
        ServerPlayNetworking.registerGlobalReceiver(Request.TYPE, (r, c) -> c.server().execute(() -> {
            ServerPlayer p = c.player();
            // A cancel only takes effect when its id matches the running job, so a stale cancel
            // cannot stop a newer job. Any pending updates are flushed with status 2.
            if (r.cancel()) {
                Job j = jobs.get(p.getUUID());
                if (j != null && j.id == r.id()) {
                    jobs.remove(p.getUUID());
                    send(p, j.result(2));
                }
                return;
            }
            // Defaulting to tickCount - 20 lets a player's first request pass. Example: last = 100
            // and tickCount = 110 gives 10 < 20, so the request is refused; if tickCount has
            // dropped below last, no cooldown applies.
            int last = lastStart.getOrDefault(p.getUUID(), p.tickCount - 20);
            // Refused when the player already has a job, when 8 jobs are running, during the
            // cooldown, or when the box fails valid. The refusal carries zero counters.
            if (jobs.containsKey(p.getUUID()) || jobs.size() >= 8 || p.tickCount - last < 20 && last <= p.tickCount || !valid(p, r))
                send(p, new Result(r.id(), p.level().dimension().identifier().toString(), 3, 0, 0, 0, 0, owner(p), List.of()));
            else {
                // The cooldown is recorded only for accepted starts.
                lastStart.put(p.getUUID(), p.tickCount);
                Job job = new Job(p, r);
                jobs.put(p.getUUID(), job);
                // The immediate status 0 result tells the client the job's total before any
                // scanning happens.
                send(p, job.result(0));
            }
        }));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (jobs.isEmpty())
                return;
            // Per-tick budgets are split evenly across jobs. With 3 jobs each gets 512 / 3 = 170
            // positions and 8 / 3 = 2 containers; the container share never drops below 1.
            int positions = 512 / jobs.size(), containers = Math.max(1, 8 / jobs.size());
            // Iterates over a copy because entries are removed inside the loop.
            for (var entry : List.copyOf(jobs.entrySet())) {
                Job j = entry.getValue();
                ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
                // A player no longer online loses the job without any Result.
                if (p == null) {
                    jobs.remove(entry.getKey());
                    continue;
                }
                int status = 0;
                // A squared distance above 64 means the player moved more than 8 blocks from where
                // the job started, which aborts it with status 2.
                if (p.level() != j.level || p.isSpectator() || !p.isAlive() || p.position().distanceToSqr(j.origin) > 64.0)
                    status = 2;
                else {
                    j.step(positions, containers);
                    if (j.scanned >= j.total)
                        status = 1;
                }
                // Sends on finish or abort, when 30 updates are pending, or every 20 ticks.
                // Because of short-circuit evaluation, ticks only advances when the first two
                // tests are false.
                if (status != 0 || j.updates.size() >= 30 || ++j.ticks >= 20) {
                    j.ticks = 0;
                    send(p, j.result(status));
                }
                // Finished or aborted jobs are removed only after their final Result has been
                // sent.
                if (status != 0)
                    jobs.remove(entry.getKey());
            }
        });
        // Leaving drops the job and cooldown without sending anything.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            jobs.remove(h.player.getUUID());
            lastStart.remove(h.player.getUUID());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            jobs.clear();
            lastStart.clear();
        });
    }
}
