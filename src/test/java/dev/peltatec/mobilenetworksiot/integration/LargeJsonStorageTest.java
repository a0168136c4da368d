package dev.peltatec.mobilenetworksiot.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.SignalTier;

import dev.peltatec.mobilenetworksiot.TestHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LargeJsonStorageTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    static CompoundTag writeAndRead(CompoundTag tag) throws IOException {
        var bytes = new ByteArrayOutputStream();
        NbtIo.write(tag, new DataOutputStream(bytes));
        return NbtIo.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    // J37: the base mod's network data with billing JSON past NBT's string limit is saved in chunks by
    // MobileNetworkDataMixin's save hook and loads back whole through its load hook.
    @Test
    void largeBillingJsonSurvivesSaveAndLoad() throws IOException {
        TestHost.start(world);
        // A copy apart from the world's own, so the world save at stop (which the mixin is not applied to here) stays small.
        var data = new MobileNetworkData();
        var last = UUID.randomUUID();
        for (int i = 0; i < 1200; i++) data.billing().setCap(i == 0 ? last : UUID.randomUUID(), "net", SignalTier.FIVE_G_PLUS);
        data.billing().setCap(last, "net", SignalTier.values()[1]);
        var provider = TestHost.server.registryAccess();
        var saved = data.save(new CompoundTag(), provider);
        assertThrows(UTFDataFormatException.class, () -> writeAndRead(saved.copy()));

        LargeJsonStorage.pack(saved);
        assertEquals("{}", saved.getString("billing"));
        var read = writeAndRead(saved);
        LargeJsonStorage.unpack(read);
        assertFalse(read.contains("iot_large_json"));
        var loaded = MobileNetworkData.load(read, provider);
        assertEquals(SignalTier.values()[1], loaded.billing().cap(last, "net"));
        assertEquals(data.save(new CompoundTag(), provider).getString("billing"), loaded.save(new CompoundTag(), provider).getString("billing"));
    }

    // J37: the 60000-byte threshold counts modified UTF-8 bytes (three per euro sign), and a save with nothing
    // large left drops a stale chunk record.
    @Test
    void onlyFieldsPastSixtyThousandBytesAreSplit() {
        var tag = new CompoundTag();
        tag.putString("store", "\u20ac".repeat(20000)); tag.putString("speedtests", "\u20ac".repeat(20001));
        tag.put("iot_large_json", new CompoundTag());
        LargeJsonStorage.pack(tag);
        assertEquals(20000, tag.getString("store").length());
        assertEquals("{}", tag.getString("speedtests"));
        LargeJsonStorage.unpack(tag);
        assertEquals("\u20ac".repeat(20001), tag.getString("speedtests"));

        tag.put("iot_large_json", new CompoundTag());
        tag.putString("speedtests", "[]");
        LargeJsonStorage.pack(tag);
        assertFalse(tag.contains("iot_large_json"));
    }
}
