package misc.grid;

/**
 * Adds write access to RegularGrid3i. The x,y,z forms take a position; the two-argument forms take a
 * linear index.
 */
public interface MutableRegularGrid3i extends RegularGrid3i
{
   /**
    * Set all elements to 0
    */
   public void clear();

   /**
    * Set element at x,y,z to value
    * @param x
    * @param y
    * @param z
    * @param value
    */
   void set(int x, int y, int z, int value);

   void set(int index, int value);

   /**
    * Add value to element at x,y,z
    * @param x
    * @param y
    * @param z
    * @param value
    */
   void add(int x, int y, int z, int value);

   void add(int index, int inc);
}
