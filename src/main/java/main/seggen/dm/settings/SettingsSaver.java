package main.seggen.dm.settings;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a dm configuration as XML: one component element per entry, holding the class name, the
 * enabled flag and the component's own settings string.
 */
public class SettingsSaver
{
	public static final String ROOT_TAG = "dm_settings";
	public static final String COMPONENT_TAG = "component";
	public static final String CLASS_ATTR = "class";
	public static final String ENABLED_ATTR = "enabled";
	public static final String SETTINGS_ATTR = "settings";

	/**
	 * Null entries are skipped (an empty list arrives as an array holding one null).
	 */
	public static void saveSettings( ComponentData[] components, OutputStream os ) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement( ROOT_TAG );
		doc.appendChild( root );
		for ( ComponentData cd : components )
		{
			if ( cd == null )
			{
				continue;
			}
			Element el = doc.createElement( COMPONENT_TAG );
			el.setAttribute( CLASS_ATTR, cd.getComponent().getClass().getName() );
			el.setAttribute( ENABLED_ATTR, Boolean.toString( cd.getEnabled() ) );
			el.setAttribute( SETTINGS_ATTR, cd.getComponent().saveToString() );
			root.appendChild( el );
		}
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty( OutputKeys.INDENT, "yes" );
		tf.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
		tf.transform( new DOMSource( doc ), new StreamResult( os ) );
		os.close();
	}
}
