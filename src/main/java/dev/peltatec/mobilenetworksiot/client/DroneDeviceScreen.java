/*
 * Shows a phone-style control screen for a device whose type is rescuer, drone or body_guard,
 * working from its own copy of the device NBT. The server pushes replacement data through update()
 * and rescue progress through rescueStatus(). tick() sends a "minerPoll" request every 20 ticks,
 * and button presses go out through send() as "miner" requests; both carry the device id and, when
 * present, the token. initPhone() builds the widgets from the type and from whether a token is
 * held. refreshControls() only changes whether the action button is active, so update() rebuilds
 * only when the token appears or disappears.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

@DiagnosticsInstrumented
public final class DroneDeviceScreen extends PhoneStyleScreen {
  /**
   * Held as a copy, so later changes to the caller's tag do not reach the screen. The code reads a
   * "device" compound (type, name, id, rescue) and an optional top-level "token" UUID.
   */
  private CompoundTag data;
  /**
   * Counts ticks since the screen opened; it is used only to space out the polls.
   */
  private int ticks;
  /**
   * The main button; it stays null until initPhone() runs, which refreshControls() checks for.
   */
  private Button action;

  public DroneDeviceScreen(CompoundTag data) {
    // The title is read from the argument before it is copied; for example, type "drone" gives the
    // key iot.type.drone.
    super(Component.translatable("iot.type."+data.getCompound("device").getString("type")));
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#<init>(Lnet/minecraft/nbt/CompoundTag;)V"); try { this.data=data.copy(); } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#<init>(Lnet/minecraft/nbt/CompoundTag;)V", thrown, null); throw thrown; }
  }

  /**
   * Read from data on every call, so after update() replaces data, the polls use the new id.
   */
  public UUID deviceId() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#deviceId()Ljava/util/UUID;"); try { return data.getCompound("device").getUUID("id"); } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#deviceId()Ljava/util/UUID;", thrown, null); throw thrown; } }

  public void update(CompoundTag newData) {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#update(Lnet/minecraft/nbt/CompoundTag;)V"); try {
    // Gaining or losing the token changes which buttons exist
    boolean rebuild = data.hasUUID("token")!=newData.hasUUID("token");
    // Stored before rebuilding, because initPhone() and refreshControls() read the new data.
    data = newData.copy();
    if(rebuild) initPhone();
    else refreshControls();
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#update(Lnet/minecraft/nbt/CompoundTag;)V", thrown, null); throw thrown; }
  }

  public void rescueStatus(CompoundTag status) {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#rescueStatus(Lnet/minecraft/nbt/CompoundTag;)V"); try {
    // Writes into the device compound held in data, so content() shows the new status on the next
    // frame without a rebuild.
    data.getCompound("device").put("rescue", status.copy());
    refreshControls();
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#rescueStatus(Lnet/minecraft/nbt/CompoundTag;)V", thrown, null); throw thrown; }
  }

  @Override
  protected void initPhone() { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#initPhone()V"); try {
    // initPhone() can run again from update(), so the old buttons are removed before new ones are
    // added.
    clearWidgets();
    String type = data.getCompound("device").getString("type");
    // Label and command follow the type: rescuer gives rescue and "rescue", drone gives control
    // and "control", and any other type gives start and "resume".
    action = button(
      type.equals("rescuer")?
        "iot.rescuer.rescue":
        (type.equals("drone") ? "iot.drone.control" : "iot.body_guard.start"),
      sx()+12,
      top()+70,
      sw()-24,
      24,
      () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#lambda$initPhone$0(Ljava/lang/String;)V"); try {
        send(type.equals("rescuer") ? "rescue" : (type.equals("drone") ? "control" : "resume"));
        } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#lambda$initPhone$0(Ljava/lang/String;)V", thrown, null); throw thrown; } }
    );
    // A body guard also gets a stop button in the second row, at top+100.
    if(type.equals("body_guard"))
      button("iot.miner.stop",
        sx()+12, top()+100, sw()-24, 24,
        () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#lambda$initPhone$1()V"); try { send("stop"); } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#lambda$initPhone$1()V", thrown, null); throw thrown; } });
    // With a token, a collect button is added: at top+131 for a body guard, below stop, and
    // otherwise at top+100.
    if(data.hasUUID("token"))
      button("iot.drone.collect",
        sx()+12, top()+(type.equals("body_guard") ? 131 : 100), sw()-24, 24,
        () -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#lambda$initPhone$2()V"); try { send("collect"); } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#lambda$initPhone$2()V", thrown, null); throw thrown; } });
    // Called after building, so a rescuer that is already busy opens with its button disabled.
    refreshControls();
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#initPhone()V", thrown, null); throw thrown; } }

  private void refreshControls() {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#refreshControls()V"); try {
    // update() or rescueStatus() can arrive before initPhone() has created the button.
    if(action == null) return;
    if(data.getCompound("device").getString("type").equals("rescuer")) {
      // A rescuer that is already busy cannot be sent again
      String job = data.getCompound("device").getCompound("rescue").getString("job");
      // For example, job "returnHome" disables the button, while a missing job reads as an empty
      // string and leaves it active.
      action.active = !Set.of("rescue", "waiting_rider", "returnHome").contains(job);
    }
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#refreshControls()V", thrown, null); throw thrown; }
  }

  @Override
  public void tick() {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#tick()V"); try {
    // Poll the device state once per second
    if(++ticks%20 != 0) return;
    // The poll carries only the token and no command.
    CompoundTag request = new CompoundTag();
    if(data.hasUUID("token")) request.putUUID("token", data.getUUID("token"));
    IoTNetwork.request("minerPoll", deviceId(), request);
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#tick()V", thrown, null); throw thrown; }
  }

  private void send(String command) {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#send(Ljava/lang/String;)V"); try {
    CompoundTag request = new CompoundTag();
    request.putString("command", command);
    // Sends the client's render distance setting, in chunks, with every command.
    request.putInt("viewDistance", minecraft.options.renderDistance().get());
    if(data.hasUUID("token")) request.putUUID("token", data.getUUID("token"));
    IoTNetwork.request("miner", deviceId(), request);
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#send(Ljava/lang/String;)V", thrown, null); throw thrown; }
  }

  @Override
  protected void content(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#content(Lnet/minecraft/client/gui/GuiGraphics;IIF)V"); try {
    CompoundTag device = data.getCompound("device");
    graphics.drawString(
      font, device.getString("name"), sx()+12, top()+10, INK, false
    );
    graphics.drawWordWrap(
      font, Component.translatable("iot."+device.getString("type")+".help"),
      sx()+12, top()+35, sw()-24, MUTED
    );
    CompoundTag rescue = device.getCompound("rescue");
    // The rescue line is drawn only once a target is known; it sits at top+131 when a token adds
    // the collect button at top+100 (24 high, ending at 124), and otherwise at top+105.
    if(rescue.contains("target"))
      graphics.drawWordWrap(
        font, RescueStatusHud.message(rescue), sx()+12,
        top()+(data.hasUUID("token") ? 131 : 105), sw()-24, GREEN
      );
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#content(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", thrown, null); throw thrown; }
  }

  @Override
  public void onClose() {
    IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#onClose()V"); try {
    // A screen that holds a token closes completely; without one, closing goes back to the device
    // list through IoTClient.openList().
    if(data.hasUUID("token")) minecraft.setScreen(null);
    else IoTClient.openList();
    } catch (Throwable thrown) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen#onClose()V", thrown, null); throw thrown; }
  }
}
