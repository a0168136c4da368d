/*
 * Shows a full-screen camera view with a phone-style frame drawn over it. initPhone adds a back
 * button and, except for DroneControlScreen, a clean-view toggle. renderFixed draws the frame,
 * device name, signal bars, tier, position, view distance and a loading notice while no chunks
 * have arrived. tick keeps the view alive with a heartbeat every 20 ticks, while onClose and
 * removed send a close request and stop the view. In clean view the frame is hidden and mouse
 * clicks and most keys are ignored.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.platform.InputConstants;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

@DiagnosticsInstrumented
public class CameraViewScreen extends PhoneStyleScreen {
    /**
     * Tick counter that sets the heartbeat cadence.
     */
    private int ticks;
    private boolean cleanView;

    public CameraViewScreen() {
        super(Component.translatable("iot.type.camera"));
    }

    @Override protected void initPhone() {
        clearWidgets();
        IoTClient.resize();
        button("iot.back", width - 106, 31, 78, 22, this::onClose);
        // Drone screens get no clean-view button, but keyPressed still lets V toggle clean view
        // there.
        if (!(this instanceof DroneControlScreen))
            button("iot.camera.clean_view", width - 106, height - 42, 78, 19, this::toggleCleanView)
                    .setTooltip(Tooltip.create(Component.translatable("iot.camera.clean_view_hint")));
    }

    private void toggleCleanView() {
        cleanView = !cleanView;
        // Clears focus so no widget stays focused while the frame is hidden.
        setFocused(null);
    }

    @Override protected void content(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override protected void renderFixed(GuiGraphics g, int x, int y, float dt) {
        if (cleanView) return;
        var accents = new int[]{0xFF090909,0xFF11120F,0xFF2C2926,0xFF051006};
        // Four nested 3-pixel borders inset 6, 9, 12 and 15 pixels, each in the matching accents
        // colour.
        for (int i = 0; i < 4; i++) {
            int n = 6 + i * 3;
            g.fill(n, n, width - n, n + 3, accents[i]);
            g.fill(n, height - n - 3, width - n, height - n, accents[i]);
            g.fill(n, n, n + 3, height - n, accents[i]);
            g.fill(width - n - 3, n, width - n, height - n, accents[i]);
        }
        g.fill(18,18,width - 18,61,0xFF171D18); g.fill(18,60,width - 18,62,0xFF45503D);
        g.fill(18,height - 46,width - 18,height - 18,0xFFBFB397); g.fill(18,height - 48,width - 18,height - 46,0xFF656E4F);
        // The name is cut to width minus 280 pixels so it ends before the signal bars at width
        // minus 189.
        g.drawString(font,"IoT",29,25,MUTED,false); g.drawString(font,font.plainSubstrByWidth(IoTClient.current.getString("name"),width - 280),29,40,INK,false);
        int bars=IoTClient.current.getInt("bars"); PhoneIcons.signalBars(g,width - 189,48,bars,0xFFF0EEE4,0xFF555B4C);
        g.drawString(font,IoTClient.current.getString("tier"),width - 163,35,INK,false);
        BlockPos pos=BlockPos.of(IoTClient.current.getLong("position"));
        g.drawString(font,this instanceof DroneControlScreen ? Component.translatable("iot.drone.exit_hint",MinerRenderer.EXIT_DRONE.getTranslatedKeyMessage()) : Component.translatable("iot.camera.live"),29,height - 36,0xFF273021,false);
        String position=DeviceListScreen.dimensionName(IoTClient.current.getString("dimension"))+"   X "+pos.getX()+"  Y "+pos.getY()+"  Z "+pos.getZ();
        // Centred position text is drawn only on screens at least 740 wide, where it clears the
        // hint on the left and the distance on the right.
        if (width>=740) g.drawString(font,position,(width-font.width(position))/2,height - 36,0xFF273021,false);
        g.drawString(font,Component.translatable("iot.camera.distance",IoTClient.viewDistance),
                this instanceof DroneControlScreen ? width-148:width-236,height - 36,0xFF273021,false);
        // Shown until the client has counted at least one received chunk.
        if (IoTClient.receivedChunks==0) g.drawCenteredString(font,Component.translatable("iot.camera.loading"),width/2,height/2,INK);
        renderWidgets(g,x,y,dt);
    }
    /**
     * Closes when there is no level or player or the player is dead; otherwise the heartbeat goes
     * out on ticks 20, 40, 60 and so on, but only while a device is being viewed.
     */
    @Override public void tick() { if (minecraft.level==null || minecraft.player==null || !minecraft.player.isAlive()){onClose();return;} if(++ticks%20==0 && IoTClient.viewingId!=null) IoTNetwork.request("heartbeat",IoTClient.viewingId,IoTClient.viewRequest()); }
    /**
     * The close request needs a live connection; the view is stopped and the device list reopened
     * either way.
     */
    @Override public void onClose(){ if(minecraft.getConnection()!=null) IoTNetwork.request("close",new UUID(0L,0L),new CompoundTag()); IoTClient.stopView(); IoTClient.openList(); }
    /**
     * The close request is sent only while the client still reports viewing, and the render target
     * is released in every case.
     */
    @Override public void removed(){ if(IoTClient.viewing()){ if(minecraft.getConnection()!=null) IoTNetwork.request("close",new UUID(0L,0L),new CompoundTag()); IoTClient.stopView(); } IrisCameraPipelines.release(minecraft.getMainRenderTarget()); }
    /**
     * Coordinates are scaled by half the GUI scale before reaching the children, so at GUI scale 4
     * a click at 100 becomes 200.
     */
    @Override public boolean mouseClicked(double x, double y, int button){ if(cleanView) return false; var gui=minecraft.getWindow().getGuiScale()/2.0; for(var child:children()) if(child.mouseClicked(x*gui,y*gui,button)) return true; return false; }
    /**
     * Escape toggles only in clean view, so it leaves clean view instead of closing the screen;
     * other keys are ignored while clean view is on.
     */
    @Override public boolean keyPressed(int key,int scan,int mods){ if(key==InputConstants.KEY_V || (cleanView&&key==InputConstants.KEY_ESCAPE)){toggleCleanView();return true;} return !cleanView&&super.keyPressed(key,scan,mods); }
}
