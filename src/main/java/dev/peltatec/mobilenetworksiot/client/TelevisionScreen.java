/*
 * Client screen for one television device, driven by a CompoundTag snapshot that the block sends.
 * The screen keeps local state for the angle edits, the active tab, the chosen slot and the page
 * offset. rebuild recreates every widget when the screen opens, after each local change and on
 * each update, and content draws labels and outlines over those widgets. The angles tab sends
 * pitch and yaw only with "tvAngles". The sources tab sends "tvSelect" or "tvSettings" and waits
 * for update to bring back the new snapshot.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.television.TelevisionRuntime;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Pantalla de TV.
 */
@DiagnosticsInstrumented
public final class TelevisionScreen extends PhoneStyleScreen {

   /**
    * Latest snapshot from the block, read for the keys tv, pitch, yaw, offset, selected, cameras
    * and total.
    */
   private CompoundTag data;
   /** Angulos que se estan editando; cambiarlos es local, guardarlos va por red. */
   private float pitch;
   private float yaw;
   /** Si se muestra la pestana de angulos en lugar de la de fuentes. */
   private boolean angles;
   /** Ranura seleccionada para asignarle una camara. */
   private int slot;
   /**
    * Index of the first camera on the shown page. Paging moves it in steps of 8, but only the
    * constructor and update assign it, so a page request takes effect when the block replies.
    */
   private int offset;

   /**
    * Seeds the editable fields from the snapshot, while slot starts at 0 and the sources tab is
    * shown.
    */
   public TelevisionScreen(CompoundTag data) {
      super(Component.translatable("iot.type.tv"));
      this.data = data;
      this.pitch = data.getFloat("pitch");
      this.yaw = data.getFloat("yaw");
      this.offset = data.getInt("offset");
   }

   public UUID deviceId() {
      return data.getUUID("tv");
   }

   /**
    * Any unsaved pitch or yaw edits are overwritten here, while the tab choice and the selected
    * slot survive the update.
    */
   public void update(CompoundTag data) {
      this.data = data;
      // Adoptar los valores que manda el bloque.
      this.pitch = data.getFloat("pitch");
      this.yaw = data.getFloat("yaw");
      // Each update replaces offset with the page offset sent by the block.
      offset = data.getInt("offset");
      rebuild();
   }

   @Override
   protected void initPhone() {
      rebuild();
   }

   /**
    * Recreating all widgets lets each active flag reflect the current state. Two columns of width
    * half sit 6 apart, so with sw() of 200, w is 184 and half is 89.
    */
   private void rebuild() {
      clearWidgets();
      int x = sx() + 8;
      int y = top();
      int w = sw() - 16;
      int half = (w - 6) / 2;

      Button sourcesTab = button("iot.tv.sources.tab", x, y, half, 22, () -> {
         angles = false;
         rebuild();
      });
      // The tab already shown is disabled, and only the other tab can be pressed.
      sourcesTab.active = angles;
      Button anglesTab = button("iot.tv.angles.tab", x + half + 6, y, half, 22, () -> {
         angles = true;
         rebuild();
      });
      anglesTab.active = !angles;

      if (angles) {
         // With a 45 step clamped to -45..45, only -45, 0 and 45 are reachable from 0. The up
         // button subtracts, so from 0 it gives -45 and then disables itself.
         float step = 45F;
         Button up = button("iot.pitch.up", x, y + 84, half, 22, () -> {
            pitch = Math.max(-45F, pitch - step);
            rebuild();
         });
         up.active = pitch > -45F;
         Button down = button("iot.pitch.down", x + half + 6, y + 84, half, 22, () -> {
            pitch = Math.min(45F, pitch + step);
            rebuild();
         });
         down.active = pitch < 45F;
         Button left = button("iot.yaw.left", x, y + 148, half, 22, () -> {
            yaw = Math.max(-45F, yaw - step);
            rebuild();
         });
         left.active = yaw > -45F;
         Button right = button("iot.yaw.right", x + half + 6, y + 148, half, 22, () -> {
            yaw = Math.min(45F, yaw + step);
            rebuild();
         });
         right.active = yaw < 45F;
         // Los angulos solo se envian al guardar: moverlos no manda nada.
         button("iot.save", x, bottom() - 24, w, 22, () -> {
            CompoundTag angles = new CompoundTag();
            angles.putFloat("pitch", pitch);
            angles.putFloat("yaw", yaw);
            angles.putInt("offset", offset);
            IoTClient.error = "";
            IoTNetwork.request("tvAngles", deviceId(), angles);
         });
         button("gui.done", x, bottom() + 7, w, 19, this::onClose);
         // Returning here skips the slot, camera and paging widgets of the sources tab.
         return;
      }

      // Cuatro ranuras, una camara por ranura.
      ListTag selected = data.getList("selected", Tag.TAG_COMPOUND);
      for (int i = 0; i < TelevisionRuntime.SLOTS; i++) {
         final int index = i;
         // Slots past the end of the list get an empty compound, so every slot gets a button. An
         // entry with an id but a blank name shows the missing label.
         CompoundTag entry = selected.size() > i ? selected.getCompound(i) : new CompoundTag();
         String text = entry.hasUUID("id") ? entry.getString("name")
                 : Component.translatable("iot.tv.empty").getString();
         if (text.isBlank()) {
            text = Component.translatable("iot.tv.missing").getString();
         }
         Button slotButton = styledButton(Component.literal((i + 1) + " · " + text),
                 x + (i % 2) * (half + 6), y + 30 + (i / 2) * 26, half, 23, b -> {
                    slot = index;
                    rebuild();
                 });
         slotButton.setTooltip(Tooltip.create(Component.literal(text)));
      }

      // Camaras de la pagina actual; las asignadas a otra ranura se desactivan.
      ListTag cameras = data.getList("cameras", Tag.TAG_COMPOUND);
      // At most 8 buttons are shown, matching the page step of 8.
      for (int i = 0; i < cameras.size() && i < 8; i++) {
         CompoundTag source = cameras.getCompound(i);
         final UUID id = source.getUUID("id");
         boolean duplicate = false;
         // The current slot is skipped, so its own camera stays pressable while cameras held by
         // other slots are disabled.
         for (int j = 0; j < selected.size(); j++) {
            if (j != slot && selected.getCompound(j).hasUUID("id")
                    && selected.getCompound(j).getUUID("id").equals(id)) {
               duplicate = true;
            }
         }
         MutableComponent label = Component.literal(
                 Component.translatable("iot.type." + source.getString("type")).getString()
                         + ": " + source.getString("name"));
         Button button = styledButton(label,
                 x + (i % 2) * (half + 6), y + 106 + (i / 2) * 25, half, 22,
                 b -> select(id));
         button.active = !duplicate;
         button.setTooltip(Tooltip.create(label));
      }

      int third = (w - 12) / 3;
      // Previous is disabled at offset 0. Next stays active while offset + 8 < total, so with
      // offset 8 and total 16 it is disabled.
      button("iot.previous", x, bottom() - 24, third, 22, () -> page(offset - 8))
              .active = offset > 0;
      // Clearing sends select with null, so the request carries no camera key.
      button("iot.tv.clear", x + third + 6, bottom() - 24, third, 22, () -> select(null));
      button("iot.next", x + (third + 6) * 2, bottom() - 24, w - (third + 6) * 2, 22,
              () -> page(offset + 8))
              .active = offset + 8 < data.getInt("total");
      button("gui.done", x, bottom() + 7, w, 19, this::onClose);
   }

