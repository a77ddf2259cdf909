/*
 * Declares a class with no fields or methods, so only its default constructor exists.
 */
package kd.macc.faf.fas;

public class FAFIndexModelBusinessHelper {
}
