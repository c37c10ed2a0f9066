/*
 * Runtime assertion helpers: assertNotNull throws an unchecked AssertionFailedException on null,
 * and ShouldNotReachHereException marks code paths that must never run.
 */
package misc;

public class Assertions
{

	public static class AssertionFailedException extends RuntimeException
	{

		public AssertionFailedException(String message)
		{
			super(message);
		}

	}

	public static class ShouldNotReachHereException extends AssertionFailedException
	{
		public ShouldNotReachHereException()
		{
			super("Statement should not be executed");
		}
	}

	public static void assertNotNull(Object o)
	{
		if (o == null)
			throw new AssertionFailedException("Argument was null");
	}

}
