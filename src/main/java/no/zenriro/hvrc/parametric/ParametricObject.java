package no.zenriro.hvrc.parametric;

/**
 * Tag interface for parametric objects. 
 * 
 */
public interface ParametricObject {

}
