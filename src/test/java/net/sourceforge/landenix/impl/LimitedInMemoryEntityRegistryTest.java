/*
 * Checks that the limited registry caps each class name separately and that a limit of zero blocks
 * every registration.
 */
package net.sourceforge.landenix.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LimitedInMemoryEntityRegistryTest {
    @Test
    public void registrationsBeyondTheLimitOfAClassAreIgnored() {
        LimitedInMemoryEntityRegistry registry = new LimitedInMemoryEntityRegistry();
        registry.setLimit(2);
        registry.register("User", 1);
        registry.register("User", 2);
        registry.register("User", 3);
        // A different class has its own count, so the cap reached for User does not block it.
        registry.register("Order", 1);

        assertEquals(2, registry.getNumRegistered("User"));
        assertEquals(1, registry.getNumRegistered("Order"));
    }

    @Test
    public void aLimitOfZeroRegistersNothing() {
        LimitedInMemoryEntityRegistry registry = new LimitedInMemoryEntityRegistry();
        registry.setLimit(0);
        registry.register("User", 1);

        assertEquals(0, registry.getNumRegistered("User"));
    }
}
