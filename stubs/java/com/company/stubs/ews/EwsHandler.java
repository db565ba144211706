// Stand-in for Exchange Web Services (Exchange Online, https://outlook.office365.com/EWS/Exchange.asmx): SOAP 1.1 front-end on the shared mailboxes.
package com.company.stubs.ews;

import com.company.stubs.http.Http;
import com.company.stubs.mailbox.AppConfig;
import com.company.stubs.mailbox.MailStore;
import com.company.stubs.mailbox.MailUser;
import com.company.stubs.mailbox.MailboxException;
import com.company.stubs.token.Tokens;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * POST /EWS/Exchange.asmx as ews-java-api 2.0 sends it. It checks the bearer token (issued by the
 * token stand-in for the EWS resource, with the full_access_as_app role that app-only EWS access
 * needs), takes the mailbox from the ExchangeImpersonation header (or X-AnchorMailbox), runs the
 * operation on the shared in-memory tenant under its lock and answers as Exchange Online does:
 * a ServerVersionInfo header and one response message per id, each with its ResponseClass and
 * ResponseCode. Operations: FindFolder, GetFolder, CreateFolder, UpdateFolder, FindItem, GetItem,
 * CreateItem, UpdateItem, MoveItem, DeleteItem, GetAttachment, CreateAttachment.
 */
public final class EwsHandler implements HttpHandler {

    /** The path EWS answers on. */
    public static final String PATH = "/EWS/Exchange.asmx";

    private static final Logger LOG = LoggerFactory.getLogger(EwsHandler.class);
    /**
     * The same fixed version is sent in every answer. Exchange Online reports the build of the
     * server that answered, and that build changes over time.
     */
    private static final String SERVER_VERSION = "<h:ServerVersionInfo MajorVersion=\"15\" MinorVersion=\"20\" MajorBuildNumber=\"7452\""
            + " MinorBuildNumber=\"28\" Version=\"V2018_01_08\" xmlns:h=\"" + Soap.TYPES_NS + "\" xmlns=\"" + Soap.TYPES_NS + "\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>";

    private final MailStore store;
    private final Folders folders = new Folders();
    private final Items items;
    private final Attachments attachments;

