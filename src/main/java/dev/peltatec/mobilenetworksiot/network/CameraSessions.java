/*
 * Runs remote video feeds from IoT devices to players, either one phone feed per player or several
 * television feeds keyed by their own session token. Opening a feed runs the owner, signal,
 * dimension, power and install checks, registers a Session and sends an opening message. After
 * that, tick is the only driver. Each server tick it checks every feed again, ends it when a check
 * fails, sends frames and nearby entities, and streams chunk payloads under budgets that all feeds
 * share. Sessions hold region chunk tickets under their own token, so every path that drops a
 * session calls release to remove them.
 */
package dev.peltatec.mobilenetworksiot.network;

import com.mojang.logging.LogUtils;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.drone.DroneEntity;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.miner.AutomationEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.television.TelevisionRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Tracks remote camera and television feeds and streams terrain chunks,
 * entities and frame data to their viewers.
 */
@DiagnosticsInstrumented
public final class CameraSessions {
    /**
     * Tickets of this type last 100 ticks unless added again, so tick renews them every 40 ticks.
     * The session token is the ticket value, which keeps each session's tickets apart on chunks
     * that other sessions also watch.
     */
    private static final TicketType<UUID> TICKET =
            TicketType.create("mobilenetworksiot_camera", java.util.Comparator.comparing(UUID::toString), 100);
    /**
     * Phone feeds, keyed by the viewing player's UUID, so each player has at most one.
     */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();
    /**
     * Rotation offset for tick's visiting order; it increases once per tick that has feeds.
     */
    private static int roundRobin;
    /**
     * Television feeds, keyed by session token, so one player can watch many slots and televisions
     * at once.
     */
    private static final Map<UUID, Session> TV_SESSIONS = new LinkedHashMap<>();

    public CameraSessions() {
    }

    /**
     * Checks both maps and is true while any phone or television feed shows this device.
     */
    public static boolean hasDevice(UUID id) {
        return SESSIONS.values().stream().anyMatch(s -> s.device.equals(id))
                || TV_SESSIONS.values().stream().anyMatch(s -> s.device.equals(id));
    }

    /**
     * Called on block updates so that chunks already streamed from this level get sent again.
     */
    public static void blockChanged(ServerLevel level, BlockPos pos) {
        for (Session session : SESSIONS.values())
            if (session.level == level)
                session.changed(pos);
        for (Session session : TV_SESSIONS.values())
            if (session.level == level)
                session.changed(pos);
    }

    public static boolean isViewing(UUID device) {
        return Stream.concat(SESSIONS.values().stream(), TV_SESSIONS.values().stream())
                .anyMatch(session -> session.device.equals(device));
    }

    /**
     * Counts only phone feeds, not television feeds.
     */
    public static int activeCount() {
        return SESSIONS.size();
    }

    /**
     * Number of chunks that currently hold a ticket for this player's phone feed, or 0 without a
     * feed.
     */
    public static int requestedChunks(UUID viewer) {
        Session session = SESSIONS.get(viewer);
        return session == null ? 0 : session.requested.size();
    }

    public static int radius(UUID viewer) {
        Session session = SESSIONS.get(viewer);
        return session == null ? 0 : session.radius;
    }

    /**
     * The checks run in order and each failure sends one error key and returns before anything is
     * created. The device's network is set from the phone before the checks, and the new Session
     * captures it. tick ends the feed later if that network changes.
     */
    public static void open(ServerPlayer p, DeviceRecord d, int requestedDistance) {
        d.network = MobileNetworkBridge.inheritedNetwork(p);
        if (!d.owner.equals(p.getUUID())) {IoTNetwork.error(p, "iot.error.owner"); return;}
        if (!MobileNetworkBridge.phoneOnline(p)) {IoTNetwork.error(p,"iot.error.phone_signal"); return;}
        ServerLevel level = IoTNetwork.level(p, d);
        if (level == null) {IoTNetwork.error(p, "iot.error.dimension"); return;}
        if (!d.enabled) {IoTNetwork.error(p,"iot.error.off");return;}
        // Loads the device's chunk first so that the installed check can inspect the block at the
        // device position.
        level.getChunkAt(d.position);if(!IoTNetwork.installed(level,d)){IoTNetwork.error(p,"iot.error.unloaded");return;}
        if (!MobileNetworkBridge.signal(p, level, d.position, d.network).connected()) {
            IoTNetwork.error(p, "iot.error.signal");return;}
        // Closes any earlier phone feed first, which releases its tickets and tells the client,
        // before the new session replaces it under the same player key.
        close(p,"");Session session = new Session(d, level, p.getServer().overworld().getGameTime(),p,requestedDistance);
        SESSIONS.put(p.getUUID(), session);sendOpening(p,d,session);
    }

