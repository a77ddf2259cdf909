// Stand-in for the Kingdee Cosmic platform's NumberFormatProvider: how numbers are formatted in an export.
package kd.bos.entity;

public class NumberFormatProvider {
}
