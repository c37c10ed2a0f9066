/*
 * Stand-in for the outside library JSPF (net.xeoh.plugins), which no package registry serves
 * here: a small loader that instantiates the Plugin classes found in jars.
 */
package net.xeoh.plugins.base;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.xeoh.plugins.base.options.AddPluginsFromOption;

import org.apache.log4j.Logger;

/**
 * Loads plugins: every concrete public class implementing Plugin in the given jar, or in the jars
 * of the given folder, is instantiated once with its no-argument constructor.
 */
public class PluginManager
{
	private static final Logger logger = Logger.getLogger(PluginManager.class);

	public void addPluginsFrom(URI uri, AddPluginsFromOption... options)
	{
		final File f = new File(uri);
		final File[] jars = f.isDirectory() ? f.listFiles((dir, name) -> name.endsWith(".jar")) : new File[] { f };
		if (jars == null || !f.exists())
		{
			logger.warn("no plugins at " + uri);
			return;
		}
		for (File jar : jars)
			load_jar(jar);
	}

	private void load_jar(File jar)
	{
		try (JarFile jf = new JarFile(jar))
		{
			// The loader stays open: the plugins keep using it.
			final URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, PluginManager.class.getClassLoader());
			final Enumeration<JarEntry> entries = jf.entries();
			while (entries.hasMoreElements())
			{
				final String name = entries.nextElement().getName();
				if (!name.endsWith(".class"))
					continue;
				final String class_name = name.substring(0, name.length() - 6).replace('/', '.');
				try
				{
					final Class<?> c = Class.forName(class_name, false, loader);
					if (Plugin.class.isAssignableFrom(c) && Modifier.isPublic(c.getModifiers()) && !c.isInterface()
							&& !Modifier.isAbstract(c.getModifiers()))
					{
						c.getConstructor().newInstance();
						logger.info("loaded plugin " + class_name + " from " + jar);
					}
				}
				catch (ReflectiveOperationException | LinkageError e)
				{
					logger.error("cannot load " + class_name + " from " + jar, e);
				}
			}
		}
		catch (IOException e)
		{
			logger.error("cannot read plugin jar " + jar, e);
		}
	}
}