    /**
     * Builds the first message of a feed. Television feeds use the "tvView" type and add the
     * television id and slot. The message carries the level's dimension type, difficulty,
     * hardcore, flat and debug flags plus the environment and lens data, so the client can build a
     * matching view. orElseThrow fails if the dimension type has no registry key.
     */
    private static void sendOpening(ServerPlayer p,DeviceRecord d,Session session){
        ServerLevel level=session.level;var reply=IoTNetwork.message(session.television==null?"view":"tvView");
        if(session.television!=null){reply.putUUID("tv",session.television);reply.putInt("slot",session.slot);}
        reply.put("device",IoTNetwork.describe(p,d));reply.putUUID("session",session.token);
                reply.putInt("viewDistance",session.radius);
                reply.putString("dimensionType",level.dimensionTypeRegistration().unwrapKey()
                        .orElseThrow().location().toString());
                reply.putString("difficulty",level.getDifficulty().getKey());
                reply.putBoolean("hardcore",level.getLevelData().isHardcore());
                reply.putBoolean("flat",level.isFlat());reply.putBoolean("debug",level.isDebug());
                environment(reply,level);lens(reply,d,level);IoTNetwork.send(p,reply);
    }

    /**
     * Periodic update. Fixed cameras on a phone feed get their lens only in the opening message.
     * Drones and television feeds get it again in every frame.
     */
    private static void sendFrame(ServerPlayer viewer,ServerPlayer actor,Session session,DeviceRecord device){
        var reply=IoTNetwork.message("frame");reply.put("device",IoTNetwork.describe(actor,device));
        reply.putUUID("session",session.token);reply.putInt("viewDistance",session.radius);
        environment(reply,session.level);
        if(session.television!=null||device.type.equals("drone"))lens(reply,device,session.level);
        IoTNetwork.send(viewer,reply);
    }

    /**
     * For a drone that is loaded as an entity, the eye is its position raised 0.5 with its own
     * rotation. Otherwise the eye comes from the camera block's FACING plus the device's yaw and
     * pitch offsets, pushed 0.45 blocks along the view direction from the block centre. For
     * example, FACING yields yaw 0 and pitch 0 gives eyeX = x+0.5 and eyeZ = z+0.95. Eye height is
     * 8.5/16 when MOUNT is DOWN and 9.5/16 otherwise, and looking down (positive pitch) lowers it
     * by sin(pitch)*0.45.
     */
    private static void lens(net.minecraft.nbt.CompoundTag reply,DeviceRecord d,ServerLevel level){
        if(d.type.equals("drone")&&level.getEntity(d.id) instanceof DroneEntity drone){
            reply.putFloat("yaw",drone.getYRot());reply.putFloat("pitch",drone.getXRot());
            reply.putDouble("eyeX",drone.getX());reply.putDouble("eyeY",drone.getY()+0.5);reply.putDouble("eyeZ",drone.getZ());return;
        }
        Direction direction=level.getBlockState(d.position).getValue(dev.peltatec.mobilenetworksiot.camera.CameraBlock.FACING);
        reply.putFloat("yaw",direction.toYRot()+d.yaw);reply.putFloat("pitch",d.pitch);
        double yaw=Math.toRadians(direction.toYRot()+d.yaw),pitch=Math.toRadians(d.pitch);
        reply.putDouble("eyeX",d.position.getX()+0.5-Math.sin(yaw)*Math.cos(pitch)*0.45);
        reply.putDouble("eyeY",d.position.getY()+(level.getBlockState(d.position).getValue(dev.peltatec.mobilenetworksiot.camera.CameraBlock.MOUNT)==Direction.DOWN?8.5:9.5)/16+-Math.sin(pitch)*0.45);
        reply.putDouble("eyeZ",d.position.getZ()+0.5+Math.cos(yaw)*Math.cos(pitch)*0.45);
    }

