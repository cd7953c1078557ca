package no.zenriro.hvrc.rad.dosim.scene;

import java.util.concurrent.ExecutorService;

import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1Calculator;
import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1Database;

/**
 * What scene calculators share: the point-kernel calculator with its database, the conversion
 * from the calculator's unit to the unit shown, and the pool that spreads the points over threads
 * (null to calculate on the calling thread only).
 */
public class SceneCalculatorUser {
    public final PointKernel1Database database;
    public final PointKernel1Calculator calculator;
    public final ExecutorService executor;
    private final Unit unit;
    private final float unitFactor;

    private SceneCalculatorUser(PointKernel1Database database, PointKernel1Calculator calculator, Unit unit, float unitFactor,
            ExecutorService executor) {
        this.database = database;
        this.calculator = calculator;
        this.unit = unit;
        this.unitFactor = unitFactor;
        this.executor = executor;
    }

    /**
     * @param from the unit the calculator answers in
     * @param to   the unit results are given in
     */
    public static SceneCalculatorUser create(PointKernel1Database database, PointKernel1Calculator calculator, Unit from, Unit to,
            ExecutorService executor) {
        return new SceneCalculatorUser(database, calculator, to, from.getConvertionFactor(to), executor);
    }

    public Unit getUnit() {
        return unit;
    }

    /**
     * Factor from the calculator's unit to getUnit().
     */
    public float getUnitFactor() {
        return unitFactor;
    }
}
