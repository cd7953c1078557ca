package no.zenriro.hvrc.rad.dosim.pointkernel1;

import no.zenriro.hvrc.rad.dosim.utils.Quantity;

/**
 * Point-kernel calculator with the attenuation and buildup of a database and the conversion
 * coefficients of a quantity, so results are in the quantity's unit.
 */
public class PointKernel1CalculatorOptimised extends PointKernel1Calculator {
    private final PointKernel1Database database;
    private final Quantity quantity;

    public PointKernel1CalculatorOptimised(PointKernel1Database database, Quantity quantity) {
        if (database == null || quantity == null) {
            throw new IllegalArgumentException("a database and a quantity are needed");
        }
        this.database = database;
        this.quantity = quantity;
    }

    @Override
    public float getAttenuation(String material, float energy) {
        return database.getAttenuation(material, energy);
    }

    @Override
    public float getBuildup(String material, float energy, float meanFreePaths) {
        return database.getBuildup(material, energy, meanFreePaths);
    }

    @Override
    public float getResponse(float energy) {
        return quantity.getConversionFactor(energy) * quantity.unitFactor;
    }
}
