package no.zenriro.hvrc.vreng.event;

/**
 * Define a method call. Used by SortedMethods.
 *
 */
public interface MethodCall {

    /**
     * ReflectionMethodCall, created by HasMethodsHelper, implements this interface.
     */
    String getName();

    String getDisplayName();

    void invoke(Object... args);

    boolean runInEditor();

    int getPriority();
}
