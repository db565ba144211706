package com.company.util.resources;

/**
 * Where a session sends what it reports back to the host while it runs, such as the blocks of a
 * download.
 */
public interface SharedResourcesProducer<T> {

    void produce(T resource);
}
