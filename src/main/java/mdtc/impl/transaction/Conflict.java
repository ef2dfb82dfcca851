/*
 * Declares Conflict, an empty class with no fields or methods.
 */
package mdtc.impl.transaction;

public class Conflict {}
