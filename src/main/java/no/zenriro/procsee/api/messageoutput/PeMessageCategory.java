/*
 * Message categories numbered 1 to 10. value() and convert() translate between the constants and
 * the ints used by the native calls.
 */
package no.zenriro.procsee.api.messageoutput;

public enum PeMessageCategory {
    PeCritical(1), PeError(2), PeWarning(3), PeInformation(4), PeDebug1(5), PeDebug2(6), PeDebug3(
    		7), PeDebug4(8), PeDebug5(9), PeFlow(10);
    private int mValue;

    PeMessageCategory(int v) {
        mValue = v;
    }

    public int value() {
        return mValue;
    }

    /**
     * Checks the values 1 to 9 in order. Any other int, such as 10, 0 or 42, returns PeFlow.
     */
    public static PeMessageCategory convert(int value) {
        if (value == PeCritical.value())
            return PeCritical;
        if (value == PeError.value())
            return PeError;
        if (value == PeWarning.value())
            return PeWarning;
        if (value == PeInformation.value())
            return PeInformation;
        if (value == PeDebug1.value())
            return PeDebug1;
        if (value == PeDebug2.value())
            return PeDebug2;
        if (value == PeDebug3.value())
            return PeDebug3;
        if (value == PeDebug4.value())
            return PeDebug4;
        if (value == PeDebug5.value())
            return PeDebug5;
        return PeFlow;
    };
}
