/*
 * Creates Betwixt bean writers and readers that share one XML mapping: leading underscores are
 * stripped from element names through CustomAttributeNameMapper, the types listed in
 * CustomTypeBindingStrategy are bound as single text values, and CustomObjectStringConverter turns
 * those values into strings and back. Both factories must keep these three settings in step, or
 * XML written by one will not be read back by the other.
 */
package raycaster.settings.betwixt;

import java.io.Writer;

import org.apache.commons.betwixt.BindingConfiguration;
import org.apache.commons.betwixt.IntrospectionConfiguration;
import org.apache.commons.betwixt.XMLIntrospector;
import org.apache.commons.betwixt.io.BeanReader;
import org.apache.commons.betwixt.io.BeanWriter;

/**
 * Utilities to fit Betwixt to custom objects.
 *
 */
public class BetwixtUtils {

    private BetwixtUtils() {
    }

    public static BeanWriter createBeanWriter(final Writer writer) {
        final BeanWriter beanWriter = new BeanWriter(writer);
        final XMLIntrospector xmlIntrospector = beanWriter
                .getXMLIntrospector();
        final IntrospectionConfiguration introspectionConfig = xmlIntrospector
                .getConfiguration();
        final BindingConfiguration bindConfig = beanWriter
                .getBindingConfiguration();

        // The configuration set here is the same object fetched above, so the mapper and strategy
        // settings made below still take effect by changing it in place.
        xmlIntrospector.setConfiguration(introspectionConfig);
        beanWriter.enablePrettyPrint();
        beanWriter.setInitialIndentLevel(0);

        introspectionConfig.setAttributeNameMapper(new CustomAttributeNameMapper());
        introspectionConfig.setElementNameMapper(new CustomAttributeNameMapper());
        introspectionConfig.setTypeBindingStrategy(new CustomTypeBindingStrategy());

        // Turns off ID mapping so repeated objects are written out in full instead of as id/idref
        // references.
        bindConfig.setMapIDs(false);

        bindConfig.setObjectStringConverter(new CustomObjectStringConverter());

        return beanWriter;
    }

    public static BeanReader createBeanReader() {
        final BeanReader beanReader = new BeanReader();
        final XMLIntrospector xmlIntrospector = beanReader.getXMLIntrospector();
        final IntrospectionConfiguration introspectionConfig = xmlIntrospector
                .getConfiguration();
        final BindingConfiguration bindConfig = beanReader.getBindingConfiguration();

        introspectionConfig.setAttributeNameMapper(new CustomAttributeNameMapper());
        introspectionConfig.setElementNameMapper(new CustomAttributeNameMapper());
        introspectionConfig.setTypeBindingStrategy(new CustomTypeBindingStrategy());
        xmlIntrospector.setConfiguration(introspectionConfig);

        bindConfig.setObjectStringConverter(new CustomObjectStringConverter());

        return beanReader;
    }
}
