/*
 * Checks that int16 and int32 scalars, an int32 array and a struct keep their values in the
 * runtime's data blocks, and that test data fills them within range. Values can be written only
 * inside a write window and read only inside a read window, each opened and closed through
 * PcVariableAccess. Further tests check that a write window timing out on another thread leaves
 * later windows working. Others check that reading a variable script creates each variable once
 * and skips any that a listener marks to ignore. All tests are skipped unless PROCSEE_DIR and ARCH
 * are set.
 */
package no.zenriro.procsee.api.variables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.procsee.api.exceptions.PcReadVariableException;
import no.zenriro.procsee.api.exceptions.PcWriteVariableException;
import no.zenriro.procsee.api.internal.IPcManager;
import no.zenriro.procsee.api.internal.variables.IPcVariableManager;
import no.zenriro.procsee.api.internal.variables.readscript.IPcReadScript;
import no.zenriro.procsee.api.testdata.PcTestData;
import no.zenriro.procsee.api.variables.readscript.PaReadScriptListener;

/**
 * int16 and int32 variables through the runtime's data blocks (the stand-in runtime library,
 * built by stubs/src/main/native/procsee/build.sh, found through PROCSEE_DIR and ARCH).
 */
class PcVariableConversionTest {

    /** A struct with a boxed and a plain int16 field. */
    @PaStruct(name = "pump")
    public static class Pump extends PcVariable {
        public Pump(String name) { super(name, 2); }
        /**
         * The boxed short is converted to bytes and stored at offset 0 of the struct's data, where
         * the struct test reads two bytes back to check the range.
         */
        @PaField public void level(Short level) throws Exception { __data().setValueAt(0, PcData.convert().fromShort(level)); }
        /**
         * The body is empty, so only the level setter leaves a value to check; this setter is
         * there so that test data meets a primitive short parameter.
         */
        @PaField public void mode(short mode) { }
    }

    @BeforeAll
    static void runtime() {
        // Without them the API shows an error dialog and ends the JVM.
        assumeTrue(System.getenv("PROCSEE_DIR") != null && System.getenv("ARCH") != null,
                "PROCSEE_DIR and ARCH must name the runtime library");
        // This line is reached only when both variables are set, because the assumption above
        // aborts the class first.
        IPcManager.manager();
    }

    @Test
    void valuesComeBackAsWritten() throws Exception {
        PcInt16 s = new PcInt16("s");
        PcInt32 i = new PcInt32("i");
        PcInt32Array a = new PcInt32Array("a", 3);
        // The variable made inside this window has its initial value of -2 written, unlike one
        // made outside a write window, whose initial value reads back as 0.
        assertTrue(PcVariableAccess.beginWriteValues(5000));
        PcInt16 made = new PcInt16("made", (short) -2);
        s.value(Short.MIN_VALUE);
        i.value(Integer.MAX_VALUE);
        // Element 0 is never written and reads back as 0.
        a.value(2, 0x12345678);
        a.value(1, -1);
        assertTrue(PcVariableAccess.endWriteAndSendValues());

        assertTrue(PcVariableAccess.beginReadValues(5000));
        try {
            assertEquals(Short.MIN_VALUE, s.value());
            assertEquals(Integer.MAX_VALUE, i.value());
            assertEquals(-2, made.value());
            assertEquals(0, a.value(0));
            assertEquals(-1, a.value(1));
            assertEquals(0x12345678, a.value(2));
            // Element 2 of an int32 array starts at byte offset 8 (2 × 4 bytes), so converting the
            // four raw bytes there gives the element's value and checks the layout directly.
            assertEquals(0x12345678, PcData.convert().toInteger(a.__data().getValueAt(8, 4)));
            assertEquals(2, s.__size());
            assertEquals(4, i.__size());
        } finally {
            PcVariableAccess.endReadValues();
        }
    }

    @Test
    void valuesNeedAccess() throws Exception {
        PcInt16 s = new PcInt16("s");
        // Writing and reading both throw when no window is open.
        assertThrows(PcWriteVariableException.class, () -> s.value((short) 1));
        assertThrows(PcReadVariableException.class, s::value);
        // Outside write access the initial value is reported, not written.
        PcInt32 made = new PcInt32("made", 5);
        assertTrue(PcVariableAccess.beginReadValues(5000));
        try {
            assertEquals(0, made.value());
        } finally {
            PcVariableAccess.endReadValues();
        }
    }

