package dev.peltatec.mobilenetworksiot.automation;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.rack.DriveData;
import dev.peltatec.mobilenetworksiot.rack.RackInventory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

@DiagnosticsInstrumented public final class AutomationRuntime {

    public static void stock(ServerPlayer player, DeviceRecord d, CompoundTag reply, CompoundTag request) {
        var l = IoTNetwork.level(player, d);
        HashMap<StockKey, StockEntry> totals = new HashMap<>();
        for(var entry:storageEndpoints(player,d)) {
            var inv=endpointChest(player,d,entry);
            if(inv==null) continue;
            List<DriveData.Entry> source=new ArrayList<>();
            if(inv instanceof RackInventory rack) source.addAll(rack.entries());
            else for(int i=0;i<inv.getContainerSize();i++) if(!(inv.getItem(i)).isEmpty()) source.add(new DriveData.Entry(inv.getItem(i),inv.getItem(i).getCount()));
            for(var item:source) {
                var sample=item.stack().copyWithCount(1);
                StockKey key=new StockKey(sample.getItem(),sample.getComponents());
                // Counts for the same item and components add up across slots and endpoints.
                var existing=totals.get(key);totals.put(key,new StockEntry(sample,item.count()+(existing==null?0:existing.count)));
            }
        }
        Set<StockKey> craftable=new HashSet<>();
        // Known craftable outputs appear with count 0 even when none are stored; putIfAbsent keeps
        // any stored count.
        for(ItemStack output:Autocrafting.knownOutputs(player,d)){StockKey key=new StockKey(output.getItem(),output.getComponents());craftable.add(key);totals.putIfAbsent(key,new StockEntry(output.copyWithCount(1),0));}
        // A query longer than 64 characters is treated as empty.
        String query=request.getString("query");if(query.length()>64)query="";
        String q=query;
        // The sort is saved only when valid and this hub's storage menu is open and still valid,
        // but this reply always sorts by the requested value.
        String requestedSort=request.getString("sort");if(Set.of("id", "quantity", "alphabetical").contains(requestedSort)&&player.containerMenu instanceof StorageMenu menu&&menu.hub.equals(d.id)&&menu.stillValid(player)) player.getPersistentData().putString("iotStorageSort", requestedSort);
        // At most 512 string names are kept.
        HashSet<String> nameMatches=new HashSet<>();for(var match:request.getList("nameMatches",8)) if(nameMatches.size()<512)nameMatches.add(match.getAsString());
        // An empty or unknown sort falls back to registry id order.
        Comparator<StockEntry> comparator = switch(request.getString("sort")) {
            case "quantity" -> Comparator.<StockEntry>comparingLong(v->v.count).reversed();
            case "alphabetical" -> Comparator.<StockEntry,String>comparing(v->v.stack.getHoverName().getString(),String.CASE_INSENSITIVE_ORDER);
            default -> Comparator.<StockEntry,String>comparing(v->BuiltInRegistries.ITEM.getKey(v.stack.getItem()).toString());
        };
        // Tie-breakers on id, display name and the saved stack give variants a stable order
        // between requests.
        var entries=totals.values().stream().filter(v->matchesSearch(v.stack,q,nameMatches)).sorted(comparator.thenComparing(v->BuiltInRegistries.ITEM.getKey(v.stack.getItem()).toString()).thenComparing(v->v.stack.getHoverName().getString()).thenComparing(v->v.stack.save(l.registryAccess()).toString())).toList();
        // Only 140, 27 and 54 are accepted; any other requested limit becomes 54.
        int limit=request.getInt("limit")==140?140:request.getInt("limit")==27?27:54;
        // Highest start offset. With 140 the window is seven rows of 20, so 150 entries make
        // (150+19)/20=8 rows, and 8-7=1 row gives an offset of 20. Other limits allow any offset
        // up to the last entry.
        int offsetLimit=limit==140?Math.max(0,(entries.size()+19)/20-7)*20:Math.max(0,entries.size()-1);
        // Offsets for the 140 window are snapped down to a row start, so 47 becomes 40.
        int requestedOffset=request.getInt("offset"),offset=Math.max(0,Math.min(requestedOffset,offsetLimit));if(limit==140)offset=offset/20*20;
        ListTag list=new ListTag();
        for(var entry:entries.stream().skip(offset).limit(limit).toList()) {
            CompoundTag tag=new CompoundTag();tag.putString("id",BuiltInRegistries.ITEM.getKey(entry.stack.getItem()).toString());
            var stackTag=entry.stack.save(l.registryAccess());
            // A stack that saves to more than 4096 bytes is sent as the bare item, carrying only
            // the first 128 characters of its name.
            if(oversizedStockPreview(stackTag)){ItemStack safe=new ItemStack(entry.stack.getItem());safe.set(DataComponents.CUSTOM_NAME,Component.literal(entry.stack.getHoverName().getString().substring(0,Math.min(128,entry.stack.getHoverName().getString().length()))));stackTag=safe.save(l.registryAccess());}
            tag.put("stack",stackTag);tag.putLong("count",entry.count);tag.putBoolean("craftable",craftable.contains(new StockKey(entry.stack.getItem(),entry.stack.getComponents())));
            if(player.containerMenu instanceof StorageMenu menu && menu.hub.equals(d.id)) tag.putString("entry", menu.rememberVariant(entry.stack));
            list.add(tag);
        }
        // The reply returns both the clamped and the requested offset.
        reply.put("stock",list);reply.putInt("stockTotal",entries.size());reply.putInt("stockOffset",offset);reply.putInt("stockRequestedOffset",requestedOffset);reply.putString("stockQuery",query);reply.putString("stockSort",request.getString("sort"));
    }


    /**
     * Anything that is not a compound, or that fails to write, counts as oversized.
     */
    private static boolean oversizedStockPreview(Tag tag){if(!(tag instanceof CompoundTag compound))return true;try{var output=new ByteArrayOutputStream();NbtIo.write(compound,new DataOutputStream(output));return output.size()>4096;}catch(IOException ignored){return true;}}

    // Identifies an item variant: the item together with its full component map.
    @DiagnosticsInstrumented
    private record StockKey(Item item, DataComponentMap components) {}

}
