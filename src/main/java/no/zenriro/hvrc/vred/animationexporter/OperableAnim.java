/*
 * Declares an empty class with no fields or methods.
 */
package no.zenriro.hvrc.vred.animationexporter;

public class OperableAnim
{
}
