package com.company.core.entry;

import com.company.controller.remote.protocol.JavaProtocolExtender;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the entry of a plug-in and the entry types it serves; the framework finds it by this.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntryService {

    /**
     * One class may serve several entry types. RUNTIME retention is needed because find reads the
     * annotation by reflection.
     */
    JavaProtocolExtender.EntryType[] value();
}
