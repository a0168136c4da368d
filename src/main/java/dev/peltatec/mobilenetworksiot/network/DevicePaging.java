package dev.peltatec.mobilenetworksiot.network;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.Comparator;
import java.util.List;

/** Order and paging of device lists shared by the phone's IoT app and the TV source picker. */
@DiagnosticsInstrumented
public final class DevicePaging {
    private DevicePaging() {}

    /** The list control choices; the client sends ordinal ids, and lowercase names are the iot.devices.filter.* and iot.devices.sort.* keys. */
    public enum Filter { ALL, FAVORITES; public static Filter fromId(int id) { return id >= 0 && id < values().length ? values()[id] : ALL; }
        public boolean accepts(DeviceRecord d) { return this == ALL || d.favorite; } }
    /** DEFAULT keeps the name order; TYPE groups by device type. */
    public enum Sort { DEFAULT, TYPE; public static Sort fromId(int id) { return id >= 0 && id < values().length ? values()[id] : DEFAULT; } }

    public record Page<T>(List<T> items, int offset, int total) {}

    /** Favourites first, then the chosen sort; the sort is stable, so ties keep the order they came in (DeviceStore.owned sorts by name). */
    public static List<DeviceRecord> appOrder(List<DeviceRecord> devices, Sort sort) {
        return devices.stream().sorted(Comparator.comparing((DeviceRecord d) -> !d.favorite)
            .thenComparing(d -> sort == Sort.TYPE ? d.type : "")).toList();
    }

    /**
     * Offset is clamped to 0..total-1 (0 for an empty list) and the page holds at most limit items
     * from there; the client files item i under offset + i, so the returned offset is the used one.
     */
    public static <T> Page<T> page(List<T> list, int offset, int limit) {
        int start = Math.max(0, Math.min(offset, list.size() - 1));
        int end = start + Math.min(Math.max(0, limit), list.size() - start);
        return new Page<>(List.copyOf(list.subList(start, end)), start, list.size());
    }
}
