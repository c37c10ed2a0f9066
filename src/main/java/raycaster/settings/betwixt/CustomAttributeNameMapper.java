package raycaster.settings.betwixt;

import org.apache.commons.betwixt.strategy.DefaultNameMapper;

/**
 * Mapper for mapping attribute names from getters and setters to element names in XMLs.
 * Strips a leading underscore from the name.
 *
 */
public class CustomAttributeNameMapper extends DefaultNameMapper {

    @Override
    public String mapTypeToElementName(final String typeName) {
        String localTypeName = typeName;
        // Strips one leading underscore only, so "_color" maps as "color" and "__x" as "_x".
        if (localTypeName.startsWith("_")) {
            localTypeName = localTypeName.substring(1);
        }
        return super.mapTypeToElementName(localTypeName);
    }
}