    public EwsHandler(MailStore store) {
        this.store = store;
        ItemWriter writer = new ItemWriter(store);
        this.items = new Items(writer);
        this.attachments = new Attachments(writer);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestURI().getPath().equalsIgnoreCase(PATH)) {
                Http.send(exchange, 404, "text/html", "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                Http.send(exchange, 405, "text/html", "<html><body>Method Not Allowed</body></html>".getBytes(StandardCharsets.UTF_8),
                        Map.of("Allow", "POST"));
                return;
            }
            String refusal = checkToken(exchange.getRequestHeaders().getFirst("Authorization"));
            if (refusal != null) {
                // EWS answers a missing or insufficient token with a bare 401 and the reason in
                // x-ms-diagnostics, not with a SOAP fault.
                Http.send(exchange, 401, null, null, Map.of(
                        "WWW-Authenticate", "Bearer client_id=\"00000002-0000-0ff1-ce00-000000000000\", trusted_issuers=\"00000001-0000-0000-c000-000000000000@*\"",
                        "x-ms-diagnostics", refusal,
                        "request-id", UUID.randomUUID().toString()));
                return;
            }
            byte[] answer;
            int status = 200;
            try {
                Document doc = Soap.parse(Http.readBody(exchange));
                answer = store.locked(() -> answer(doc, exchange.getRequestHeaders().getFirst("X-AnchorMailbox")))
                        .getBytes(StandardCharsets.UTF_8);
            } catch (EwsException e) {
                // A failure of the request as a whole (schema, impersonation, an unreadable
                // shape) is a SOAP fault with HTTP 500, as Exchange sends it.
                status = 500;
                answer = fault(e).getBytes(StandardCharsets.UTF_8);
            }
            Http.send(exchange, status, "text/xml; charset=utf-8", answer, Map.of("request-id", UUID.randomUUID().toString()));
        } catch (IOException e) {
            LOG.debug("EWS connection dropped: {}", e.toString());
        } catch (RuntimeException e) {
            LOG.warn("EWS stand-in failed on {}", exchange.getRequestURI(), e);
            try {
                Http.send(exchange, 500, "text/xml; charset=utf-8",
                        fault(new EwsException.Fault("ErrorInternalServerError", "An internal server error occurred. The operation failed.")).getBytes(StandardCharsets.UTF_8), null);
            } catch (IOException | RuntimeException ignored) {
                // The answer may have been started already; the client sees the connection end.
            }
        }
    }

    /** Null when the token may use EWS, else the x-ms-diagnostics text of the refusal. */
    private String checkToken(String authorization) {
        AppConfig config = store.getConfig();
        List<String> roles;
        try {
            roles = Tokens.verify(authorization, config, config.getEwsResource());
        } catch (Tokens.InvalidTokenException e) {
            return "2000001;reason=\"" + e.getMessage() + "\";error_category=\"invalid_token\"";
        }
        // Only tokens whose roles hold full_access_as_app pass here. Exchange Online also accepts
        // delegated tokens that carry the EWS.AccessAsUser.All scope.
        if (!roles.contains("full_access_as_app")) {
            return "2000008;reason=\"The token contains no permissions, or permissions can not be understood.\";error_category=\"invalid_grant\"";
        }
        return null;
    }

    private String answer(Document doc, String anchorMailbox) {
        Element envelope = doc.getDocumentElement();
        Element body = Soap.child(envelope, "Body");
        List<Element> ops = Soap.children(body);
        if (body == null || ops.isEmpty()) {
            throw new EwsException.Fault("ErrorSchemaValidation", "The request has no SOAP body.");
        }
        Element op = ops.get(0);
        EwsContext ctx = new EwsContext(store, impersonated(Soap.child(envelope, "Header"), anchorMailbox));
        Soap.Out messages = new Soap.Out();
        switch (op.getLocalName()) {
            case "FindFolder" -> folders.find(ctx, op, messages);
            case "GetFolder" -> folders.get(ctx, op, messages);
            case "CreateFolder" -> folders.create(ctx, op, messages);
            case "UpdateFolder" -> folders.update(ctx, op, messages);
            case "FindItem" -> items.find(ctx, op, messages);
            case "GetItem" -> items.get(ctx, op, messages);
            case "CreateItem" -> items.create(ctx, op, messages);
            case "UpdateItem" -> items.update(ctx, op, messages);
            case "MoveItem" -> items.move(ctx, op, messages);
            case "DeleteItem" -> items.delete(ctx, op, messages);
            case "GetAttachment" -> attachments.get(ctx, op, messages);
            case "CreateAttachment" -> attachments.create(ctx, op, messages);
            // Any other operation, such as CopyItem or SyncFolderItems, fails the whole request
            // here, while Exchange serves it.
            default -> throw new EwsException.Fault("ErrorInvalidRequest", "The request is invalid: the stand-in does not serve " + op.getLocalName() + ".");
        }
        LOG.debug("EWS {} as {}", op.getLocalName(), ctx.user.getUserPrincipalName());
        Soap.Out out = new Soap.Out();
        out.raw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.start("s:Envelope").attr("xmlns:s", Soap.SOAP_NS);
        out.start("s:Header").raw(SERVER_VERSION).end();
        out.start("s:Body").attr("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance").attr("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        out.start("m:" + op.getLocalName() + "Response").attr("xmlns:m", Soap.MESSAGES_NS).attr("xmlns:t", Soap.TYPES_NS);
        out.start("m:ResponseMessages").raw(messages.toString()).end();
        out.end().end().end();
        return out.toString();
    }

    /**
     * The impersonated user: ExchangeImpersonation/ConnectingSID (PrincipalName, SmtpAddress or
     * PrimarySmtpAddress), else the X-AnchorMailbox header. An app token must name one.
     */
    private MailUser impersonated(Element header, String anchorMailbox) {
        Element sid = Soap.path(header, "ExchangeImpersonation", "ConnectingSID");
        String name = null;
        if (sid != null && !Soap.children(sid).isEmpty()) {
            name = Soap.children(sid).get(0).getTextContent().trim();
        } else if (anchorMailbox != null && !anchorMailbox.isBlank()) {
            name = anchorMailbox.trim();
        }
        if (name == null) {
            throw new EwsException.Fault("ErrorImpersonationRequired",
                    "ExchangeImpersonation SOAP header must be present for this type of OAuth token.");
        }
        MailUser user = new EwsContext(store, null).userByAddress(name);
        if (user == null || user.getMailbox() == null) {
            throw new EwsException.Fault("ErrorNonExistentMailbox", "The SMTP address has no mailbox associated with it.");
        }
        return user;
    }

    /**
     * Writes one response message: Success with the body the work returns, or Error with the
     * code and text of the refusal. Each id of a request gets its own, so one bad id does not fail
     * the others.
     */
    static void respond(Soap.Out out, String messageName, Supplier<String> work) {
        String content;
        EwsException error;
        try {
            content = work.get();
            out.start("m:" + messageName).attr("ResponseClass", "Success");
            out.element("m:ResponseCode", "NoError").raw(content).end();
            return;
        } catch (EwsException.Fault f) {
            throw f;
        } catch (EwsException e) {
            error = e;
        } catch (MailboxException e) {
            error = EwsException.of(e);
        }
        out.start("m:" + messageName).attr("ResponseClass", "Error");
        out.element("m:MessageText", error.getMessage());
        out.element("m:ResponseCode", error.getResponseCode());
        out.element("m:DescriptiveLinkKey", 0);
        out.end();
    }

    /** A SOAP fault in the form Exchange sends for a failed request. */
    private static String fault(EwsException e) {
        Soap.Out out = new Soap.Out();
        out.raw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.start("s:Envelope").attr("xmlns:s", Soap.SOAP_NS).start("s:Body").start("s:Fault");
        out.start("faultcode").attr("xmlns:a", Soap.TYPES_NS).text("a:" + e.getResponseCode()).end();
        out.start("faultstring").attr("xml:lang", "en-US").text(e.getMessage()).end();
        out.start("detail");
        out.start("e:ResponseCode").attr("xmlns:e", Soap.ERRORS_NS).text(e.getResponseCode()).end();
        out.start("e:Message").attr("xmlns:e", Soap.ERRORS_NS).text(e.getMessage()).end();
        out.end();
        out.end().end().end();
        return out.toString();
    }
}
