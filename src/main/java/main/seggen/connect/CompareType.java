/*
 * The five ways a neighbour's value can be compared against a threshold.
 */
package main.seggen.connect;

public enum CompareType
{
	LOWER,
	LOWER_OR_EQUALS,
	EQUALS,
	GREATER_OR_EQUALS,
	GREATER;
}
