/*
 * Tests the static helpers of TivGuidLoaderHelper: two parsers that pull a library path out of
 * native-load error messages, and the copy step that places a library under a numbered libtemp
 * directory. The parsers return null when a message lacks the expected form.
 */
package com.syrerio.srm.guid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TivGuidLoaderHelperTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parsesAlreadyLoadedMessage()
    {
        // A path is returned only when the text starts with "Native Library " and ends with the
        // "already loaded in another classloader" phrase; a missing suffix or the reversed order
        // yields null.
        assertEquals("/x/libtivguid.so", TivGuidLoaderHelper.parseLibNameFromAlreadyLoadedMessage(
            "Native Library /x/libtivguid.so already loaded in another classloader"));
        assertNull(TivGuidLoaderHelper.parseLibNameFromAlreadyLoadedMessage("Native Library /x/libtivguid.so"));
        assertNull(TivGuidLoaderHelper.parseLibNameFromAlreadyLoadedMessage(
            "already loaded in another classloader: Native Library /x/libtivguid.so"));
    }

    @Test
    public void parsesSELinuxMessages()
    {
        // Both the "Can't load" form and the repeated-path "cannot restore segment prot" form
        // yield the path, while a "not in java.library.path" message yields null.
        assertEquals("/x/libtivguid.so", TivGuidLoaderHelper.parseLibNameSELinuxMessage("Can't load /x/libtivguid.so"));
        assertEquals("/x/libtivguid.so", TivGuidLoaderHelper.parseLibNameSELinuxMessage(
            "/x/libtivguid.so: /x/libtivguid.so: cannot restore segment prot after reloc: Permission denied"));
        assertNull(TivGuidLoaderHelper.parseLibNameSELinuxMessage("no tivguid in java.library.path: /x"));
    }

    @Test
    public void copiesLibraryToFirstFreeTempDir() throws Exception
    {
        File library = folder.newFile("libtivguid.so");
        Files.write(library.toPath(), new byte[] {1, 2, 3});
        // Pre-creating libtemp/0 marks slot 0 as taken, so the copy is expected in libtemp/1
        // beside the source file, with identical bytes.
        File taken = new File(folder.getRoot(), "libtemp/0/libtivguid.so");
        taken.getParentFile().mkdirs();
        taken.createNewFile();

        File copy = new File(TivGuidLoaderHelper.createTempLibraryName(library.getPath()));
        assertEquals(new File(folder.getRoot(), "libtemp/1/libtivguid.so").getAbsoluteFile(), copy);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }

}
