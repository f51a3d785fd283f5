package store;

/**
 * Base of the records kept in the local store.
 */
public class Entry {
}
