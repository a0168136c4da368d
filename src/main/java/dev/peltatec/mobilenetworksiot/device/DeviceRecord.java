/*
 * Holds one device's persistent state and converts it to and from a CompoundTag. id, owner and
 * type are fixed at construction, and the other fields are mutable and written out by save.
 * machine holds free-form per-device data and is copied in both directions, so a record and a
 * saved tag never share it. load rebuilds a record through the constructor, then fills the mutable
 * fields and migrates stored angles through CameraAngles.
 */
package dev.peltatec.mobilenetworksiot.device;

import dev.peltatec.mobilenetworksiot.camera.CameraAngles;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

//CHECKSTYLE:OFF
@DiagnosticsInstrumented public final class DeviceRecord {
    public final UUID id, owner;
    public String ownerName, name, network, dimension;
    public final String type;
    public BlockPos position;
    public boolean enabled, favorite;
    public float pitch, yaw;
    /**
     * Starts as an empty compound, so save can copy it before any machine data is set.
     */
    public CompoundTag machine=new CompoundTag();
    /**
     * Position is kept as an immutable copy, so later changes to a mutable BlockPos passed in do
     * not move the device; network starts empty, enabled true, favorite false and both angles 0.
     */
    public DeviceRecord(final UUID id,final UUID owner,final String ownerName,final String name,final String type,final String dimension,final BlockPos position){IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceRecord#<init>(Ljava/util/UUID;Ljava/util/UUID;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lnet/minecraft/core/BlockPos;)V");try{this.id=id;this.owner=owner;this.ownerName=ownerName;this.name=name;this.type=type;this.dimension=dimension;this.position=position.immutable();network="";enabled=true;}
    catch(Throwable x){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceRecord#<init>(Ljava/util/UUID;Ljava/util/UUID;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lnet/minecraft/core/BlockPos;)V",x,null);throw x;}}
    /**
     * Derived, not stored: owner name "a" and device name "b" give "a-b".
     */
    public String internalName(){IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceRecord#internalName()Ljava/lang/String;");try{return ownerName+"-"+name;}
    catch(Throwable x){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceRecord#internalName()Ljava/lang/String;",x,null);throw x;}}
    /**
     * internalName is written, but load ignores it and recomputes it from the two names. The
     * position is packed into one long with asLong. favorite is written only when true, which
     * round-trips because a missing boolean reads back as false.
     */
    public CompoundTag save(){IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceRecord#save()Lnet/minecraft/nbt/CompoundTag;");try{final CompoundTag t=new CompoundTag();t.putUUID("id",id);t.putUUID("owner",owner);t.putString("ownerName",ownerName);t.putString("name",name);t.putString("internalName",internalName());t.putString("type",type);t.putString("dimension",dimension);t.putLong("position",position.asLong());t.putString("network",network);t.putBoolean("enabled",enabled);if(favorite)t.putBoolean("favorite",true);t.putFloat("pitch",pitch);t.putFloat("yaw",yaw);t.put("machine",machine.copy());return t;}
    catch(Throwable x){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceRecord#save()Lnet/minecraft/nbt/CompoundTag;",x,null);throw x;}}
    /**
     * Cameras migrate pitch with migratePitch while all other types use migrate, and yaw always
     * uses migrate; missing string keys read back as empty strings.
     */
    public static DeviceRecord load(final CompoundTag t){IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceRecord#load(Lnet/minecraft/nbt/CompoundTag;)Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;");try{final DeviceRecord d=new DeviceRecord(t.getUUID("id"),t.getUUID("owner"),t.getString("ownerName"),t.getString("name"),t.getString("type"),t.getString("dimension"),BlockPos.of(t.getLong("position")));d.machine=t.getCompound("machine").copy();d.network=t.getString("network");d.enabled=t.getBoolean("enabled");d.favorite=t.getBoolean("favorite");d.pitch=d.type.equals("camera")?CameraAngles.migratePitch(t.getFloat("pitch")):CameraAngles.migrate(t.getFloat("pitch"));d.yaw=CameraAngles.migrate(t.getFloat("yaw"));return d;}
    catch(Throwable x){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceRecord#load(Lnet/minecraft/nbt/CompoundTag;)Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;",x,null);throw x;}}
}
//CHECKSTYLE:ON
