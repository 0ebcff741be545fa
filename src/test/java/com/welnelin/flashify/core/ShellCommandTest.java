/*
 * Runs real commands through ShellRunner and ShellCommand under Robolectric, and checks the dd
 * command lines ShellFiles builds for given lengths and offsets.
 */
package com.welnelin.flashify.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShellCommandTest {

    @Test
    public void runsThroughTheRootShellAndTellsFailures() {
        // Each command's output lines come back in order, with the shell's quoting removed.
        assertEquals(Arrays.asList("hello", "it's me"),
                ShellRunner.getInstance().runCommand("echo hello", "echo \"it's me\""));
        // A command that succeeds with no output gives null rather than an error text.
        assertNull(ShellCommand.runCommand("true"));
        String error = ShellCommand.runCommand("ls /no/such/folder");
        assertTrue(error, error.contains("No such file"));
        assertTrue(Flasher.containsError(error));
    }

    @Test
    public void ddCopiesInTheLargestBlocksTheOffsetsAllow() {
        // With both offsets 0 the block size is 1048576 and the count rounds up: 4202493 bytes is
        // 4 blocks plus 8189 bytes, so count=5; paths are single-quoted, which keeps the space
        // inside one argument.
        assertEquals("dd if='/a b' of='/c' bs=1048576 count=5 conv=notrunc",
                ShellFiles.ddCommand("/a b", "/c", 4202493, 0, 0));
        // An input offset of 512 caps the block size at 512, giving skip=1, and 1500 bytes round
        // up to count=3.
        assertEquals("dd if='/a' of='/c' bs=512 count=3 skip=1 conv=notrunc",
                ShellFiles.ddCommand("/a", "/c", 1500, 0, 512));
        // The fourth argument is the output offset, so 2048 gives seek=1; a length of 0 leaves out
        // count.
        assertEquals("dd if='/a' of='/c' bs=2048 seek=1 conv=notrunc",
                ShellFiles.ddCommand("/a", "/c", 0, 2048, 0));
    }
}
