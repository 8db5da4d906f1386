/*
 * Tests that Loader.boot(), pointed at a temporary java.home, boots each class listed in exttab in
 * order, leaves immortal and heap memory made, and stops at the first class it cannot load. The
 * test copies the shipped list, appends a marker class whose boot counts calls, and checks the
 * count and the printed output.
 */
package com.obdeto.CoreExtension;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.realtime.HeapMemory;
import javax.realtime.ImmortalMemory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderTest {

    /** Listed after the shipped entries: Loader reaches it only if every entry before it booted. */
    public static class Marker {
        static int boots;

        public static void boot() {
            boots++;
        }
    }

    /** Runs Loader.boot() with java.home at home and returns what it printed. */
    private static String boot(Path home) {
        String javaHome = System.getProperty("java.home");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Loader is run against the temporary directory through java.home, and output goes to an
        // autoflushing stream so all printed text reaches the buffer.
        System.setProperty("java.home", home.toString());
        System.setOut(new PrintStream(printed, true));
        try {
            Loader.boot();
        } finally {
            System.setOut(out);
            System.setProperty("java.home", javaHome);
        }
        return printed.toString();
    }

    @Test
    void bootsTheShippedExtensionsAndStopsAtAMissingClass(@TempDir Path home) throws Exception {
        Path exttab = home.resolve("exttab");
        // The shipped list is read from the classpath when packaged, otherwise from the source
        // tree.
        try (InputStream shipped = Loader.class.getResourceAsStream("/exttab")) {
            if (shipped != null)
                Files.copy(shipped, exttab);
            else
                Files.copy(Paths.get("src/main/resources/exttab"), exttab);
        }
        Files.writeString(exttab, Marker.class.getName() + "\n", StandardOpenOption.APPEND);
        // boots is static, so it is reset before counting.
        Marker.boots = 0;

        String printed = boot(home);
        assertFalse(printed.contains("trying to load core extension"), printed);
        assertEquals(1, Marker.boots, printed);
        // The private static field is read by reflection to check that boot itself left immortal
        // memory made.
        Field immortal = ImmortalMemory.class.getDeclaredField("immortal");
        immortal.setAccessible(true);
        assertNotNull(immortal.get(null), "immortal memory not made at boot");
        assertNotNull(HeapMemory.instance());

        // The file is overwritten, not appended: an unknown class comes first and the marker after
        // it, so the count staying at 1 shows no entry after the failure ran.
        Files.writeString(exttab, "com.obdeto.CoreExtension.NoSuchAdapter\n" + Marker.class.getName() + "\n");
        printed = boot(home);
        assertTrue(printed.contains("ClassNotFoundException"), printed);
        assertEquals(1, Marker.boots, "entries after a failure must not run");
    }
}
