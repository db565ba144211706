package com.company.stubs;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.core.CoreConfiguration;
import com.company.core.entry.AbstractEntry;
import com.company.office365.outlook.OutlookConfiguration;
import com.company.util.resources.SharedResourcesProducer;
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
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        JsonFormat.parser().merge(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), request);
        PrimaryProtocol.Status status = run(request.build(), sent -> print(sent, System.out));
        print(status, System.out);
        System.exit("SUCCESS".equals(status.getState()) ? 0 : 1);
    }

    /**
     * Runs one request in a new application context; the statuses sent while it runs go to the
     * listener, and the final one is answered.
     */
    public static PrimaryProtocol.Status run(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> listener) {
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(CoreConfiguration.class, OutlookConfiguration.class)) {
            return AbstractEntry.run(request, listener);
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
