/*
 * Checks LitSphereMapFile.create for five inputs: a file in resources/brushes given by absolute
 * path, by relative path and by bare name, and a file outside that directory given by absolute and
 * by relative path. Each test chains given/when/then helpers that share the path and testFile
 * fields, which tearDown clears. The brushes cases expect the file rebuilt under brushes with the
 * bare name as its trimmed path. The others expect the absolute path as both the path and the
 * trimmed path.
 */
package raycaster;

import java.io.File;

import junit.framework.Assert;

import main.tools.ToolRayCasting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import settings.Settings;

public class LitSphereMapFileTest
{
	private final String RESOURCE_FILE_NAME	 		 	   = "sphere1.png"; 
	private final String RESOURCES_DIR 					   = "resources";
	/**
	 * This directory need not exist, because create only checks the disk for paths relative to
	 * brushes.
	 */
	private final String NON_RESOURCES_DIR 				   = "anywhere/and/does/not/exist";
	
	private final File RESOURCES_FILE 	 = new File( RESOURCES_DIR 	    + File.separator +
													 "brushes"         + File.separator + 
													 RESOURCE_FILE_NAME );
	
	private final File NON_RESOURCES_FILE = new File( NON_RESOURCES_DIR + File.separator + 
													  RESOURCE_FILE_NAME );
	
	private String path;
	private LitSphereMapFile testFile;
	
	@Before
	public void setUp()
	{
		// create reads the resources directory from the settings on every call, so it is
		// registered before each test; "resources" is relative and so resolves against the working
		// directory.
		registerResourcesDirSetting();
	}
	
	@After
	public void tearDown()
	{
		path = null;
		testFile = null;
	}
	
	private void registerResourcesDirSetting()
	{
		Settings.register_str_opt( ToolRayCasting.class, "resources directory", "", RESOURCES_DIR );
	}
	
	@Test
	public void testResourcesFileWithAbsolutePath()
	{
		givenAbsolutePathFromResourcesFile();
		whenCreateLsmFile();
		thenNameAndPathsShouldEqualResourcesFile();
	}
	
	private void whenCreateLsmFile()
	{
		testFile = LitSphereMapFile.create( path );
	}
	
	private void givenAbsolutePathFromResourcesFile()
	{
		path = RESOURCES_FILE.getAbsolutePath();
	}
	
	private void thenNameAndPathsShouldEqualResourcesFile()
	{
		Assert.assertEquals( RESOURCE_FILE_NAME, testFile.getName() );
		Assert.assertEquals( RESOURCE_FILE_NAME, testFile.get_trimmed_path() );
		// The rebuilt file uses the absolute brushes path, so it matches the absolute form of the
		// expected file.
		Assert.assertEquals( RESOURCES_FILE.getAbsolutePath(), testFile.getAbsolutePath() );
	}
	
	@Test
	public void testResourcesFileWithRelativePath()
	{
		givenRelativePathFromResourcesFile();
		whenCreateLsmFile();
		thenNameAndPathsShouldEqualResourcesFile();
	}
	
	private void givenRelativePathFromResourcesFile()
	{
		path =  RESOURCES_DIR 	   + File.separator +
				LitSphereMapFile.BRUSHES_SUBDIR   + File.separator + 
				RESOURCE_FILE_NAME;
	}
	
	@Test
	public void testResourcesFileWithFileName()
	{
		givenFileNameFromResourcesFile();
		whenCreateLsmFile();
		thenNameAndPathsShouldEqualResourcesFile();
	}
	
	private void givenFileNameFromResourcesFile()
	{
		// A bare name resolves only if resources/brushes/sphere1.png exists on disk below the
		// working directory; otherwise create keeps it as an outside file.
		path = RESOURCE_FILE_NAME;
	}
	
	@Test
	public void testNonResourcesFileWithAbsolutePath()
	{
		givenAbsolutePathFromNonResourcesFile();
		whenCreateLsmFile();
		thenNameAndPathsShouldEqualNonResourcesFile();
	}
	
	private void givenAbsolutePathFromNonResourcesFile()
	{
		path = NON_RESOURCES_FILE.getAbsolutePath();
	}
	
	private void thenNameAndPathsShouldEqualNonResourcesFile()
	{
		Assert.assertEquals( RESOURCE_FILE_NAME, testFile.getName() );
		// Outside brushes the trimmed path is the full absolute path, not the name.
		Assert.assertEquals( NON_RESOURCES_FILE.getAbsolutePath(), testFile.get_trimmed_path() );
		Assert.assertEquals( NON_RESOURCES_FILE.getAbsolutePath(), testFile.getAbsolutePath() );
	}
	
	@Test
	public void testNonResourcesFileWithRelativePath()
	{
		givenRelativePathFromNonResourcesFile();
		whenCreateLsmFile();
		thenNameAndPathsShouldEqualNonResourcesFile();
	}
	
	private void givenRelativePathFromNonResourcesFile()
	{
		// A relative input still gives an absolute trimmed path, because create stores
		// getAbsolutePath.
		path =  NON_RESOURCES_DIR   + File.separator +
				RESOURCE_FILE_NAME;
	}
}
