package net.xeoh.plugins.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import net.xeoh.plugins.base.impl.PluginManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginManagerTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/** Compiles one public class of package p into classes. */
	private void compile(File src_dir, File classes, String name, String body) throws Exception
	{
		final File src = new File(src_dir, name + ".java");
		Files.write(src.toPath(), ("package p; public class " + name + body).getBytes("UTF-8"));
		final String cp = new File(Plugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		final JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
		assertEquals(0, jc.run(null, null, null, "-cp", cp, "-d", classes.getPath(), src.getPath()));
	}

	@Test
	public void loads_the_plugin_classes_of_the_jars_in_a_folder() throws Exception
	{
		final File src = _tmp.newFolder("src"), classes = _tmp.newFolder("classes"), plugins = _tmp.newFolder("plugins");
		compile(src, classes, "TestPlugin",
				" implements net.xeoh.plugins.base.Plugin { public TestPlugin() { System.setProperty(\"test.plugin\", \"loaded\"); } }");
		compile(src, classes, "NoPlugin", " { public NoPlugin() { System.setProperty(\"test.noplugin\", \"loaded\"); } }");

		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "test.jar"))))
		{
			for (String name : new String[] { "TestPlugin", "NoPlugin" })
			{
				jar.putNextEntry(new JarEntry("p/" + name + ".class"));
				jar.write(Files.readAllBytes(new File(classes, "p/" + name + ".class").toPath()));
				jar.closeEntry();
			}
		}
		Files.write(new File(plugins, "readme.txt").toPath(), "not a jar".getBytes("UTF-8"));

		System.clearProperty("test.plugin");
		System.clearProperty("test.noplugin");
		final PluginManager pm = PluginManagerFactory.createPluginManager();
		pm.addPluginsFrom(plugins.toURI());

		assertEquals("loaded", System.getProperty("test.plugin"));
		assertNull(System.getProperty("test.noplugin"));
	}
}
