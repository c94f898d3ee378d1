/*
 * Tests TivGuid against the real native library. They check the generate, write and read round
 * trip through the file named by TIVGUID_FILE, and which library file gets mapped under different
 * settings. Mapped files are found by scanning /proc/self/maps, which needs Linux. Cases that need
 * other system properties run this class's main in a child JVM, whose combined output is then
 * checked.
 */
package com.syrerio.srm.guid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TivGuidTest
{

    /**
     * Run in a child JVM: uses TivGuid, then prints the loaded tivguid files.
     */
    public static void main(String[] args) throws Exception
    {
        // Constructing TivGuid loads the native library, so the maps listing printed next shows
        // which file was picked.
        new TivGuid();
        System.out.println(loadedTivGuidFiles());
    }

    private static String loadedTivGuidFiles() throws Exception
    {
        StringBuilder files = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("/proc/self/maps"))) {
            if (line.contains("libtivguid")) {
                // A maps line ends with the mapped file's path, and that path is the first '/' on
                // the line, since the address, permission, offset and device columns contain none.
                files.append(line.substring(line.indexOf('/'))).append('\n');
            }
        }
        return files.toString();
    }

    private static String runChildJvm(String... options) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(options));
        command.add(TivGuidTest.class.getName());
        File output = File.createTempFile("child", ".txt");
        output.deleteOnExit();
        // Stderr is merged into the output file so an uncaught error's text is captured, and
        // waitFor makes the file complete before it is read.
        new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start().waitFor();
        return new String(Files.readAllBytes(output.toPath()), "UTF-8");
    }

    @Test
    public void generatesWritesAndReadsGuid()
    {
        TivGuid tivGuid = new TivGuid();
        // Deleting the GUID file makes the first read fail. The buffer, pre-filled with 7s, must
        // come back unchanged.
        new File(System.getenv("TIVGUID_FILE")).delete();
        int[] untouched = new int[16];
        Arrays.fill(untouched, 7);
        int[] buffer = untouched.clone();
        assertNotEquals(0, tivGuid.readGuid(buffer));
        assertArrayEquals(untouched, buffer);

        int[] first = new int[16];
        int[] second = new int[16];
        assertEquals(0, tivGuid.generateGuid(first));
        assertEquals(0, tivGuid.generateGuid(second));
        assertFalse(Arrays.equals(first, second));
        // Each generated value must fit in one byte, 0 to 255.
        for (int value : first) {
            assertTrue(value >= 0 && value <= 255);
        }

        assertEquals(0, tivGuid.writeGuid(first));
        assertEquals(0, tivGuid.readGuid(buffer));
        assertArrayEquals(first, buffer);
    }

    @Test
    public void bitModeChoosesLibrary() throws Exception
    {
        new TivGuid();
        // This JVM maps libtivguid64.so. A child given bitmode 32 must map libtivguid.so and no
        // 64-bit file. It inherits java.library.path so it can find the library.
        assertTrue(loadedTivGuidFiles().contains("/libtivguid64.so"));
        String files = runChildJvm("-Djava.library.path=" + System.getProperty("java.library.path"),
            "-Dcom.ibm.vm.bitmode=32");
        assertTrue(files, files.contains("/libtivguid.so") && !files.contains("libtivguid64"));
    }

    @Test
    public void missingLibraryErrorEscapes() throws Exception
    {
        // A library path pointing at a nonexistent directory makes the child fail. Its output must
        // show the UnsatisfiedLinkError naming tivguid64, uncaught by TivGuid.
        String output = runChildJvm("-Djava.library.path=" + new File("no-such-dir").getAbsolutePath());
        assertTrue(output, output.contains("UnsatisfiedLinkError: no tivguid64 in java.library.path"));
    }

    @Test
    public void secondClassLoaderLoadsCopy() throws Exception
    {
        new TivGuid();
        URL classes = TivGuid.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent makes this loader define its own TivGuid class from the same location. The
        // library is already loaded by the first loader, so the second must load a copy, which the
        // maps check expects under libtemp/N.
        Class<?> other = new URLClassLoader(new URL[] {classes}, null).loadClass(TivGuid.class.getName());
        int[] buffer = new int[16];
        Object result = other.getMethod("generateGuid", int[].class).invoke(other.newInstance(), buffer);
        assertEquals(0, result);
        // A buffer that is no longer all zeros shows the native call ran through the second class.
        assertFalse(Arrays.equals(new int[16], buffer));
        assertTrue(loadedTivGuidFiles().matches("(?s).*/libtemp/\\d+/libtivguid64\\.so.*"));
    }

}
