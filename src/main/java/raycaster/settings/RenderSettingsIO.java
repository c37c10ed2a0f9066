package raycaster.settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import org.apache.commons.betwixt.io.BeanReader;
import org.apache.commons.betwixt.io.BeanWriter;

import raycaster.settings.betwixt.BetwixtUtils;
import raycaster.settings.converter.VersionConverter;

/**
 * This class provides the API to write RenderSettings objects into
 * XML Files and to read them again. It uses Betwixt.
 * 
 *
 */
public final class RenderSettingsIO
{

	
	/* Public Methods */
	
	/**
	 * Writes the RenderSettings as XML into the writer, after storing the render time in its RenderInfo.
	 */
	public static void write(Writer writer, RenderSettings render_settings, long render_time) throws Exception
	{
		BeanWriter beanWriter = BetwixtUtils.createBeanWriter(writer);
				
		// This changes the caller's settings: the render time stays stored in their RenderInfo,
		// which must not be null.
		render_settings.get_render_info().set_render_time(render_time);
		beanWriter.write(render_settings);
		beanWriter.close();
	}
	
	/**
	 * Reads an XML Stream and parses the RenderSettings Bean out of it.
	 * 
	 * If exceptions get thrown, change the RenderSettings.java class not the parsing file.
	 * 
	 * @param reader
	 * @return
	 * @throws Exception 
	 */
	public static RenderSettings read(Reader reader) throws Exception
	{
		// Older XML is converted to the current layout first, so Betwixt only ever parses the
		// current bean structure.
		String xml_string = get_xml_string_for_current_version(reader);
		BeanReader beanReader = BetwixtUtils.createBeanReader();

		beanReader.registerBeanClass(RenderSettings.class);
		Object result = beanReader.parse(new StringReader(xml_string));
		// Throws ClassCastException if the parsed root is not a RenderSettings.
		return (RenderSettings) result;
	}
	
	/**
	 * Converts old XML string to current version and returns the XML string.
	 * 
	 * @param reader
	 * @return
	 * @throws IOException 
	 * @throws Exception 
	 */
	private static String get_xml_string_for_current_version(Reader reader) throws IOException, Exception
	{
		String xml_string = get_reader_contents(new BufferedReader(reader));
		
		VersionConverter converter = new VersionConverter();
		return converter.convert_render_settings(xml_string);
	}

	/* ---------- Helper Methods ---------- */
	
	/**
	 * Iterates through a reader and retrieves a string with the contents.
	 * 
	 * @param reader
	 * @return
	 * @throws IOException
	 */
	private static String get_reader_contents(BufferedReader reader) throws IOException
	{
		  StringBuilder sb = new StringBuilder();
		  String line;
		  
		  // readLine drops line separators, so each line is followed by a newline again;
		  // original separators such as \r\n reach the converter as \n.
		  while ((line = reader.readLine()) != null)
		  {
		    sb.append(line).append('\n');
		  }

		  return sb.toString();
	}
}
