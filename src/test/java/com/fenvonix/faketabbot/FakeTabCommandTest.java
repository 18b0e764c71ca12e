package com.fenvonix.faketabbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FakeTabCommandTest {
    @TempDir
    Path folder;

    @Test
    void addPutsANewFakeInEveryTabListAndSavesIt() throws Exception {
        StandInRun server = new StandInRun(folder);
        String out = server.run("join Steve", "faketab add Bob", "wait 1", "tablist Steve");
        assertTrue(out.contains("[console] &aAdded fake player &fBob"), out);
        assertTrue(out.contains("[Steve tablist] ftabord_z") && out.contains(" Bob display=Bob"), out);
        assertTrue(server.dataFolder.toPath().resolve("players/bob.yml").toFile().isFile());
    }
}
