package raycaster.settings.betwixt;

import java.awt.Color;
import java.util.Locale;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.apache.commons.betwixt.expression.Context;
import org.apache.commons.betwixt.strategy.ConvertUtilsObjectStringConverter;

import raycaster.settings.FilterSettings;

/**
 * Convertor from object to strings and back.
 * Uses String format with {@code Locale.ENGLISH}.
 *
 */
public class CustomObjectStringConverter extends ConvertUtilsObjectStringConverter {

    /**
     * Number format locale.
     */
    private final Locale _locale = Locale.ENGLISH;

    @Override
    public String objectToString(
        final Object object,
        final Class type,
        final String flavour,
        final Context context
    ) {
        // Null values or unknown types are left to the default Commons conversion.
        if (type == null || object == null) {
            return super.objectToString(object, type, flavour, context);
        }
        if (type.isEnum()) {
            // Writes the enum constant's name, which stringToObject reads back with Enum.valueOf.
            return object.toString();
        }

        if (type == Transform3D.class) {
            // Exact type checks here mean a subclass of these types falls through to the default
            // conversion when written.
            return convertTransform3dToString(object);
        }

        if (type == Color4f.class) {
            return convertColor4fToString(object);
        }

        if (type == Color3f.class) {
            return convertColor3fToString(object);
        }

        if (type == Color.class) {
            return convertColorToString(object);
        }

        if (type == Vector4f.class) {
            return convertVector4fToString(object);
        }

        if (type == Vector3f.class) {
            return convertVector3fToString(object);
        }

        // FilterSettings is written with toString and read with FilterSettings.fromString, so
        // those two must stay in step.
        if (type == FilterSettings.class) {
            return object.toString();
        }

        return super.objectToString(object, type, flavour, context);
    }

    /**
     * Converts Transform3D object and creates string representation.
     *
     * @param object    A Transform3D object to convert.
     * @return A string representation of the object.
     */
    private String convertTransform3dToString(final Object object) {
        final Transform3D transform = (Transform3D) object;
        final float[] array = new float[16];
        // Fills 16 floats in row-major order; that count must match what
        // convertStringToTransform3d reads.
        transform.get(array);
        final StringBuilder sb = new StringBuilder();
        for (final float value : array) {
            sb.append(value);
            sb.append(" ");
        }
        final int lastCharIndex = sb.length() - 1;
        // Drops the trailing space; the array always has 16 entries, so the builder is never empty
        // here.
        sb.deleteCharAt(lastCharIndex);
        return sb.toString();
    }

    /**
     * Converts color4f object to string representation.
     *
     * @param object A color4f object to convert.
     * @return A string representation of the object.
     */
    private String convertColor4fToString(Object object) {
        final Color4f color = (Color4f) object;
        // Locale.ENGLISH keeps a dot as decimal separator, which Float.parseFloat needs when
        // reading back; %f gives six decimals, e.g. "R:1.000000 G:0.500000 B:0.000000 A:1.000000".
        return String.format(
                _locale,
                "R:%f G:%f B:%f A:%f",
                color.getX(),
                color.getY(),
                color.getZ(),
                color.getW()
        );
    }

    /**
     * Converts color3f object to string representation.
     *
     * @param object A color3f object to convert.
     * @return A string representation of the object.
     */
    private String convertColor3fToString(Object object) {
        final Color3f color = (Color3f) object;
        return String.format(
                _locale,
                "R:%f G:%f B:%f",
                color.getX(),
                color.getY(),
                color.getZ()
        );
    }

    /**
     * Converts color object to string representation.
     *
     * @param object A color object to convert.
     * @return A string representation of the object.
     */
    private String convertColorToString(Object object) {
        final Color color = (Color) object;
        // Components are integers from 0 to 255; alpha is not written, so a read-back color is
        // opaque.
        return String.format(
                _locale,
                "R:%d G:%d B:%d",
                color.getRed(),
                color.getGreen(),
                color.getBlue()
        );
    }

    /**
     * Converts Vector4f to string representation.
     *
     * @param object A vector object to convert.
     * @return A string representation of the object.
     */
    private String convertVector4fToString(Object object) {
        Vector4f vector = (Vector4f) object;
        return String.format(
                _locale,
                "X:%f Y:%f Z:%f W:%f",
                vector.getX(),
                vector.getY(),
                vector.getZ(),
                vector.getW()
        );
    }

