package com.company.core.converter;

import com.company.util.reflection.GenericUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.ConverterRegistry;

/**
 * A pair of converters between a model (D) and a row (R). Each bean registers both directions in the
 * shared conversion service when it is created.
 */
public abstract class AbstractConverter<D, R> {

    @Autowired
    private ConverterRegistry converterRegistry;

    protected abstract Converter<R, D> row2dto();

    protected abstract Converter<D, R> dto2row();

    @PostConstruct
    private void register() {
        // Index 0 is D and 1 is R, in declaration order, read from the concrete subclass.
        Class<D> dtoClass = GenericUtils.getClassByActualTypeArgument(getClass(), 0);
        Class<R> rowClass = GenericUtils.getClassByActualTypeArgument(getClass(), 1);
        // Runs after injection, so the registry is set; both directions go into the one shared
        // registry.
        converterRegistry.addConverter(dtoClass, rowClass, dto2row());
        converterRegistry.addConverter(rowClass, dtoClass, row2dto());
    }
}
