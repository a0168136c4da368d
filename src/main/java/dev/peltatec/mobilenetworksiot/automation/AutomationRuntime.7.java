package dev.peltatec.mobilenetworksiot.automation;

import com.nathan.mobilenetworks.MobileNetworks;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.rack.RackInventory;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.items.wrapper.RangedWrapper;

/**
 * Static server-side item transfers between players and the containers connected to a storage hub.
 * Each method reports unexpected throwables with the device and rethrows them.
 */
@DiagnosticsInstrumented
public final class AutomationRuntime {
    /**
     * Returns null unless the gateway is the hub itself or remoteGateway allows it, and the
     * position is in the gateway's connected set.
     */
    public static Container endpointChest(ServerPlayer p,DeviceRecord h,Endpoint e){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#endpointChest(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ldev/peltatec/mobilenetworksiot/automation/AutomationRuntime$Endpoint;)Lnet/minecraft/world/Container;");
        // Connection and gateway access are checked again after resolving the container.
        try{ServerLevel l=e.level;DeviceRecord g=e.gateway;BlockPos pos=e.pos;if(!g.id.equals(h.id)&&!remoteGateway(p,h,g))return null;if(!connected(l,g).contains(pos))return null;Container c=chest(l,g,pos,true);return c!=null&&connected(l,g).contains(pos)&&(g.id.equals(h.id)||remoteGateway(p,h,g))?c:null;
        }catch(Throwable __iotThrowable){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#endpointChest(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ldev/peltatec/mobilenetworksiot/automation/AutomationRuntime$Endpoint;)Lnet/minecraft/world/Container;",__iotThrowable,h);throw __iotThrowable;}
    }
    /**
     * Requires the player to own a hub of type "storage"; otherwise it throws iot.error.owner.
     */
    public static int depositStack(ServerPlayer p,DeviceRecord h,ItemStack s,int requested){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#depositStack(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/world/item/ItemStack;I)I");
        // The caller's stack is shrunk in place by what each container accepted, and the moved
        // count is returned. The cap is min(stack count, requested). If a StorageMenu was open on
        // entry, later endpoints are skipped once it is replaced or no longer valid.
        try{if(!h.owner.equals(p.getUUID())||!h.type.equals("storage"))throw new IllegalArgumentException("iot.error.owner");int moved=0,limit=Math.min(s.getCount(),requested);AbstractContainerMenu active=p.containerMenu;for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null||active instanceof StorageMenu menu&&(p.containerMenu!=active||!menu.stillValid(p)))continue;int n=insert(c,s,limit-moved);s.shrink(n);moved+=n;if(moved>=limit||s.isEmpty())break;}return moved;
        }catch(Throwable __iotThrowable){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#depositStack(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/world/item/ItemStack;I)I",__iotThrowable,h);throw __iotThrowable;}
    }
    public static ItemStack takeMatching(ServerPlayer p,DeviceRecord h,Predicate<ItemStack> filter,int amount){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#takeMatching(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ljava/util/function/Predicate;I)Lnet/minecraft/world/item/ItemStack;");
        // Requires this hub's StorageMenu to be open and valid. It returns items from the first
        // matching slot only, so it may return fewer than amount. The removed stack is tested
        // again, and if it no longer matches it is refunded to the same slot.
        try{for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null||!(p.containerMenu instanceof StorageMenu menu)||!menu.hub.equals(h.id)||!menu.stillValid(p))continue;for(int i=0;i<c.getContainerSize();i++){ItemStack peek=InventoryAccess.extractable(c,i,amount);if(!peek.isEmpty()&&filter.test(peek)){ItemStack taken=c.removeItem(i,Math.min(amount,peek.getCount()));if(!taken.isEmpty()&&filter.test(taken)){c.setChanged();return taken;}InventoryAccess.refund(c,i,taken);}}}return ItemStack.EMPTY;
        }catch(Throwable __iotThrowable){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#takeMatching(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ljava/util/function/Predicate;I)Lnet/minecraft/world/item/ItemStack;",__iotThrowable,h);throw __iotThrowable;}
    }
    public static boolean matchingAvailable(ServerPlayer p,DeviceRecord h,Predicate<ItemStack> filter){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#matchingAvailable(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ljava/util/function/Predicate;)Z");
        // Peeks one item per slot and, unlike takeMatching, needs no open menu.
        try{for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null)continue;for(int i=0;i<c.getContainerSize();i++){ItemStack peek=InventoryAccess.extractable(c,i,1);if(!peek.isEmpty()&&filter.test(peek))return true;}}return false;
        }catch(Throwable __iotThrowable){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#matchingAvailable(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ljava/util/function/Predicate;)Z",__iotThrowable,h);throw __iotThrowable;}
    }
    /**
     * Throws iot.error.signal unless the open menu is this hub's StorageMenu, with the sent id,
     * and still valid.
     */
    public static void cursorClick(ServerPlayer p,DeviceRecord h,CompoundTag m){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#cursorClick(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;)V");
        // With an empty cursor, the matching count across all endpoints is totalled first and then
        // taken. Right-click takes half, rounded up, so 7 gives 4. Either way the amount is capped
        // at the max stack size. The total is a long so that large rack counts cannot overflow
        // before the cast. Endpoints are skipped once the menu is closed, replaced or invalid.
        // Buttons other than 0 and 1 are ignored. A held stack is deposited whole on left-click
        // and one item at a time on right-click.
        try{if(!(p.containerMenu instanceof StorageMenu menu)||!menu.hub.equals(h.id)||menu.containerId!=m.getInt("menu")||!menu.stillValid(p))throw new IllegalArgumentException("iot.error.signal");int button=m.getInt("button");if(button!=0&&button!=1)return;ItemStack carried=menu.getCarried();if(carried.isEmpty()){IoTNetwork.level(p,h);ItemStack variant=menu.variant(m.getString("entry"));if(variant.isEmpty())return;long total=0;for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null)continue;if(p.containerMenu!=menu||!menu.stillValid(p))continue;if(c instanceof RackInventory r){total+=r.count(variant);continue;}for(int i=0;i<c.getContainerSize();i++)if(ItemStack.isSameItemSameComponents(c.getItem(i),variant))total+=c.getItem(i).getCount();}int maximum=(int)Math.min(variant.getMaxStackSize(),button==1?(total+1)/2:total),taken=0;for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null)continue;if(p.containerMenu!=menu||!menu.stillValid(p))continue;for(int i=0;i<c.getContainerSize()&&taken<maximum;i++){ItemStack st=c.getItem(i);if(!ItemStack.isSameItemSameComponents(st,variant))continue;int n;if(m.getBoolean("shift"))n=InventoryAccess.move(c,i,mainInventory(p.getInventory()),maximum-taken);else n=c.removeItem(i,Math.min(maximum-taken,InventoryAccess.extractable(c,i,maximum-taken).getCount())).getCount();if(n>0){c.setChanged();taken+=n;if(!m.getBoolean("shift"))menu.setCarried(variant.copyWithCount(taken));}}if(taken>=maximum)break;}}else depositStack(p,h,carried,button==1?1:carried.getCount());menu.broadcastChanges();p.getInventory().setChanged();
        }catch(Throwable __iotThrowable){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#cursorClick(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;)V",__iotThrowable,h);throw __iotThrowable;}
    }
    public static boolean matchesSearch(ItemStack s,String q){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#matchesSearch(Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;)Z");
        // Passes an empty localized set, so only the registry id and hover name can match plain
        // tokens.
        try{return matchesSearch(s,q,Set.of());
        }catch(Throwable __iotThrowable){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#matchesSearch(Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;)Z",__iotThrowable,null);throw __iotThrowable;}
    }
    private static boolean matchesSearch(ItemStack s,String q,Set<String> localized){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#matchesSearch(Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;Ljava/util/Set;)Z");
        // The query is lowercased and split on whitespace, and every token must match. "@x"
        // matches the namespace or the mod display name, falling back to the namespace when no mod
        // is found. "#x" matches any tag location containing x. Any other token matches the
        // registry id, the hover name, or an id in localized. A blank query matches everything.
        try{ResourceLocation id=BuiltInRegistries.ITEM.getKey(s.getItem());for(String tok:q.toLowerCase(Locale.ROOT).trim().split("\\s+")){if(tok.isEmpty())continue;if(tok.startsWith("@")){String f=tok.substring(1);String name=ModList.get().getModContainerById(id.getNamespace()).map(c->{IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#lambda$matchesSearch$23(Lnet/neoforged/fml/ModContainer;)Ljava/lang/String;");try{return c.getModInfo().getDisplayName();}catch(Throwable __iotThrowable){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#lambda$matchesSearch$23(Lnet/neoforged/fml/ModContainer;)Ljava/lang/String;",__iotThrowable,null);throw __iotThrowable;}}).orElse(id.getNamespace());if(!id.getNamespace().contains(f)&&!name.toLowerCase(Locale.ROOT).contains(f))return false;}else if(tok.startsWith("#")){String f=tok.substring(1);if(s.getTags().noneMatch(t->{IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#lambda$matchesSearch$24(Ljava/lang/String;Lnet/minecraft/tags/TagKey;)Z");try{return t.location().toString().toLowerCase(Locale.ROOT).contains(f);}catch(Throwable __iotThrowable){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#lambda$matchesSearch$24(Ljava/lang/String;Lnet/minecraft/tags/TagKey;)Z",__iotThrowable,null);throw __iotThrowable;}}))return false;}else if(!(id.toString().contains(tok)||s.getHoverName().getString().toLowerCase(Locale.ROOT).contains(tok)||localized.contains(id.toString())))return false;}return true;
        }catch(Throwable __iotThrowable){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#matchesSearch(Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;Ljava/util/Set;)Z",__iotThrowable,null);throw __iotThrowable;}
    }
    public static void transfer(ServerPlayer p,DeviceRecord h,CompoundTag m,boolean deposit){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#transfer(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;Z)V");
        // The amount is clamped to 1..2304 (256*9), so 0 becomes 1 and 5000 becomes 2304. Deposits
        // take only from slots 0..35. The selected slot is refused while it holds the phone or
        // screwdriver. Rack withdrawals insert into the player first and extract only the accepted
        // count. Other slots are moved repeatedly until the slot stops matching or nothing moves.
        try{if(!h.owner.equals(p.getUUID())||!h.type.equals("storage"))throw new IllegalArgumentException("iot.error.owner");ServerLevel level=IoTNetwork.level(p,h);if(level==null)throw new IllegalArgumentException("iot.error.dimension");int maximum=Math.max(1,Math.min(256*9,m.getInt("amount")));Inventory personal=p.getInventory();int moved=0;if(deposit){int slot=m.getInt("slot");if(slot<0||slot>=36)throw new IllegalArgumentException("iot.error.settings");if(slot==personal.selected&&(personal.getItem(slot).is(MobileNetworks.MOBILE_PHONE.get())||personal.getItem(slot).is(MobileNetworks.SCREWDRIVER.get())))throw new IllegalArgumentException("iot.error.terminal_tool");for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null)continue;ItemStack st=personal.getItem(slot);if(st.isEmpty()||moved>=maximum)break;int n=insert(c,st,maximum-moved);st.shrink(n);moved+=n;}}else{ItemStack variant=ItemStack.parseOptional(level.registryAccess(),m.getCompound("stack"));if(variant.isEmpty())throw new IllegalArgumentException("iot.error.settings");for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null)continue;if(c instanceof RackInventory r){while(moved<maximum&&r.count(variant)>0){int n=insertMainInventory(personal,variant.copyWithCount((int)Math.min(variant.getMaxStackSize(),r.count(variant))),maximum-moved);if(n==0)break;r.extract(variant,n);moved+=n;}continue;}for(int i=0;i<c.getContainerSize()&&moved<maximum;i++){while(moved<maximum&&ItemStack.isSameItemSameComponents(c.getItem(i),variant)){int n=InventoryAccess.move(c,i,mainInventory(personal),maximum-moved);if(n<=0)break;c.setChanged();moved+=n;}}}}if(moved>0){personal.setChanged();p.containerMenu.broadcastChanges();p.inventoryMenu.broadcastChanges();}
        }catch(Throwable __iotThrowable){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#transfer(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;Z)V",__iotThrowable,h);throw __iotThrowable;}
    }
    private static Container mainInventory(Inventory inventory){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#mainInventory(Lnet/minecraft/world/entity/player/Inventory;)Lnet/minecraft/world/Container;");
        // Exposes only slots 0..35, the hotbar and main grid, so armor and offhand slots are never
        // filled.
        try{return new HandlerContainer(new RangedWrapper(new InvWrapper(inventory),0,36),null,BlockPos.ZERO);
        }catch(Throwable __iotThrowable){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#mainInventory(Lnet/minecraft/world/entity/player/Inventory;)Lnet/minecraft/world/Container;",__iotThrowable,null);throw __iotThrowable;}
    }
    private static int insertMainInventory(Inventory inventory,ItemStack stack,int maximum){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#insertMainInventory(Lnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/item/ItemStack;I)I");
        // Insertion runs on copies of slots 0..35, which are written back only when something was
        // accepted. A failed insert therefore leaves the inventory unchanged.
        try{SimpleContainer main=new SimpleContainer(36);for(int i=0;i<36;i++)main.setItem(i,inventory.getItem(i).copy());int accepted=insert(main,stack,maximum);if(accepted>0)for(int i=0;i<36;i++)inventory.setItem(i,main.getItem(i));return accepted;
        }catch(Throwable __iotThrowable){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#insertMainInventory(Lnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/item/ItemStack;I)I",__iotThrowable,null);throw __iotThrowable;}
    }
}
