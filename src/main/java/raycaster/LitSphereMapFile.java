/*
 * Turns a path into a File that either points into the brushes subdirectory of the configured
 * resources directory or stays where it is. It also records a trimmed path: the name relative to
 * brushes for files there, the absolute path otherwise. Every brushes check rebuilds the brushes
 * path from the settings, so the resources option must be registered before create is called.
 */
package raycaster;

import java.io.File;

import main.tools.ToolRayCasting;

import settings.Settings;

public class LitSphereMapFile extends File
{
	public static final String BRUSHES_SUBDIR = "brushes";
	
	private String _trimmed_path;
	
	public static LitSphereMapFile create( String path )
	{
		File brushes_dir = new File( get_brushes_path() );
		
		// not in brushes dir, and not somewhere in brushes dir
		if ( !path_lies_in_brushes_dir( path ) &&
			 !path_exists_in_brushes_dir( path ) )
		{		
			// Outside brushes, the file is kept as given and its absolute path becomes the trimmed
			// path.
			LitSphereMapFile file = new LitSphereMapFile( path ); 		
			file._trimmed_path = file.getAbsolutePath();
			
			return file;
		}
		else
		{
			// Inside brushes, or found by name under it, the file is rebuilt under the brushes
			// directory and only the relative name is kept.
			String file_name = get_file_name_if_in_def_dir( path );
			LitSphereMapFile local_file = new LitSphereMapFile( brushes_dir + File.separator + file_name ); 		
			local_file._trimmed_path = file_name;
				
			return local_file;
		}		
	}

	public static LitSphereMapFile create( File source )
	{
		return create( source.getAbsolutePath() );
	}
	
	private LitSphereMapFile( String path )
	{
		super( path );	
	}

	private static String get_brushes_path()
	{
		File	resources_dir = new File( Settings.get_str_option( ToolRayCasting.class, 
																   ToolRayCasting.OPT_RESOURCES_DIR ) );
		String resources_path = resources_dir.getAbsolutePath();

		return resources_path + File.separator + BRUSHES_SUBDIR;
	}
	
	private static String get_file_name_if_in_def_dir( String path )
	{
		File file = new File( path );
		String absolute_path = file.getAbsolutePath();
				
		if ( path_lies_in_brushes_dir( absolute_path ) )		
		{
			// Only the last name component is kept, so the result is brushes/<name> whatever
			// folder under brushes the input named.
			return file.getName(); 
		}
				
		if ( path_exists_in_brushes_dir( path ) )
		{
			// The path already exists relative to brushes, such as "sphere1.png", so it is
			// returned unchanged.
			return path;
		}
				
		// Cannot happen when called from create, which only reaches this branch after one of the
		// two checks passed.
		throw new RuntimeException( "Could not resolve path" );
	}
	
	private static boolean path_lies_in_brushes_dir( String path )
	{
		File file 			  = new File( path );		
		String absolute_path = file.getAbsolutePath();
		
		// The trailing separator stops a sibling directory whose name only begins with "brushes"
		// from matching.
		if ( absolute_path.startsWith( get_brushes_path() + File.separator ) )
		{
			return true;
		}
		
		return false;
	}
	
	private static boolean path_exists_in_brushes_dir( String path )
	{
		File file = new File( get_brushes_path() + File.separator + path );
		
		return file.exists();
	}
	
	public String get_trimmed_path()
	{
		return _trimmed_path;
	}
}
