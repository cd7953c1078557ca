/*
 * An empty public class with no fields or methods.
 */
package no.zenriro.hvrc.vreng.infobanner;

public class InfoBannersManager
{
}
