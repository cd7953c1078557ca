/*
 * Declares an empty public class VrmlCopy with no members.
 */
package no.zenriro.hvrc.vred.animationexporter;

public class VrmlCopy {
}
