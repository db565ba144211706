package com.company.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * The framework's half of the application context; a plug-in adds its own configuration beside it.
 */
@Configuration
@ComponentScan(basePackages = {"com.company.core"})
public class CoreConfiguration {

    /**
     * The converters of the plug-in register themselves here in both directions.
     */
    @Bean
    public DefaultConversionService conversionService() {
        // This one bean is both the ConverterRegistry that AbstractConverter fills and the
        // ConversionService looked up by type; a second bean of either type makes those lookups
        // fail.
        return new DefaultConversionService();
    }

    /**
     * Unknown JSON keys are skipped, because Graph answers carry more than the models map, and
     * null fields are left out, so a model whose read-only fields are cleared sends none of them.
     */
    @Bean
    public ObjectMapper objectMapper() {
        // Looked up by type as well, so it must stay the only ObjectMapper bean.
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
}
