/*
 * Parses the XML from the stream and turns each component element into a ComponentData. The class
 * attribute names the class to instantiate by reflection, the settings attribute is handed to
 * initFromString, and the enabled attribute becomes the flag.
 */
package main.seggen.dm.settings;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import main.seggen.dm.IDMComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a dm configuration written by SettingsSaver. Each component class is built through its
 * public no-arg constructor and then given its settings string.
 */
public class SettingsLoader
{
	public static ComponentData[] loadSettings( InputStream is ) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External entities, external DTD loading and XInclude are switched off, so the parser
		// reads only the given stream.
		dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		dbf.setXIncludeAware( false );
		dbf.setExpandEntityReferences( false );
		Document doc = dbf.newDocumentBuilder().parse( is );
		// The stream is closed here, so callers must not reuse it.
		is.close();
		// Matches component elements at any depth, in document order.
		NodeList nodes = doc.getDocumentElement().getElementsByTagName( SettingsSaver.COMPONENT_TAG );
		ComponentData[] ret = new ComponentData[ nodes.getLength() ];
		for ( int i = 0; i < nodes.getLength(); i++ )
		{
			Element el = (Element) nodes.item( i );
			IDMComponent comp = (IDMComponent) Class.forName( el.getAttribute( SettingsSaver.CLASS_ATTR ) )
				.getConstructor().newInstance();
			comp.initFromString( el.getAttribute( SettingsSaver.SETTINGS_ATTR ) );
			// A missing enabled attribute reads as an empty string, which parses to false.
			ret[ i ] = new ComponentData( comp, Boolean.parseBoolean( el.getAttribute( SettingsSaver.ENABLED_ATTR ) ) );
		}
		return ret;
	}
}
