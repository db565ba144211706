package com.company.product.exception;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * The one unchecked failure type of the framework. It carries a classification
 * ({@link ExceptionCode}), an optional protocol error id and a user-facing description beside
 * the technical message.
 */
public class CommonException extends RuntimeException {

    private static final long serialVersionUID = 7430153254006342781L;

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonException.class);

    private final ExceptionCode code;
    private final int id;
    private final String description;

    private CommonException(String message, Throwable cause, ExceptionCode code, int id, String description) {
        super(message, cause);
        // Normalised once here, so every factory and the Builder give a non-null code and
        // description.
        this.code = code == null ? ExceptionCode.DEFAULT : code;
        this.id = id;
        this.description = description == null ? "" : description;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Returns the cause itself when it already is a CommonException, so its code survives being
     * passed through several layers; any other throwable is wrapped.
     */
    public static CommonException build(Throwable cause) {
        if (cause instanceof CommonException) {
            return (CommonException) cause;
        }
        // A null cause gives a null message with code DEFAULT and id 0.
        return new CommonException(cause == null ? null : cause.getMessage(), cause, null, 0, null);
    }

    public static CommonException build(String format, Object... args) {
        // No cause: code DEFAULT and id 0.
        return new CommonException(format(format, args), null, null, 0, null);
    }

    public static CommonException build(String message, Throwable cause) {
        // Unlike build(Throwable), this always wraps, even a CommonException. The new message is
        // added while the cause's code and id are kept.
        return wrap(cause, message, null);
    }

    public static CommonException build(Throwable cause, String format, Object... args) {
        return wrap(cause, format(format, args), null);
    }

    public static CommonException buildWithDescription(Throwable cause, String message, String description) {
        return wrap(cause, message, description);
    }

    /**
     * Swallows a failure on purpose; it is still visible in debug logs.
     */
    public static void ignore(Throwable th) {
        // The throwable as the last argument makes slf4j log its stack trace as well as the text.
        LOGGER.debug("Ignored: {}", th == null ? null : th.toString(), th);
    }

    public static CommonException unsupported(Object... what) {
        // For example, unsupported("pst", 3) gives "Unsupported: pst, 3". A null or empty argument
        // list gives "Unsupported", and a null element prints as "null".
        String details = what == null ? "" : Arrays.stream(what).map(String::valueOf).collect(Collectors.joining(", "));
        return new CommonException(details.isEmpty() ? "Unsupported" : "Unsupported: " + details, null,
                ExceptionCode.NOT_SUPPORTED, 0, null);
    }

    public static CommonException unimplemented() {
        return new CommonException("Not implemented", null, ExceptionCode.NOT_SUPPORTED, 0, null);
    }

    public static CommonException cast(Throwable th) {
        // Same as build(Throwable): a CommonException is returned as it is.
        return build(th);
    }

    /**
     * Never null; DEFAULT when no code was set, so it can be used in a switch.
     */
    public ExceptionCode getCode() {
        return code;
    }

    /**
     * Protocol error id (0 when none was set).
     */
    public int getId() {
        return id;
    }

    /**
     * User-facing description; empty, never null, when none was set.
     */
    public String getDescription() {
        return description;
    }

    /**
     * A wrapper keeps the code, id and description of a CommonException cause, so adding context
     * to a message does not lose the classification callers switch on.
     */
    private static CommonException wrap(Throwable cause, String message, String description) {
        if (cause instanceof CommonException) {
            CommonException ce = (CommonException) cause;
            // A given description replaces the cause's; a null one keeps the cause's.
            return new CommonException(message, cause, ce.code, ce.id, description == null ? ce.description : description);
        }
        return new CommonException(message, cause, null, 0, description);
    }

    /**
     * Messages are written either printf style ("%s") or slf4j style ("{}"); both are filled in.
     */
    private static String format(String format, Object... args) {
        // Without args the text is returned as written, so a literal "%" or "{}" stays and
        // String.format is not reached.
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        // Any "{}" selects slf4j style, and printf markers then stay as written. For example, ("id
        // %s: {}", 7) gives "id %s: 7".
        if (format.contains("{}")) {
            return MessageFormatter.arrayFormat(format, args).getMessage();
        }
        // Too few args throw MissingFormatArgumentException here, while the exception is being
        // built; extra args are ignored.
        return String.format(format, args);
    }

    public static class Builder {
        private ExceptionCode code;
        private int id;
        private String message;
        private String description;
        private Throwable cause;

        public Builder setCode(ExceptionCode code) {
            this.code = code;
            return this;
        }

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        /**
         * Formatted at once, so the args are read at the time of this call.
         */
        public Builder setMessage(String format, Object... args) {
            this.message = format(format, args);
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public CommonException build() {
            // An explicit message wins even with a cause set. The cause's code and id are not
            // copied, so set them on the builder.
            String text = message != null || cause == null ? message : cause.getMessage();
            return new CommonException(text, cause, code, id, description);
        }
    }
}