    @Test
    void testDataFillsInt16AndInt32() throws Exception {
        PcInt16 s = new PcInt16("s");
        PcInt32 i = new PcInt32("i");
        assertTrue(PcVariableAccess.beginWriteValues(5000));
        try {
            new PcTestData().update(new PcVariable[] { s, i });
            // The values are read inside the write window itself, with no read window opened.
            int[] values = { s.value(), i.value() };
            for (int v : values) {
                assertTrue(v >= -1000 && v < 1000, "" + v);
            }
        } finally {
            // This ends the window without the send used in the round-trip test.
            PcVariableAccess.endWriteValues();
        }
    }

    @Test
    void testDataFillsAStructWithAPlainShortSetter() throws Exception {
        Pump pump = new Pump("pump");
        assertTrue(PcVariableAccess.beginWriteValues(5000));
        try {
            new PcTestData().update(pump);
            short level = PcData.convert().toShort(pump.__data().getValueAt(0, 2));
            assertTrue(level >= -1000 && level < 1000, "" + level);
        } finally {
            PcVariableAccess.endWriteValues();
        }
    }

    @Test
    void writeAccessTimingOutElsewhereLeavesTheApiThreadRunning() throws Exception {
        assertTrue(PcVariableAccess.beginWriteValues(5000));
        try {
            // The second attempt runs on another thread while this thread holds write access, and
            // returns false after its 50 timeout instead of waiting for the window.
            assertFalse(CompletableFuture.supplyAsync(() -> PcVariableAccess.beginWriteValues(50)).get());
        } finally {
            PcVariableAccess.endWriteValues();
        }
        long start = System.nanoTime();
        // The timeout here is 5000, but the next assertion requires the call to return within 3 s
        // (3_000_000_000 ns).
        assertTrue(PcVariableAccess.beginWriteValues(5000));
        PcVariableAccess.endWriteValues();
        // The API thread parks at once when it is running; a stuck one lets the wait time out.
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
    }

    @Test
    void communityFileCreatesVariablesOnce(@TempDir Path dir) throws Exception {
        File file = dir.resolve("plant.com").toFile();
        // The #3 declares an array of three int32, so its size is 12 bytes (3 × 4), as checked
        // below.
        Files.writeString(file.toPath(), "~int16 plant.level\n~int32#3 plant.counts\n");
        assertTrue(new IPcReadScript().readScript(file.getPath(), null));

        IPcVariableManager variables = IPcManager.manager().variableManager();
        PcInt16 level = variables.variable(PcInt16.class, "plant.level");
        assertNotNull(level);
        assertTrue(level.__sti() > 0);
        assertEquals(12, variables.variable(PcInt32Array.class, "plant.counts").__size());

        // Reading the same script again returns true and keeps the existing object, and the stream
        // count shows it is registered only once.
        assertTrue(new IPcReadScript().readScript(file.getPath(), null));
        assertSame(level, variables.variable(PcInt16.class, "plant.level"));
        assertEquals(1, java.util.Arrays.stream(variables.variables(PcInt16.class)).filter(v -> v == level).count());

        Files.writeString(file.toPath(), "~int64 plant.big\n");
        // A script declaring an int64 makes readScript return false.
        assertFalse(new IPcReadScript().readScript(file.getPath(), null));
    }

    @Test
    void listenerSkipsAVariable(@TempDir Path dir) throws Exception {
        File file = dir.resolve("skip.com").toFile();
        Files.writeString(file.toPath(), "~int16 plant.skipped\n");
        new IPcReadScript().readScript(file.getPath(), new PaReadScriptListener() {
            @Override
            public PcVariable onCreateVariable(String name, Class type, PcData data, int clsid, boolean[] ignore) {
                // Setting ignore[0] and returning null leaves the variable uncreated, so the
                // lookup below finds nothing.
                ignore[0] = true;
                return null;
            }
        });
        assertNull(IPcManager.manager().variableManager().variable(PcInt16.class, "plant.skipped"));
    }
}
