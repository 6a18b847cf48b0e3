package io.renvaza.util;

/**
 * Generates ids, such as the result ids of an execution. It is handed in by the caller.
 */
public interface IdGenerator {
    long generateId();
}
