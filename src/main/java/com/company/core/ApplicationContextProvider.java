/*
 * Keeps the context that Spring hands in as a static field, so static methods can reach beans, the
 * environment and properties from code that is not a bean. Every accessor goes through
 * getApplicationContext, which throws IllegalStateException until Spring has created this
 * component; calls must come after the context starts. The property helpers delegate to
 * Environment and give null or the default for a missing key, except getRequiredProperty.
 */
package com.company.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Static access to the one application context of the process, for code that is not a bean
 * (handlers, utilities, rows). Spring hands the context in when it creates this bean.
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {

    /**
     * Loggers are named rather than taken from the class, so logging configuration routes them by
     * those names.
     */
    private static final Logger DEFAULT_LOGGER = LoggerFactory.getLogger("com.company");
    private static final Logger ERROR_LOGGER = LoggerFactory.getLogger("com.company.error");

    /**
     * Volatile, so a context set on Spring's thread is seen by other threads without locking.
     */
    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // A later call replaces the earlier context, and the last one set wins.
        context = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        if (Objects.isNull(context)) {
            throw new IllegalStateException("The application context is not started");
        }
        return context;
    }

    public static <T> T getBean(Class<T> type) {
        return getApplicationContext().getBean(type);
    }

    public static ConversionService getConversionService() {
        // A lookup by type fails unless exactly one ConversionService bean qualifies.
        return getBean(ConversionService.class);
    }

    public static ObjectMapper getObjectMapper() {
        return getBean(ObjectMapper.class);
    }

    public static Environment getEnvironment() {
        return getApplicationContext().getEnvironment();
    }

    /**
     * A missing key fails the call, because the caller cannot go on without the value.
     */
    public static String getRequiredProperty(String key) {
        return getEnvironment().getRequiredProperty(key);
    }

    public static String getProperty(String key) {
        return getEnvironment().getProperty(key);
    }

    public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
        return getEnvironment().getProperty(key, type, defaultValue);
    }

    public static int getIntProperty(String key, int defaultValue) {
        // Environment converts the text, so "8" gives 8; a missing key gives defaultValue.
        return getEnvironment().getProperty(key, Integer.class, defaultValue);
    }

    public static boolean getBoolProperty(String key) {
        // A missing key reads as false.
        return getBoolProperty(key, false);
    }

    public static boolean getBoolProperty(String key, boolean defaultValue) {
        return getEnvironment().getProperty(key, Boolean.class, defaultValue);
    }

    public static Logger getDefaultLogger() {
        return DEFAULT_LOGGER;
    }

    public static Logger getErrorLogger() {
        return ERROR_LOGGER;
    }
}
