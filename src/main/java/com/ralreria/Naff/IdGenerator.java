package com.ralreria.Naff;

/**
 * Request codes for PendingIntents: each call gives a new one, so no two PendingIntents of the
 * process replace each other.
 */
public final class IdGenerator {
    private static int lastId;

    private IdGenerator() {
    }

    public static synchronized int next() {
        return ++lastId;
    }
}
