/*
 * Runs the client screen for a central mining block, built from an NBT snapshot of the device. The
 * player picks worker miners on up to two pages of 16, edits three coordinate rows and sends
 * commands through IoTNetwork. update swaps in a new snapshot and rebuilds the widgets only when
 * the set of worker ids changes; otherwise it just refreshes which controls are enabled and their
 * tooltips. Coordinate text lives in values, so it survives each rebuild. Editing and configuring
 * need a token in the snapshot, tick polls for fresh state, and closing with a token first sends
 * the configuration.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;

@DiagnosticsInstrumented
public final class MinerCentralScreen extends PhoneStyleScreen {
    private CompoundTag data;
    /**
     * Insertion order is kept, so requests list the miners in the order they were picked.
     */
    private final Set<UUID> selected = new LinkedHashSet<>();
    /**
     * Rows are corner a, corner b and chest; columns are x, y and z.
     */
    private final EditBox[][] fields = new EditBox[3][3];
    /**
     * Holds the field text apart from the EditBoxes, which initPhone discards and recreates on
     * every rebuild.
     */
    private final String[][] values = new String[3][3];
    private int page, ticks;
    private Button startButton, stopButton, homeButton, depositButton;
    /**
     * Holds only the buttons of the page on screen, so refreshControls skips tooltips for workers
     * on the other page.
     */
    private final Map<UUID,Button> workerButtons=new HashMap<>();

    public MinerCentralScreen(CompoundTag data) {
        super(Component.translatable("block.mobilenetworksiot.miner_central"));
        this.data = data.copy();
        CompoundTag machine = data.getCompound("device").getCompound("machine");
        // The machine stores its current team as UUID strings, while the worker roster is a
        // separate compound list at the top level.
        for(Tag id:machine.getList("miners", Tag.TAG_STRING)) selected.add(UUID.fromString(id.getAsString()));
        // Drops any team member that no longer appears in the roster.
        selected.retainAll(workerIds(data));
        String[] keys = {"a","b","chest"};
        // A missing chest gives a blank row, but a missing corner falls back to the device's own
        // position. For a device at 10, 64, -3 with no "a", row 0 starts as "10", "64", "-3".
        for(int i=0;i<3;i++) if(i==2&&!machine.contains("chest")) values[i]=new String[]{"","",""};
        else { BlockPos p=BlockPos.of(machine.contains(keys[i])?machine.getLong(keys[i]):data.getCompound("device").getLong("position")); values[i]=new String[]{""+p.getX(),""+p.getY(),""+p.getZ()}; }
    }

    public UUID deviceId(){return data.getCompound("device").getUUID("id");}
    /**
     * A roster change alters the button grid and needs a full rebuild; otherwise only enablement
     * and tooltips are refreshed.
     */
    public void update(CompoundTag data){boolean changed=!workerIds(this.data).equals(workerIds(data));this.data=data.copy();selected.retainAll(workerIds(data));if(changed)initPhone();else refreshControls();}
    private static Set<UUID> workerIds(CompoundTag data){HashSet<UUID> ids=new HashSet<>();for(Tag value:data.getList("miners",Tag.TAG_COMPOUND))ids.add(((CompoundTag)value).getUUID("id"));return ids;}

    @Override
    protected void initPhone() {
        clearWidgets();
        workerButtons.clear();
        for(int r = 0; r < 3; r++) for(int c = 0; c < 3; c++) {
            int row = r, col = c;
            fields[r][c] = addRenderableWidget(field(sx() + 65 + c * 60, top() + 18 + r * 28, 52, 18, Component.literal("XYZ")));
            fields[r][c].setMaxLength(10);
            fields[r][c].setValue(values[r][c]);
            // Each keystroke is written back to values, so the text survives the next rebuild.
            fields[r][c].setResponder(v -> values[row][col] = v);
            fields[r][c].setEditable(data.hasUUID("token"));
            fields[r][c].active=data.hasUUID("token");
        }
        ListTag miners = data.getList("miners", Tag.TAG_COMPOUND);
        // The last page is (size - 1) / 16, capped at 1. With 20 miners, (20 - 1) / 16 = 1, so two
        // pages are shown, and any miner past the 32nd never gets a button.
        page = Math.clamp(page, 0, Math.min(1, Math.max(0, (miners.size() - 1) / 16)));
        for(int i = page * 16; i < Math.min(miners.size(), page * 16 + 16); i++) {
            CompoundTag miner = miners.getCompound(i);
            UUID id = miner.getUUID("id");
            // Buttons sit in four columns; for i = 17 on page 1, the column is 17 % 4 = 1 and the
            // row is (17 % 16) / 4 = 0. Clicking toggles membership and rebuilds so the [x] label
            // updates.
            Button workerButton=styledButton(Component.literal((selected.contains(id) ? "[x] " : "[ ] ") + (i + 1)), sx() + 8 + (i % 4) * ((sw() - 16) / 4), top() + 108 + ((i % 16) / 4) * 23, (sw() - 16) / 4 - 2, 21, b -> { if(!selected.remove(id)) selected.add(id); initPhone(); });
            workerButtons.put(id,workerButton);
        }
        button("iot.previous", sx() + 8, top() + 206, 74, 18, () -> { page = Math.max(0, page - 1); initPhone(); });
        button("iot.next", sx() + sw() - 82, top() + 206, 74, 18, () -> { page = Math.min(Math.min(1, Math.max(0, (miners.size() - 1) / 16)), page + 1); initPhone(); });
        startButton=button("iot.central.start_short", sx() + 8, top() + 231, 58, 20, () -> send("centralStart"));
        startButton.setTooltip(Tooltip.create(Component.translatable("iot.miner.start")));
        stopButton=button("iot.miner.stop", sx() + 70, top() + 231, 58, 20, () -> send("stop"));
        homeButton=button("iot.central.home_all", sx() + 132, top() + 231, 58, 20, () -> send("homeAll"));
        depositButton=button("iot.central.deposit_short", sx() + 194, top() + 231, 58, 20, () -> send("depositAll"));
        depositButton.setTooltip(Tooltip.create(Component.translatable("iot.miner.deposit_now")));
        Button area=button("iot.central.mark_area", sx() + 8, top() + 257, 118, 20, () -> select(false));
        Button chest=button("iot.central.mark_chest", sx() + 134, top() + 257, 118, 20, () -> select(true));
        // Marking a corner or the chest needs a token, just like editing the fields.
        area.active=chest.active=data.hasUUID("token");
        button("gui.done", sx() + 8, bottom() + 7, sw() - 16, 19, this::onClose);
        refreshControls();
    }

    private void refreshControls(){
        // update can arrive before initPhone has created the buttons.
        if(startButton==null)return;
        CompoundTag machine=data.getCompound("device").getCompound("machine");
        boolean busy=Set.of("analyze","work","home").contains(machine.getString("job"));
        boolean configured=machine.contains("a")&&machine.contains("b")&&machine.contains("chest");
        // Start needs an idle machine and a non-empty selection. Without a token it also needs a
        // machine that already has both corners and a chest.
        startButton.active=!busy&&!selected.isEmpty()&&(data.hasUUID("token")||configured);
        startButton.setTooltip(Tooltip.create(Component.translatable(!configured&&!data.hasUUID("token")?"iot.central.configure_first":"iot.miner.start")));
        // Stop, home and deposit stay usable while the machine still reports active miners, even
        // with nothing selected.
        boolean team=!selected.isEmpty()||!machine.getList("activeMiners",Tag.TAG_STRING).isEmpty();
        stopButton.active=depositButton.active=homeButton.active=team;
        for(EditBox[] row:fields) for(EditBox field:row){ field.setEditable(data.hasUUID("token")); field.active=data.hasUUID("token"); }
        // Progress is cursor / plannedWork, with cursor capped at plannedWork, and it is shown
        // only when planned work is positive.
        for(Tag value:data.getList("miners",Tag.TAG_COMPOUND)){CompoundTag miner=(CompoundTag)value;Button button=workerButtons.get(miner.getUUID("id"));if(button==null)continue;MutableComponent tooltip=Component.literal(miner.getString("name")).append("\n").append(Component.translatable("iot.central.status",workerStatus(miner)));if(miner.getLong("plannedWork")>0)tooltip.append("\n"+Math.min(miner.getLong("cursor"),miner.getLong("plannedWork"))+" / "+miner.getLong("plannedWork"));button.setTooltip(Tooltip.create(tooltip));}
    }

    /**
     * A disabled worker shows as off whatever its state; a blank state reads as idle.
     */
    private static Component workerStatus(CompoundTag worker){String state=worker.getString("state");return Component.translatable(!worker.getBoolean("enabled")?"iot.state.off":"iot.miner.state."+(state.isBlank()?"idle":state));}

    public Component status() {
        CompoundTag machine = data.getCompound("device").getCompound("machine");
        String state = machine.getString("state");
        String key = "iot.miner.state." + (state.isBlank() ? "idle" : state);
        // While analyzing, and not waiting for miners, the label turns to partitioning once
        // scanDone reaches scanTotal, which also holds when both are zero.
        if(machine.getString("job").equals("analyze") && !state.equals("waiting_miners")) key = machine.getLong("scanDone") >= machine.getLong("scanTotal") ? "iot.central.partitioning" : "iot.central.analyzing";
        return Component.translatable("iot.central.status", Component.translatable(key));
    }

    private boolean send(String command) {
        // Returns false without sending, so onClose keeps the screen open.
        if(Set.of("centralConfigure", "select").contains(command) && !data.hasUUID("token")) return false;
        try {
            CompoundTag request = new CompoundTag();
            request.putString("command", command);
            if(data.hasUUID("token")) request.putUUID("token", data.getUUID("token"));
            String[] keys = {"a","b","chest"};
            // Coordinates go out only with a token and only for start or configure. A fully blank
            // row is skipped, but a partly blank row fails parseInt and reports the coordinate
            // error.
            for(int i=0;data.hasUUID("token")&&Set.of("centralStart","centralConfigure").contains(command)&&i<3;i++) if(!Arrays.stream(values[i]).allMatch(String::isBlank)) {
                // Reject coordinates outside the world border or the packable height range
                if(Math.abs((long)Integer.parseInt(values[i][0]))>Level.MAX_LEVEL_SIZE||Math.abs((long)Integer.parseInt(values[i][2]))>Level.MAX_LEVEL_SIZE||Integer.parseInt(values[i][1])<-2048||Integer.parseInt(values[i][1])>2047) throw new NumberFormatException();
                request.putLong(keys[i], new BlockPos(Integer.parseInt(values[i][0]), Integer.parseInt(values[i][1]), Integer.parseInt(values[i][2])).asLong());
            }
            ListTag ids = new ListTag();
            selected.forEach(id -> ids.add(StringTag.valueOf(id.toString())));
            request.put("miners", ids);
            IoTClient.error = "";
            IoTNetwork.request("miner", deviceId(), request);
            return true;
        } catch(NumberFormatException ignored){IoTClient.error="iot.error.coordinates";return false;}
    }

    private void select(boolean chestOnly) {
        if(!data.hasUUID("token")) return;
        CompoundTag request = new CompoundTag();
        request.putString("command", "select");
        request.putUUID("token", data.getUUID("token"));
        request.putString("selection", chestOnly ? "chest" : "area");
        ListTag ids = new ListTag();
        selected.forEach(id -> ids.add(StringTag.valueOf(id.toString())));
        request.put("miners", ids);
        try {
            // Marking the chest carries the typed corners a and b along; marking the area sends no
            // coordinates.
            if(chestOnly) for(int i = 0; i < 2; i++) if(!Arrays.stream(values[i]).allMatch(String::isBlank)) {
                if(Math.abs((long)Integer.parseInt(values[i][0])) > Level.MAX_LEVEL_SIZE||Math.abs((long)Integer.parseInt(values[i][2])) > Level.MAX_LEVEL_SIZE||Integer.parseInt(values[i][1]) < -2048 || Integer.parseInt(values[i][1]) > 2047) throw new NumberFormatException();
                request.putLong(i == 0 ? "a" : "b", new BlockPos(Integer.parseInt(values[i][0]), Integer.parseInt(values[i][1]), Integer.parseInt(values[i][2])).asLong());
            }
        } catch(NumberFormatException ignored){IoTClient.error="iot.error.coordinates";return;}
        IoTClient.error = "";
        IoTNetwork.request("miner", deviceId(), request);
        // The screen closes so the player can make the selection in the world.
        minecraft.setScreen(null);
    }

    @Override
    public void tick(){if(++ticks%20==0){CompoundTag request=new CompoundTag();if(data.hasUUID("token"))request.putUUID("token",data.getUUID("token"));IoTNetwork.request("minerPoll",deviceId(),request);}}

    @Override
    protected void content(GuiGraphics g, int mouseX, int mouseY, float partialTick){String[] labels={"iot.central.corner_a","iot.central.corner_b","iot.central.chest"};for(int i=0;i<3;i++)g.drawString(font,Component.translatable(labels[i]),sx()+8,top()+23+i*28,MUTED,false);CompoundTag machine=data.getCompound("device").getCompound("machine");boolean analyzing=machine.getString("job").equals("analyze");g.drawString(font,status(),sx()+8,top()+2,machine.getString("state").equals("error")?0xFFFF9A89:GREEN,false);String progress=analyzing?Math.round(machine.getLong("scanDone")*100.0/Math.max(1,machine.getLong("scanTotal")))+"%":machine.getInt("completed")+" / "+machine.getInt("total");g.drawString(font,progress,sx()+sw()-8-font.width(progress),top()+2,GREEN,false);g.drawCenteredString(font,(page+1)+" / "+Math.max(1,Math.min(2,(data.getList("miners",Tag.TAG_COMPOUND).size()+15)/16)),sx()+sw()/2,top()+211,MUTED);}

    @Override
    public void onClose(){if(!data.hasUUID("token")||send("centralConfigure"))minecraft.setScreen(null);}
}
