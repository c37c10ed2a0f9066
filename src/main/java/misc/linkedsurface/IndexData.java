/*
 * Wraps one int as UserData, with a class id from register_class.
 */
package misc.linkedsurface;

public class IndexData extends UserData {
    public static final int _DATA_ID = register_class(IndexData.class);

    public int _i;

    public IndexData(int i) { _i = i; }
}
