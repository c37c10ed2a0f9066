/*
 * Tells Betwixt which classes to bind as primitive, so each is stored as one text value made by
 * CustomObjectStringConverter rather than as nested elements.
 */
package raycaster.settings.betwixt;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import javax.media.j3d.Transform3D;
import javax.vecmath.Tuple3f;
import javax.vecmath.Tuple4f;

import org.apache.commons.betwixt.strategy.TypeBindingStrategy;

import raycaster.settings.FilterSettings;

/**
 * Strategy of binding simple types.
 *
 */
public class CustomTypeBindingStrategy extends TypeBindingStrategy {

    /**
     * List of possible primitive types for which
     * will be used primitive conversion.
     */
    private final Set<Class<?>> primitiveSet = new HashSet<>();

    {
        primitiveSet.add(Enum.class);
        primitiveSet.add(Transform3D.class);
        primitiveSet.add(Tuple4f.class);
        primitiveSet.add(Tuple3f.class);
        primitiveSet.add(Color.class);
        primitiveSet.add(FilterSettings.class);
    }

    @Override
    public BindingType bindingType(Class type) {
        // Matches subtypes too: any enum extends Enum, and Color4f or Vector3f pass as Tuple4f or
        // Tuple3f.
        for (Class<?> clazz : primitiveSet) {
            if (clazz.isAssignableFrom(type)) {
                return BindingType.PRIMITIVE;
            }
        }
        // Other classes fall back to Betwixt's default binding.
        return DEFAULT.bindingType(type);
    }
}