    /**
     * Converts Vector3f to string representation.
     *
     * @param object A vector object to convert.
     * @return A string representation of the object.
     */
    private String convertVector3fToString(Object object) {
        Vector3f vector = (Vector3f) object;
        return String.format(
                _locale,
                "X:%f Y:%f Z:%f",
                vector.getX(),
                vector.getY(),
                vector.getZ()
        );
    }

    @Override
    public Object stringToObject(
            final String value,
            final Class type,
            final String name,
            final Context context
    ) {
        if (type == null) {
            return super.stringToObject(value, type, name, context);
        }
        if (type.isEnum()) {
            try {
                // The name must match a constant exactly, including case.
                return Enum.valueOf(type, value);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // An unknown name falls back to the first declared constant after printing the
                // stack trace.
                return type.getEnumConstants()[0];
            }
        }

        if (type == Transform3D.class) {
            return convertStringToTransform3d(value);
        }

        // Covers Color4f and Vector4f alike, since both write a two-character label such as "R:"
        // or "X:" first.
        if (Tuple4f.class.isAssignableFrom(type)) {
            return convertStringToTuple4f(value, type);
        }

        if (Tuple3f.class.isAssignableFrom(type)) {
            return convertStringToTuple3f(value, type);
        }

        if (type == Color.class) {
            return convertStringToColor(value);
        }

        if (type == FilterSettings.class) {
            return FilterSettings.fromString(value);
        }

        return super.stringToObject(value, type, name, context);
    }

    /**
     * Converts string representation to regular Transform3D.
     *
     * @param value A Transform3D in the string representation.
     * @return A new object of type Transform3d
     */
    private Object convertStringToTransform3d(String value) {
        // Expects 16 space-separated floats as written by convertTransform3dToString; fewer throws
        // ArrayIndexOutOfBoundsException, extra ones are ignored.
        final String[] strings = value.split(" ");
        final float[] floats = new float[16];
        for (int i = 0; i < floats.length; i++) {
            floats[i] = Float.parseFloat(strings[i]);
        }
        return new Transform3D(floats);
    }

    /**
     * Converts string representation to Tuple4f type objects.
     *
     * @param value A Tuple4f object in the string representation.
     * @return A new object of the given type {@code type}
     */
    private Object convertStringToTuple4f(String value, Class<? extends Tuple4f> type) {
        // cut initial "X:" leaving String as a separate objects.
        final String[] values = value.substring(2).split(" .:");
        // The type needs an accessible no-argument constructor, as Color4f and Vector4f have.
        final Tuple4f tuple = createObjectOfType(type);
        tuple.setX(Float.parseFloat(values[0]));
        tuple.setY(Float.parseFloat(values[1]));
        tuple.setZ(Float.parseFloat(values[2]));
        tuple.setW(Float.parseFloat(values[3]));
        return tuple;
    }

    /**
     * Converts string representation to Tuple3f type objects.
     *
     * @param value A Tuple3f object in the string representation.
     * @return A new object of the given type {@code type}
     */
    private Object convertStringToTuple3f(String value, Class<? extends Tuple3f> type) {
        // cut initial "X:" leaving String as a separate objects.
        final String[] values = value.substring(2).split(" .:");
        final Tuple3f tuple = createObjectOfType(type);
        tuple.setX(Float.parseFloat(values[0]));
        tuple.setY(Float.parseFloat(values[1]));
        tuple.setZ(Float.parseFloat(values[2]));
        return tuple;
    }

    /**
     * Creates object of {@code type} class.
     *
     * @param type Class of object to create.
     * @param <T>  Type of parameter.
     * @return A new object.
     */
    private <T> T createObjectOfType(Class<T> type) {
        T tuple = null;
        try {
            // Returns null when the type cannot be instantiated, after printing the stack trace.
            tuple = type.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return tuple;
    }

    /**
     * Converts string representation to regular color object.
     *
     * @param value A color object in the string representation.
     * @return A new object of type Color
     */
    private Object convertStringToColor(String value) {
        // cut initial "R:" leaving String as a separate objects.
        final String[] values = value.substring(2).split(" .:");
        // Integer.parseInt needs whole numbers, matching the %d format of convertColorToString.
        final int red = Integer.parseInt(values[0]);
        final int green = Integer.parseInt(values[1]);
        final int blue = Integer.parseInt(values[2]);
        // Each component must be from 0 to 255, or the Color constructor throws
        // IllegalArgumentException.
        return new Color(red, green, blue);
    }
}
