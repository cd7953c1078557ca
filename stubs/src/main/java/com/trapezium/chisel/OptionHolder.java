/*
 * Stand-in for the Chisel VRML reducers' option interface (com.trapezium.chisel), which no
 * registry serves.
 */
package com.trapezium.chisel;

/**
 * The settings of a chisel. Values are held as text; an option's class (int or boolean) says how
 * to read it, and an int option has IntegerConstraints.
 */
public interface OptionHolder {

    int getNumberOptions();

    String getOptionLabel(int option);

    /** @return int.class or boolean.class */
    Class<?> getOptionClass(int option);

    /** @return the value as a String */
    Object getOptionValue(int option);

    /** Sets the value from an Integer, a Boolean or their text. */
    void setOptionValue(int option, Object value);

    /** @return the IntegerConstraints of an int option, null for others */
    Object getOptionConstraints(int option);
}
