package no.zenriro.hvrc.rad.dosim.pointkernel1;

import no.zenriro.hvrc.rad.dosim.utils.Quantity;

/**
 * Implemented by calculator factories that calculate with a point-kernel database, so the
 * database and the chosen quantity can be reached through the factory.
 */
public interface UsesPointKernel1Database {

    PointKernel1Database getDatabase();

    Quantity getQuantity();
}