    /**
     * Keeps a phone feed alive; tick ends it after 600 ticks without a heartbeat. A heartbeat for
     * a different device is ignored. The radius is normalised first and resize runs only when it
     * changes, because resize resets every cursor.
     */
    public static void heartbeat(ServerPlayer p, UUID device, int distance) {
        Session session = SESSIONS.get(p.getUUID());
        if (session != null && session.device.equals(device)) {
            session.heartbeat = p.getServer().overworld().getGameTime();
            int radius=CameraTerrainPlan.radius(distance);
            if(session.radius!=radius)session.resize(radius);
        }
    }

    /**
     * Moves the acknowledged counter forward only, and never past the number of payloads sent.
     * Stale, repeated or impossible values are ignored, which keeps the 24-payload window in tick
     * correct.
     */
    public static void acknowledge(ServerPlayer p, UUID token, int completed) {
        Session s= SESSIONS.get(p.getUUID());
        if(s!=null&&s.token.equals(token)&&completed>s.acknowledged&&completed<=s.transfer)s.acknowledged=completed;
    }

    /**
     * Works on a snapshot of both maps' keys, because end, close and disconnect remove entries
     * while the loop runs. Rotating by the growing offset changes which feed goes first each tick,
     * so no feed is always last when the shared budgets run out. With [a,b,c] and offset 1 the
     * order becomes [c,a,b].
     */
    public static void tick(MinecraftServer server) {
        var ids=new java.util.ArrayList<>(SESSIONS.keySet());ids.addAll(TV_SESSIONS.keySet());if(ids.isEmpty())return;
        // Budgets shared by all feeds this tick: chunk tickets, chunk packets, payload bytes and encoding time.
        java.util.Collections.rotate(ids,roundRobin++%ids.size());int ticketBudget=64,terrainBudget=32,payloadBudget=4_194_304;
        // The 8 ms encoding deadline is checked only in the chunk loop and is shared by all feeds
        // this tick.
        long deadline=System.nanoTime()+8_000_000L;
        for(UUID id:ids){
            // The id is a player UUID for phone feeds and a token for television feeds. The result
            // is null when the session was removed after the snapshot.
            Session session=SESSIONS.containsKey(id)?SESSIONS.get(id):TV_SESSIONS.get(id);if(session==null)continue;
            ServerPlayer p = server.getPlayerList().getPlayer(session.viewer);
            // When the viewer is offline, the feed is dropped without a message, and both maps are
            // cleared under this id.
            if (p == null) {
                SESSIONS.remove(id);TV_SESSIONS.remove(id);session.release();continue;
            }
            long time = server.overworld().getGameTime();
            DeviceRecord d = DeviceStore.get(server).find(session.device);
            // Ends the feed if the viewer changed dimension or died, if 600 ticks passed without a
            // heartbeat, or if the device record is gone, disabled or no longer installed. It also
            // ends if the device's owner is not the viewer (phone feed) or not the television's
            // owner (television feed).
            if (!p.serverLevel().dimension().equals(session.viewerDimension) || !p.isAlive() || time-session.heartbeat>600 || d == null
                    || !d.owner.equals(session.television==null?p.getUUID():televisionOwner(server,session)) || !d.enabled || !IoTNetwork.installed(session.level,d)) {
                // Logs each check's result in development runs only, so the reason for the ending
                // can be seen.
                if(!FMLEnvironment.production)LogUtils.getLogger().info("IOT_SESSION ended dimension={} alive={} elapsed={} record={} owner={} enabled={} installed={}",p.serverLevel().dimension().equals(session.viewerDimension),p.isAlive(),time-session.heartbeat,d!=null,d!=null&&d.owner.equals(session.television==null?p.getUUID():televisionOwner(server,session)),d!=null&&d.enabled,d!=null&&IoTNetwork.installed(session.level,d));
                end(p, session, "iot.error.ended");
                continue;
            }
            DeviceRecord tv=session.television==null?null:DeviceStore.get(server).find(session.television);
            // For television feeds the television owner's signal and permissions count, not the
            // viewer's.
            ServerPlayer actor=tv==null?p:TelevisionRuntime.owner(p,tv);
            // A television feed ends when the television loses its connection or when its slot now
            // holds a different camera.
            if(session.television!=null&&(!TelevisionRuntime.connected(p,tv)||!session.device.equals(TelevisionRuntime.camera(tv,session.slot)))){end(p,session,"iot.error.signal");continue;}
            // The network is worked out again each tick. The network check below ends the feed once
            // it differs from the network captured when the session opened.
            d.network=tv==null?MobileNetworkBridge.inheritedNetwork(p):tv.network;
            // A drone moves, so the chunk centre follows it. resize with the same radius drops
            // tickets and chunks that are now out of range and starts the plan cursors over from
            // the new centre. Drones are also checked for signal and get a frame on every tick.
            if(d.type.equals("drone")){ChunkPos current=new ChunkPos(d.position);
                if(!current.equals(session.center)){session.center=current;session.resize(session.radius);}
                if(!MobileNetworkBridge.phoneOnline(p)||!MobileNetworkBridge.signal(p,session.level,d.position,d.network).connected())
                    {end(p,session,"iot.error.signal");continue;}
                sendFrame(p,actor,session,d);}
            // Any change of network since opening ends the feed. Network service must be allowed
            // for the actor at the device's level and, on phone feeds, also for the viewer where
            // they stand.
            if(!session.network.equals(d.network)||!MobileNetworkBridge.networkServiceAllowed(actor,session.level,d.network)
                    ||(tv==null&&!MobileNetworkBridge.networkServiceAllowed(p,p.serverLevel(),d.network))){
                end(p,session,"iot.error.signal");continue;}
            // Once a second (every 20 ticks) the phone and signal are checked again and a frame
            // with the current time and weather is sent.
            if(time % 20 == 0) {
                if((tv==null&&!MobileNetworkBridge.phoneOnline(p))||!MobileNetworkBridge.signal(actor,session.level,d.position,d.network).connected()){end(p,session,"iot.error.signal");continue;}
                sendFrame(p,actor,session,d);
            }
            // Background television feeds get entity updates only once a second, while the others
            // get them every tick.
            if(!session.background||time%20==0){
                var motion=IoTNetwork.message("entities");motion.putUUID("session",session.token);
                motion.put("entities",entities(p,session,d));
                IoTNetwork.send(p,motion);
            }
            // Renews every held ticket before the 100-tick lifespan runs out.
            if(time%40==0){
                for(ChunkPos pos:session.requested)session.level.getChunkSource().addRegionTicket(TICKET,pos,0,session.token);
            }
            // Per-feed shares of the ticket and chunk budgets, with at least 1 each. With 3 feeds
            // each may add 21 tickets and send 10 chunks. With 40 feeds, 64/40 and 32/40 round
            // down but are raised to 1, and the shared totals then stop feeds late in the order.
            int tickets=Math.max(1,64/ids.size()),sentLimit=Math.max(1,32/ids.size());
            // Walks the plan in order and adds a ticket only for chunks not yet requested. The
            // cursor advances past duplicates without using up the budget.
            for(int i=0;i<tickets&&ticketBudget>0&&session.requestCursor<session.plan.size();session.requestCursor++){
                ChunkPos position=session.plan.get(session.requestCursor);if(!session.requested.add(position))continue;
                session.level.getChunkSource().addRegionTicket(TICKET,position,0,session.token);i++;ticketBudget--;
            }
            int sent=0,attempts=0;
            // Stops when any shared budget, the per-feed limit or the deadline runs out. It also
            // stops when 24 payloads are unacknowledged. Attempts are capped at the plan size so
            // the loop ends even if every candidate is skipped.
            while(terrainBudget>0&&payloadBudget>0&&sent<sentLimit&&System.nanoTime()<deadline
                    &&session.transfer-session.acknowledged<24&&attempts++<session.plan.size()){
                ChunkPos position;
                // Resending dirty chunks comes first. Otherwise the send cursor wraps around the
                // plan and skips chunks already sent.
                if(!session.dirty.isEmpty()){
                    position=session.dirty.iterator().next();session.dirty.remove(position);
                }else{position=session.plan.get(Math.floorMod(session.sendCursor++,session.plan.size()));
                    if(session.sent.contains(position))continue;
                }if(!session.requested.contains(position))continue;
                LevelChunk chunk=session.level.getChunkSource().getChunkNow(position.x,position.z);if(chunk==null||!chunk.isLightCorrect())continue;
                try{
                ClientboundLevelChunkWithLightPacket packet=new ClientboundLevelChunkWithLightPacket(chunk,session.level.getChunkSource().getLightEngine(),null,null);
                // Each payload gets the next transfer number, which the client acknowledges
                // through acknowledge or acknowledgeTelevision.
                byte[]data=RemoteChunkPayload.encode(p,packet);RemoteChunkPayload.send(p,session.token,session.transfer++,data);
                session.sent.add(position);terrainBudget--;sent++;payloadBudget-=data.length;
                }catch(RuntimeException failure){
                    LogUtils.getLogger().warn("Closing IoT feed after terrain encoding failure at {},{}",position.x,position.z,failure);
                    end(p,session,"iot.error.ended");
                    break;
                }
            }
            // Every 10 ticks one planned chunk that was already sent is marked dirty again, so
            // over time the whole sent area is resent even without block updates.
            if(time%10==0&&!session.plan.isEmpty()){
                ChunkPos refresh=session.plan.get(Math.floorMod(session.refreshCursor++,session.plan.size()));
                if(session.sent.contains(refresh))session.dirty.add(refresh);
            }
        }
    }

