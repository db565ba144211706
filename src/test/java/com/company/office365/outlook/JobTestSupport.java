package com.company.office365.outlook;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.stubs.ExampleHost;
import com.company.stubs.StandInServer;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs jobs as the example host does: the request files of stubs/requests, against a stand-in
 * server of its own on a free loopback port, with a repository in a temporary folder. Each test
 * class gets a fresh mailbox and repository.
 */
public abstract class JobTestSupport {

    @TempDir
    static Path folder;

    protected static StandInServer server;

    @BeforeAll
    static void startStandIn() throws IOException {
        server = StandInServer.start(0, "mailbox.json");
        System.setProperty("outlook.graph.url", server.getBaseUrl());
        System.setProperty("outlook.oauth.login.uri", server.getTokenUrlTemplate());
        System.setProperty("outlook.ews.url", server.getBaseUrl() + "/EWS/Exchange.asmx");
    }

    @AfterAll
    static void stopStandIn() {
        server.stop();
    }

    protected static Path repository() {
        return folder.resolve("repository");
    }

    /**
     * A request file of stubs/requests, pointed at this class's repository.
     */
    protected static PrimaryProtocol.Request.Builder request(String file) throws IOException {
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        JsonFormat.parser().merge(Files.readString(Path.of("stubs/requests", file), StandardCharsets.UTF_8), request);
        return request.setRepository(repository().toString());
    }

    protected static PrimaryProtocol.Status run(PrimaryProtocol.Request.Builder request) {
        return run(request, new ArrayList<>());
    }

    /**
     * Runs the request through the example host; the statuses sent while it runs go to the list.
     */
    protected static PrimaryProtocol.Status run(PrimaryProtocol.Request.Builder request, List<PrimaryProtocol.Status> sent) {
        return ExampleHost.run(request.build(), sent::add);
    }
}
