/*
 * Keeps chunks loaded around IoT devices so they can run while no player is nearby. Each server
 * tick, tick() reads the overworld clock, drops expired wakes, and calls load() for every managed
 * device that operating() approves. load() stores each ticket in LOADED so release() can later
 * remove that same ticket. wake() makes a device count as active for 60 ticks.
 */
package dev.peltatec.mobilenetworksiot.device;

import dev.peltatec.mobilenetworksiot.drone.DroneRuntime;
import dev.peltatec.mobilenetworksiot.network.CameraSessions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

@DiagnosticsInstrumented public final class DeviceChunkLoader {
 /**
  * Tickets are keyed by device id and expire after 40 ticks unless re-added. RADIUS is counted in
  * chunks around the device's chunk.
  */
 private static final TicketType<UUID> TICKET=TicketType.create("iot_device",Comparator.comparing(UUID::toString),40); private static final int RADIUS=3;
 /**
  * LOADED maps a device id to the ticket it currently holds. WAKES maps a device id to the game
  * time until which it stays awake.
  */
 private static final Map<UUID,Loaded> LOADED=new HashMap<>(); private static final Map<UUID,Long> WAKES=new HashMap<>();
 // Keeps the device active for the next 60 ticks and loads its chunk area.
 public static void wake(ServerLevel level,DeviceRecord d){if(level==null||!d.enabled)return;clock=level.getServer().overworld().getGameTime();WAKES.put(d.id,clock+60);if(!level.hasChunkAt(d.position))level.getChunkAt(d.position);load(level,d);}
 private DeviceChunkLoader(){}
 private static final Set<String> TYPES=Set.of("camera","storage","connector","miner","fast_miner","forester","builder","architect_table","sentinel","multidimensional_beacon","miner_central","farmer","caretaker","drone","rescuer","body_guard");
 public static boolean manages(DeviceRecord device){return TYPES.contains(device.type);}
 /**
  * Beacons and devices on a rescue mission count as active even when disabled. Storage and
  * connector devices are only active while awake. Cameras are active only while a camera session
  * is open. Other devices need a stop request, a job, a "recover…" state or a camera session.
  */
 public static boolean active(DeviceRecord device){if(DroneRuntime.rescueMission(device))return true;if(device.type.equals("multidimensional_beacon"))return true;if(!device.enabled)return false;if(device.type.equals("multidimensional_beacon")||WAKES.getOrDefault(device.id,0L)>clock)return true;if(passive(device))return false;if(device.type.equals("camera"))return CameraSessions.hasDevice(device.id);return device.machine.getBoolean("stopRequested")||!device.machine.getString("job").isEmpty()||device.machine.getString("state").startsWith("recover")||CameraSessions.hasDevice(device.id);}
 public static boolean passive(DeviceRecord d){return d.type.equals("storage")||d.type.equals("connector");}
 /**
  * Unless a body_guard or drone is awake or being viewed by a camera, it only operates while its
  * owner is online, alive and in the device's dimension.
  */
 public static boolean operating(MinecraftServer server,DeviceRecord d){if(!active(d))return false;if((d.type.equals("body_guard")||d.type.equals("drone"))&&WAKES.getOrDefault(d.id,0L)<=clock&&!CameraSessions.hasDevice(d.id)){ServerPlayer owner=server.getPlayerList().getPlayer(d.owner);return owner!=null&&owner.isAlive()&&owner.serverLevel().dimension().location().toString().equals(d.dimension);}return true;}
 /**
  * If the device's chunk, level or radius has changed, the old ticket is removed first so it does
  * not stay behind. Beacons load only their own chunk and do not tick it.
  */
 public static void load(ServerLevel level,DeviceRecord device){if(level==null||!manages(device)||!operating(level.getServer(),device)){release(device.id);return;}ChunkPos chunk=new ChunkPos(device.position);int radius=device.type.equals("multidimensional_beacon")?0:RADIUS;boolean ticking=radius>0;Loaded previous=LOADED.get(device.id);if(previous!=null&&(previous.level!=level||!previous.chunk.equals(chunk)||previous.radius!=radius))release(device.id);level.getChunkSource().addRegionTicket(TICKET,chunk,radius,device.id,ticking);LOADED.put(device.id,new Loaded(level,chunk,radius,ticking));}
 /**
  * LOADED keys are copied because release() removes entries while they are being iterated.
  */
 private static long clock; public static void tick(MinecraftServer server){clock=server.overworld().getGameTime();WAKES.entrySet().removeIf(e->e.getValue()<=clock);Set<UUID>wanted=new HashSet<>();for(DeviceRecord device:DeviceStore.get(server).all()){if(!operating(server,device)||!manages(device))continue;var level=server.getLevel(ResourceKey.create(Registries.DIMENSION,ResourceLocation.parse(device.dimension)));if(level==null)continue;wanted.add(device.id);load(level,device);}for(UUID id:new ArrayList<>(LOADED.keySet()))if(!wanted.contains(id))release(id);}
 /**
  * The ticket must be removed with the same arguments it was added with, or it will not match.
  */
 public static void release(UUID id){Loaded loaded=LOADED.remove(id);if(loaded!=null)loaded.level.getChunkSource().removeRegionTicket(TICKET,loaded.chunk,loaded.radius,id,loaded.ticking);}
 public static void clear(){WAKES.clear();for(UUID id:new ArrayList<>(LOADED.keySet()))release(id);}
 @DiagnosticsInstrumented private record Loaded(ServerLevel level,ChunkPos chunk,int radius,boolean ticking){}
}
