/*
 * Sends two OPEN requests straight through ExampleHost.run, each against an empty temporary
 * directory, and checks how each one fails. One request names an entry type that is not served,
 * and the other names a point the repository lacks.
 */
package com.company.office365.outlook;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;
import com.company.stubs.ExampleHost;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start of the plug-in: the example host hands a request to the framework, which finds the
 * entry by its entry type and runs the handler of the command.
 */
class EntryTest {

    /**
     * JUnit supplies a fresh empty directory for each test, so no recovery point can exist in it.
     */
    @TempDir
    Path repository;

    @Test
    void aRequestOfAnEntryTypeThatNoEntryServesIsRefused() {
        PrimaryProtocol.Status status = ExampleHost.run(PrimaryProtocol.Request.newBuilder()
                .setCommand("OPEN")
                .setEntryType("SHARE_POINT_SITE")
                .setRepository(repository.toString())
                .build(), sent -> { });

        assertEquals("FAILED", status.getState());
        // The NOT_SUPPORTED error id shows the refusal came from the entry type, not from the
        // repository or point.
        assertEquals(PrimaryProtocolExtender.ErrorCode.NOT_SUPPORTED.getCode(), status.getErrorId());
    }

    @Test
    void openingARecoveryPointThatTheRepositoryLacksAnswersAnError() {
        PrimaryProtocol.Status status = ExampleHost.run(PrimaryProtocol.Request.newBuilder()
                .setCommand("OPEN")
                .setEntryType("USER_MAILBOX")
                .setRepository(repository.toString())
                .setSourceSavepoint(com.company.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint.newBuilder()
                        .setId("0000000000000000001RP"))
                .build(), sent -> { });

        assertEquals("FAILED", status.getState());
        // The message must quote the missing point id; the message is also the assertion's failure
        // text.
        assertTrue(status.getErrorMessage().contains("0000000000000000001RP"), status.getErrorMessage());
    }
}
