package no.zenriro.hvrc.create.layouttool.application.model;

import java.util.HashSet;
import java.util.UUID;

/**
 * UUIDHandler
 * <p/>
 * Generates and registers unique UUIDs, e.g. for transformObjects.
 */
public class UUIDHandler {

    /**
     * Process-wide registry shared by all callers; it only shrinks through clear().
     */
    private static final HashSet<UUID> uuids = new HashSet<>();

    private UUIDHandler() {
    }

    public static String getUUID() {
        UUID uuid = generateUUIDD();
        // Retries until registration succeeds, so the returned UUID is already registered.
        while (!registerUUID(uuid)) { // Collision with existing UUID (should never happen in practice!)
            uuid = generateUUIDD();
        }
        return uuid.toString();
    }

    /**
     * Returns a new UUID.
     *
     * @return the UUID (should be checked by caller for collision with existing UUID).
     */
    private static UUID generateUUIDD() {
        return UUID.randomUUID();
    }

    /**
     * Registers the given UUID and signals if no collision was detected with any existing UUID.
     *
     * @param uuid the uuid to register.
     * @return true if the given UUID was not known to the system and is now registered, false if the
     * given UUID is already registered.
     */
    public static boolean registerUUID(String uuid) {
        // UUID.fromString throws IllegalArgumentException for a malformed string.
        return registerUUID(UUID.fromString(uuid));
    }

    /**
     * Registers the given UUID and signals if no collision was detected with any existing UUID.
     *
     * @param uuid the uuid to register.
     * @return true if the given UUID was not known to the system and is now registered, false if the
     * given UUID is already registered.
     */
    public static boolean registerUUID(UUID uuid) {
        boolean uuidAdded = false;
        // A duplicate leaves the set unchanged and yields false.
        if (!uuids.contains(uuid)) {
            uuidAdded = uuids.add(uuid);
        }
        return uuidAdded;
    }

    /**
     * Clears out all UUIDs from the system.
     */
    public static void clear() {
        // Afterwards, previously issued UUIDs are no longer detected as duplicates.
        uuids.clear();
    }
}