    /**
     * Shared by opening and frame messages. Rain and thunder are read with partial tick 1.0.
     */
    private static void environment(net.minecraft.nbt.CompoundTag tag, ServerLevel level) {
        tag.putLong("gameTime", level.getGameTime());
        tag.putLong("dayTime", level.getDayTime());
        tag.putBoolean("daylightCycle", level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT));
        tag.putFloat("rain", level.getRainLevel(1.0F));
        tag.putFloat("thunder", level.getThunderLevel(1.0F));
    }

    /**
     * Gathers living, non-spectator entities in a box around the device. The box reaches radius*16
     * blocks sideways and 128 up and down, and a drone's own entity is left out. The 64 nearest to
     * the device block's centre are kept and written with vanilla-style keys plus extra kind,
     * player name and head/body yaw fields.
     */
    private static ListTag entities(ServerPlayer player, Session session, DeviceRecord d) {
        ListTag entities = new ListTag();AABB area = new AABB(d.position)
                .inflate(session.radius * 16, 128, session.radius * 16);
        session.level
                .getEntities((Entity)null, area,
                        entity -> entity.isAlive() && !entity.isSpectator()
                                && (!d.type.equals("drone") || !entity.getUUID().equals(d.id)))
                .stream()
                .sorted(java.util.Comparator
                        .comparingDouble(entity -> entity.distanceToSqr(d.position.getX() + 0.5,
                                d.position.getY() + 0.5, d.position.getZ() + 0.5)))
                .limit(64)
                .forEach(entity -> {
                    CompoundTag tag = new CompoundTag();
                    tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
                    tag.putInt("sourceId", entity.getId());
                    tag.putUUID("UUID", entity.getUUID());
                    if(entity instanceof AutomationEntity machine) tag.putString("kind", machine.kind());
                    if(entity instanceof DroneEntity drone) tag.putString("kind", drone.kind());
                    if(entity instanceof ServerPlayer remote) tag.putString("playerName", remote.getGameProfile().getName());
                    ListTag position = new ListTag();
                    position.add(DoubleTag.valueOf(entity.getX()));
                    position.add(DoubleTag.valueOf(entity.getY())); position.add(DoubleTag.valueOf(entity.getZ())); tag.put("Pos", position);
                    ListTag rotation = new ListTag();
                    rotation.add(FloatTag.valueOf(entity.getYRot())); rotation.add(FloatTag.valueOf(entity.getXRot())); tag.put("Rotation", rotation);
                    if (entity instanceof LivingEntity living) {
                        tag.putFloat("Health", living.getHealth());
                        tag.putFloat("headYaw", living.yHeadRot); tag.putFloat("bodyYaw", living.yBodyRot);
                    }
                    entities.add(tag);
                });
        return entities;
    }

    /**
     * Owner of the television a feed belongs to, read fresh from the store, so a change of
     * television owner ends the feed in tick.
     */
    private static UUID televisionOwner(MinecraftServer server,Session session){
        DeviceRecord tv=DeviceStore.get(server).find(session.television);return tv==null?new UUID(0,0):tv.owner;
    }

    /**
     * Phone feeds go through close, which sends the reason. Television feeds are removed by token
     * and the client gets "tvClosed" with the slot and no reason.
     */
    private static void end(ServerPlayer p,Session session,String reason){
        if(session.television==null){close(p,reason);return;}
        TV_SESSIONS.remove(session.token);session.release();var reply=IoTNetwork.message("tvClosed");
        reply.putUUID("session",session.token);reply.putUUID("tv",session.television);reply.putInt("slot",session.slot);IoTNetwork.send(p,reply);
    }

    /**
     * Same forward-only rule as acknowledge, but the feed is found by token and must belong to
     * this player.
     */
    public static void acknowledgeTelevision(ServerPlayer p,UUID token,int completed){
        Session s=TV_SESSIONS.get(token);if(s!=null&&s.viewer.equals(p.getUUID())&&completed>s.acknowledged&&completed<=s.transfer)s.acknowledged=completed;
    }

    /**
     * Iterates over a copy because end removes entries from TV_SESSIONS.
     */
    public static void unwatchTelevision(ServerPlayer p, UUID tv) {
        for (Session session : new java.util.ArrayList<>(TV_SESSIONS.values()))
            if (session.viewer.equals(p.getUUID()) && session.television.equals(tv)) end(p,session,"");
    }

    /**
     * Ends every feed of one television for all its viewers. Viewers who are offline get no
     * message, but their tickets are still released.
     */
    public static void closeTelevision(UUID tv) {
        for (Session session : new java.util.ArrayList<>(TV_SESSIONS.values()))
            if (session.television.equals(tv)) {
                TV_SESSIONS.remove(session.token);session.release();
                ServerPlayer p = session.level.getServer().getPlayerList().getPlayer(session.viewer);
                if(p!=null){var reply=IoTNetwork.message("tvClosed");reply.putUUID("session",session.token);
                    reply.putUUID("tv",tv);reply.putInt("slot",session.slot);IoTNetwork.send(p,reply);}
            }
    }

    /**
     * Like closeTelevision but limited to one slot, and it goes through end for viewers who are
     * online.
     */
    public static void closeTelevisionSlot(UUID tv,int slot){
        for(Session session:new java.util.ArrayList<>(TV_SESSIONS.values()))if(session.television.equals(tv)&&session.slot==slot){
            ServerPlayer viewer=session.level.getServer().getPlayerList().getPlayer(session.viewer);
            if(viewer!=null)end(viewer,session,"");else{TV_SESSIONS.remove(session.token);session.release();}
        }
    }

    /**
     * Counts this player's television feeds across every television and slot.
     */
    public static int televisionSessionCount(UUID viewer) {
        return (int)TV_SESSIONS.values().stream().filter(s -> s.viewer.equals(viewer)).count();
    }

    public static void watchTelevision(ServerPlayer p, UUID id) {
        watchTelevision(p,id,8,true);
    }

    /**
     * The television must be near the player, or nothing happens. Feeds this player already has on
     * this television get a fresh heartbeat, an updated background flag and, on a radius change, a
     * resize and a new frame. A television not yet watched is refused once the player watches 8
     * distinct televisions. Then each slot is reported in one "tvStatus" message, and camera feeds
     * are opened for live slots that have none.
     */
    public static void watchTelevision(ServerPlayer p,UUID id,int requestedDistance,boolean active){
        DeviceStore store=DeviceStore.get(p.getServer());DeviceRecord tv=store.find(id);
        if(!TelevisionRuntime.nearby(p,tv))return;long time=p.getServer().overworld().getGameTime();
        var existing=TV_SESSIONS.values().stream().filter(s->s.viewer.equals(p.getUUID())&&s.television.equals(id)).toList();
        int radius=CameraTerrainPlan.radius(requestedDistance);
        for(Session session:existing){
            session.heartbeat=time;session.background=!active;
            if(session.radius!=radius){
                session.resize(radius);DeviceRecord device=store.find(session.device);ServerPlayer actor=TelevisionRuntime.owner(p,tv);
                if(device!=null&&actor!=null)sendFrame(p,actor,session,device);
            }
        }
        long panels=TV_SESSIONS.values().stream().filter(s->s.viewer.equals(p.getUUID())).map(s->s.television).distinct().count();
        if(existing.isEmpty()&&panels>=8)return;
        var reply=IoTNetwork.message("tvStatus");reply.putUUID("tv",id);ListTag slots=new ListTag();
        boolean online=TelevisionRuntime.connected(p,tv);ServerPlayer actor=TelevisionRuntime.owner(p,tv);
        for(int i=0;i<TelevisionRuntime.SLOTS;i++){
            CompoundTag slot=new CompoundTag();UUID camera=TelevisionRuntime.camera(tv,i);DeviceRecord d=camera==null?null:store.find(camera);
            // Default status: empty slot, missing record, or no signal until the checks below show
            // the source is live.
            String status=camera==null?"iot.tv.empty":d==null?"iot.tv.missing":"iot.state.no_signal";
            // Name and type are shown only for sources the television's owner also owns and that
            // are of an accepted type.
            if(d!=null&&d.owner.equals(tv.owner)&&TelevisionRuntime.sourceType(d.type)){slot.putString("name",d.name);slot.putString("type",d.type);}
            if(online&&d!=null&&d.enabled&&d.owner.equals(tv.owner)&&TelevisionRuntime.sourceType(d.type)){
                ServerLevel level=IoTNetwork.level(p,d);
                if(level!=null){
                    // Loads camera chunks so the installed check can see the block.
                    if(d.type.equals("camera"))level.getChunkAt(d.position);
                    // The source takes the television's network for this check and for any session
                    // opened below.
                    d.network=tv.network;
                    if(IoTNetwork.installed(level,d)&&MobileNetworkBridge.signal(actor,level,d.position,tv.network).connected()){
                        // Machine sources are not streamed. The slot instead carries their
                        // position, dimension, action state and a saved copy of every inventory
                        // slot, and the loop moves on to the next slot.
                        if(!d.type.equals("camera")){status="iot.tv.machine.live";
                            slot.putLong("position",d.position.asLong());slot.putString("dimension",d.dimension);
                            String action=d.machine.getString("state");slot.putString("action",action.isBlank()?"iot.action.idle":"iot.miner.state."+action);
                            var inventory=MinerRuntime.inventory(level,d);ListTag items=new ListTag();
                            for(int n=0;n<inventory.getContainerSize();n++)items.add(inventory.getItem(n).saveOptional(level.registryAccess()));
                            slot.put("items",items);slot.putString("state","iot.state.ready");slot.putString("status",status);slots.add(slot);continue;}
                        status="iot.camera.live";
                        final int index=i;
                        // An existing feed counts only if it is on the same slot and the same
                        // camera, so a slot whose camera changed gets a new session.
                        java.util.Optional<Session> current=existing.stream().filter(s->s.slot==index&&s.device.equals(camera)).findFirst();
                        if(current.isEmpty()){
                            Session session=new Session(d,level,time,p,radius);session.background=!active;session.television=id;session.slot=i;
                            TV_SESSIONS.put(session.token,session);sendOpening(p,d,session);
                        }
                    }
                }
            }
            slot.putString("status",status);slots.add(slot);
        }
        reply.put("slots",slots);IoTNetwork.send(p,reply);
    }

    /**
     * Sends "closed" with the reason only when a phone feed existed. Callers pass an empty reason
     * for normal closes.
     */
    public static void close(ServerPlayer p, String reason) {
        Session session = SESSIONS.remove(p.getUUID());
        if (session == null) return;
        session.release();var reply = IoTNetwork.message("closed");
        reply.putUUID("session", session.token);
        reply.putString("error", reason); IoTNetwork.send(p, reply);
    }

    /**
     * Drops every feed of a player, phone and television alike, without messages, then clears
     * IoTNetwork's state for the player.
     */
    public static void disconnect(UUID id) {
        Session s = SESSIONS.remove(id);if(s!=null)s.release();
        for(Session session:new java.util.ArrayList<>(TV_SESSIONS.values()))
            if(session.viewer.equals(id)){TV_SESSIONS.remove(session.token);session.release();}
        IoTNetwork.forget(id);
    }

    /**
     * Releases every ticket and empties both maps. Phone feeds go through disconnect, which also
     * calls IoTNetwork.forget for each of their viewers.
     */
    public static void clear() {
        for(UUID id:new java.util.ArrayList<>(SESSIONS.keySet()))disconnect(id);
        for(Session session:TV_SESSIONS.values())session.release();TV_SESSIONS.clear();IoTNetwork.clear();
    }

    @DiagnosticsInstrumented
    private static final class Session {
        final UUID device;
        /**
         * Random per session; used as ticket value, map key for television feeds and id in every
         * client message.
         */
        final UUID token = UUID.randomUUID();
        final UUID viewer
                ;
        final ServerLevel level;
        /**
         * Network captured at opening, which tick compares against on every tick.
         */
        final String network;
        final net.minecraft.resources.ResourceKey<Level> viewerDimension;
        ChunkPos center;
        final Set<ChunkPos> requested = new LinkedHashSet<>(); final Set<ChunkPos> sent = new HashSet<>();
        final Set<ChunkPos> dirty = new LinkedHashSet<>(); UUID television;boolean background;int slot;
        java.util.List<ChunkPos> plan;int radius,requestCursor,sendCursor,refreshCursor,transfer,acknowledged;
        long heartbeat;

        /**
         * resize builds the plan while requested is still empty. The centre chunk then gets its
         * ticket at once, so the device's own chunk loads before tick starts adding tickets.
         */
        Session(DeviceRecord d, ServerLevel l, long time,ServerPlayer player,int radius) {
            device = d.id;
            network = d.network; level = l; center = new ChunkPos(d.position);heartbeat = time;
            viewer=player.getUUID();viewerDimension=player.serverLevel().dimension();resize(radius);
            requested.add(center); level.getChunkSource().addRegionTicket(TICKET, center, 0,
                    token);
        }

        /**
         * Normalises the radius and rebuilds the plan around the current centre. Chunks now out of
         * range lose their ticket and all set entries, and chunks still in range keep theirs. The
         * cursors reset because their old indexes do not fit the new plan.
         */
        void resize(int next) {
            radius=CameraTerrainPlan.radius(next);plan=CameraTerrainPlan.chunks(center,radius);
            for(ChunkPos pos:new ArrayList<>(requested)){if(!inside(pos)){level.getChunkSource().removeRegionTicket(TICKET,pos,0,token);
                requested.remove(pos);sent.remove(pos);dirty.remove(pos);}}
            requestCursor=sendCursor=refreshCursor=0;
        }

        /**
         * Square (Chebyshev) distance in chunks. With centre (10,10) and radius 2, (12,8) is
         * inside and (13,10) is not.
         */
        boolean inside(ChunkPos pos){return Math.max(Math.abs(pos.x-center.x),Math.abs(pos.z-center.z))<=radius;}

        /**
         * Marks the changed chunk and its eight neighbours as dirty, but only those already sent
         * and still in range. Chunks not yet sent are delivered fresh later anyway.
         */
        void changed(BlockPos pos) {
            ChunkPos c = new ChunkPos(pos);
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                ChunkPos near = new ChunkPos(c.x + x, c.z + z);
                if (sent.contains(near) && inside(near)) dirty.add(near);
            }
        }

        /**
         * Removes the tickets with this session's token and empties the sets. Callers also remove
         * the session from its map.
         */
        void release() {
            for (ChunkPos pos : requested) level.getChunkSource().removeRegionTicket(TICKET, pos, 0, token);
            requested.clear(); sent.clear();dirty.clear();
        }
    }
}
