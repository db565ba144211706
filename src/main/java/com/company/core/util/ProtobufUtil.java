/*
 * Reads fields of the job request that the session factory holds, one static method per field, so
 * callers never touch the request object directly; only the mailbox reader checks what it reads,
 * and only the entry reader converts it.
 */
package com.company.core.util;

import com.company.controller.backup.remote.protocol.BackupProtocol;
import com.company.controller.remote.protocol.JavaProtocolExtender;
import com.company.controller.remote.protocol.OlrProtocol;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;

import java.util.List;

/**
 * Reads the fields of the job's request.
 */
public final class ProtobufUtil {

    /**
     * Private, so the class serves only through its static methods.
     */
    private ProtobufUtil() {
    }

    /**
     * Item types of a backup as bits: 8 mail, 16 calendar, 32 contacts, 64 In-Place archive,
     * 128 OneNote, 256 In-Place hold, 1024 Litigation hold, 0x800 counts, 16384 public folders.
     */
    public static int getRequestFlags(SessionFactory<?, ?> sessionFactory) {
        // The bits combine, so a request for mail and calendar gives 24 (8 | 16), and callers test
        // one kind with a bitwise and.
        return sessionFactory.getRequest().getFlags();
    }

    public static boolean isCbtEnabled(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getCbtEnabled();
    }

    /**
     * The mailbox at that place of the request's list; a request without it cannot run.
     */
    public static String getSourceOffice365Mailbox(SessionFactory<?, ?> sessionFactory, int index) {
        // The index counts from zero while the message counts from one: with two mailboxes, index
        // 2 fails and reports number 3.
        if (sessionFactory.getRequest().getMailboxesCount() <= index) {
            throw CommonException.build("The request names no mailbox number %s", index + 1);
        }
        return sessionFactory.getRequest().getMailboxes(index);
    }

    public static BackupProtocol.RecoveryPoint getSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getSourceSavepoint();
    }

    public static List<OlrProtocol.ExchangeExport> getExports(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getExportsList();
    }

    public static OlrProtocol.ExchangeSearch getSearch(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getSearch();
    }

    public static OlrProtocol.ExchangeList getExchangeList(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getExchangeList();
    }

    public static JavaProtocolExtender.EntryType getEntry(SessionFactory<?, ?> sessionFactory) {
        // An empty entry type reads as null, which RepositoryUtil.getProductType turns into an
        // error naming the missing type.
        String entryType = sessionFactory.getRequest().getEntryType();
        // Any other text must match an enum constant's name exactly, case included, or valueOf
        // throws IllegalArgumentException.
        return StringUtils.isEmpty(entryType) ? null : JavaProtocolExtender.EntryType.valueOf(entryType);
    }

    public static String getRecoveryType(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getRecovery().getType();
    }

    public static String getRecoveryOverwriteBehavior(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getRecovery().getOverwriteBehaviour();
    }

    public static String getRecoveryTarget(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getRecovery().getTarget();
    }

    public static String getBackupAdditionalParams(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getBackupAdditionalParams();
    }

    public static String getRecoveryAdditionalParams(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getRecoveryAdditionalParams();
    }

    public static boolean getJavaBoolArg(SessionFactory<?, ?> sessionFactory, String argName) {
        // An argument the request does not carry reads as false, so a flag only takes effect when
        // the request sets it.
        return sessionFactory.getRequest().getJavaArgsOrDefault(argName, false);
    }
}
