/*
 * Adds IoT, IoT Helper and Storage apps to the phone's home screen. The injected homeApps builds
 * the extra entries by reflection, drawAppTile paints their tiles, and openHomeApp sends taps to
 * this addon's screens. The label string is the only link between these injections, so the three
 * places must spell it the same way. The init and tick hooks refresh StoragePhoneApp so the
 * Storage entry tracks StoragePhoneApp.available().
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.client.IoTHelperScreen;
import dev.peltatec.mobilenetworksiot.client.PhoneIcons;
import dev.peltatec.mobilenetworksiot.client.StoragePhoneApp;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.nathan.mobilenetworks.client.PhoneScreen", remap = false)@DiagnosticsInstrumented
public abstract class PhoneScreenMixin {
    /**
     * Counts phone screen ticks for this screen instance and is read only by the polling hook
     * below.
     */
    private int iot$appTicks;
    @Inject(method = "initFixed", at = @At("TAIL")) private void iot$refreshApps(CallbackInfo info) { StoragePhoneApp.refresh(); }
    /**
     * The counter is incremented before the modulo, so the first refresh comes on the 40th tick
     * and then on every 40th tick after it.
     */
    @Inject(method = "tick", at = @At("HEAD")) private void iot$pollApps(CallbackInfo info) { if (++iot$appTicks % 40 == 0) StoragePhoneApp.refresh(); }
    @Inject(method = "drawAppTile", at = @At("HEAD"), cancellable = true) private void iot$storageIcon(GuiGraphics g,int x,int y,int size,@Coerce Object o,String label,int color,CallbackInfo ci){
        // The IoT tiles draw the drone icon and cancel, so the original tile drawing never runs
        // for them. The last argument picks the helper variant of the icon.
        if (label.equals("IoT") || label.equals("IoT Helper")) { g.fill(x-2,y-2,x+size+2,y+size+2,0xff12211c); g.fill(x,y,x+size,y+size,color); PhoneIcons.drone(g,x+3,y+3,size-6,label.equals("IoT Helper")); g.drawCenteredString(Minecraft.getInstance().font,label,x+size/2,y+size+5,0xfff2f0e9); ci.cancel(); return; }
        // Labels other than Storage return without cancelling and get the default tile. The item
        // is scaled from its 16 px size to fit the inset, so size 28 gives scale 1.0 and the item
        // spans x+6 to x+22.
        if(!label.equals("Storage")) return; g.fill(x-2,y-2,x+size+2,y+size+2,0xff1b1b18); g.fill(x,y,x+size,y+size,color); g.fill(x+3,y+3,x+size-3,y+size-3,0xff473d2c); float scale=(size-12)/16f; g.pose().pushPose(); g.pose().translate(x+6,y+6,0); g.pose().scale(scale,scale,1); g.renderItem(new ItemStack(IoTAddon.STORAGE.get()),0,0); g.pose().popPose(); g.drawCenteredString(Minecraft.getInstance().font,label,x+size/2,y+size+5,0xfff2f0e9); ci.cancel(); }
    /**
     * The returned list is copied into an ArrayList so it can be appended to. The enum constants
     * are matched by their toString names, and a missing class, constructor or constant fails
     * loudly with IllegalStateException.
     */
    @Inject(method = "homeApps", at = @At("RETURN"), cancellable = true) private void iot$apps(CallbackInfoReturnable<List<Object>> cir){ try{ Class<?> app=Class.forName("com.nathan.mobilenetworks.client.PhoneScreen$HomeApp"), page=Class.forName("com.nathan.mobilenetworks.client.PhoneScreen$Page"), icon=Class.forName("com.nathan.mobilenetworks.client.PhoneScreen$AppIcon"); Constructor<?> c=app.getDeclaredConstructor(page, icon, String.class, int.class); c.setAccessible(true); Object home=Arrays.stream(page.getEnumConstants()).filter(v->v.toString().equals("HOME")).findFirst().orElseThrow(); Object networks=Arrays.stream(icon.getEnumConstants()).filter(v->v.toString().equals("NETWORKS")).findFirst().orElseThrow(); List<Object> list=new ArrayList<>(cir.getReturnValue()); list.add(c.newInstance(home,networks,"IoT",0xff367d67)); list.add(c.newInstance(home,networks,"IoT Helper",0xff526e8b)); if(StoragePhoneApp.available()) list.add(c.newInstance(home,networks,"Storage",0xff967343)); cir.setReturnValue(list); } catch(ReflectiveOperationException e){ throw new IllegalStateException("Cannot add IoT to Mobile Networks 4.0.3 phone", e); } }
    /**
     * Reads each app's private label accessor. Any label not matched here falls through to the
     * original handler.
     */
    @Inject(method = "openHomeApp", at = @At("HEAD"), cancellable = true) private void iot$open(@Coerce Object app,CallbackInfo ci){ try{ Method label=app.getClass().getDeclaredMethod("label"); label.setAccessible(true); if("IoT Helper".equals(label.invoke(app))){ Minecraft.getInstance().setScreen(new IoTHelperScreen()); ci.cancel(); } else if("Storage".equals(label.invoke(app))){ StoragePhoneApp.open(); ci.cancel(); } else if("IoT".equals(label.invoke(app))){ IoTClient.openList(); ci.cancel(); } } catch(ReflectiveOperationException e){ throw new IllegalStateException(e); } }
}
