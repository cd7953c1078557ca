package org.netbeans.spi.wizard;

/**
 * Stand-in for the Swing wizard library (not served by a registry): thrown by a result producer
 * when the wizard cannot finish; the wizard stays open.
 */
public class WizardException extends Exception {
}
