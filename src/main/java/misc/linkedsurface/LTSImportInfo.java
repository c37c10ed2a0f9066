/*
 * Holds counts gathered while importing a surface and formats them as a two-line report.
 */
package misc.linkedsurface;

public class LTSImportInfo {

    public int number_of_original_faces;
    public int number_of_triangles_defined_twice = 0;

    public String get_text_description() {
        return "Original Triangles : " + number_of_original_faces + "\n" +
                "Double Triangles   : " + number_of_triangles_defined_twice + "\n";
    }
}
