package misc.grid;

/**
 * Performs all tests on AbstractRegularGrid3i
 * defined in parent class.
 */
public class AbstractRegularGrid3iTest extends RegularGrid3iAbstractTest {

	public AbstractRegularGrid3iTest() {
		// get() always returns 0, so only the base-class dimensions and index arithmetic are
		// tested.
		super(new AbstractRegularGrid3i(5, 10, 15, 1) {

			@Override
			public int get(int i) {
				return 0;
			}
		});
	}
}
// vim:ts=4:sw=4:tw=70