   /** Pide al bloque otra pagina del catalogo de camaras. */
   private void page(int next) {
      // Clamps the offset into 0..total-1, so a next of -8 becomes 0 and a total of 0 gives 0. The
      // local offset is left unchanged here.
      CompoundTag request = new CompoundTag();
      request.putInt("offset", Math.max(0, Math.min(next, Math.max(0, data.getInt("total") - 1))));
      IoTNetwork.request("tvSettings", deviceId(), request);
   }

   private void select(UUID camera) {
      // Sending the current offset lets the reply keep the same camera page.
      CompoundTag request = new CompoundTag();
      request.putInt("slot", slot);
      request.putInt("offset", offset);
      if (camera != null) {
         request.putUUID("camera", camera);
      }
      IoTClient.error = "";
      IoTNetwork.request("tvSelect", deviceId(), request);
   }

   @Override
   protected void content(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
      // Same layout math as rebuild, so the text lines up with the widgets.
      int x = sx() + 8;
      int y = top();
      int w = sw() - 16;
      int half = (w - 6) / 2;
      if (angles) {
         card(graphics, x, y + 42, w, 70);
         card(graphics, x, y + 122, w, 54);
         // Angles are shown cast to int, which truncates them.
         graphics.drawString(font, Component.translatable("iot.pitch", (int) pitch), x + 8, y + 57, INK, false);
         graphics.drawString(font, Component.translatable("iot.yaw", (int) yaw), x + 8, y + 129, INK, false);
         graphics.drawWordWrap(font, Component.translatable("iot.tv.angles.hint"), x, y + 191, w, MUTED);
         return;
      }
      // Marca la ranura seleccionada.
      graphics.renderOutline(x + (slot % 2) * (half + 6) - 1, y + 30 + (slot / 2) * 26 - 1,
              half + 2, 25, GREEN);
      graphics.drawString(font, Component.translatable("iot.tv.choose", slot + 1), x, y + 89, INK, false);
      // The page label reads offset / 8 + 1 over (total + 7) / 8 with a floor of 1, so offset 8
      // with total 17 shows page 2 of 3.
      if (data.getList("cameras", Tag.TAG_COMPOUND).isEmpty()) {
         graphics.drawWordWrap(font, Component.translatable("iot.tv.sources.empty"), x + 8, y + 116, w - 16, MUTED);
      }
      // Un catalogo vacio sigue mostrando una pagina.
      graphics.drawCenteredString(font,
              Component.translatable("iot.ui.page", offset / 8 + 1,
                      Math.max(1, (data.getInt("total") + 7) / 8)),
              sx() + sw() / 2, bottom() - 40, MUTED);
   }
}
