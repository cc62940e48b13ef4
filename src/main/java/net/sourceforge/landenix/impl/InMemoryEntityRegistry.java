/*
 * Records the distinct entity IDs registered under each class name and reports how many each class
 * has; both methods lock the registry, so the map and its sets are touched only under that lock.
 */
package net.sourceforge.landenix.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the entity IDs registered for each class name in memory.
 */
public class InMemoryEntityRegistry {
    private final Map<String,Set<Object>> _entities = new HashMap<String,Set<Object>>();

    public synchronized void register(String clazz, Object entityID) {
        Set<Object> entityIDs = _entities.get(clazz);
        if (entityIDs == null) {
            entityIDs = new HashSet<Object>();
            _entities.put(clazz, entityIDs);
        }
        // Set semantics: registering the same ID again does not raise the count.
        entityIDs.add(entityID);
    }

    public synchronized int getNumRegistered(String clazz) {
        Set<Object> entityIDs = _entities.get(clazz);
        // A class name never registered counts as 0.
        return entityIDs == null ? 0 : entityIDs.size();
    }
}
