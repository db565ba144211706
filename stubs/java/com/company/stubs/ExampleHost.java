package com.company.stubs;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.core.CoreConfiguration;
import com.company.core.entry.AbstractEntry;
import com.company.office365.outlook.OutlookConfiguration;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example host: the part of the host program that starts this plug-in, and no more. It reads one
 * request from a JSON file, builds the application context, lets the framework find the entry of
 * the request's entry type and run the request, and prints every status it is handed as JSON.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    /**
     * @param args the request file
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: ExampleHost <request.json>");
            System.exit(2);
        }
        PrimaryProtocol.Status status = run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), System.out);
        System.exit("SUCCESS".equals(status.getState()) ? 0 : 1);
    }

    /**
     * Runs one request given as JSON and prints the statuses sent while it runs and the final one.
     */
    public static PrimaryProtocol.Status run(String requestJson, PrintStream out) throws IOException {
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        JsonFormat.parser().merge(requestJson, request);
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(CoreConfiguration.class, OutlookConfiguration.class)) {
            PrimaryProtocol.Status status = AbstractEntry.run(request.build(), sent -> print(sent, out));
            print(status, out);
            return status;
        }
    }

    private static void print(PrimaryProtocol.Status status, PrintStream out) {
        try {
            out.println(JsonFormat.printer().print(status));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
