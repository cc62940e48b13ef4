/*
 * Keeps at most _limit registered entity IDs for each class key and silently ignores registrations
 * past that count.
 */
package net.sourceforge.landenix.impl;

public class LimitedInMemoryEntityRegistry extends InMemoryEntityRegistry {
    private int _limit = 10;

    public void setLimit(int limit) {
        _limit = limit;
    }

    @Override
    public void register(String clazz, Object entityID) {
        // With the default limit of 10, an eleventh registration for the same class is ignored
        // without an error.
        if (getNumRegistered(clazz) < _limit) {
            super.register(clazz, entityID);
        }
    }
}
