/*
 * Tests FileHelper's extension filter, which must accept only names ending in the given extension,
 * and its removal of the extension from a file's name.
 */
package misc.helper;

import java.io.File;
import java.io.FilenameFilter;

import junit.framework.Assert;

import org.junit.Test;

public class FileHelperTest {
	@Test
	public void testGetExtensionFilter() {

		FilenameFilter filename_filter;
		
		//proper extension
		filename_filter = FileHelper.get_extension_filter(".asdf");
		// The directory argument is null throughout, so these tests expect accept to decide from
		// the name alone; a name lacking the period or ending in a shorter extension must be
		// rejected.
		Assert.assertTrue(filename_filter.accept(null, "Test.asdf"));
		
		//improper extension
		Assert.assertFalse(filename_filter.accept(null, "Test.asd"));
		
		//no period
		Assert.assertFalse(filename_filter.accept(null, "Testasdf"));
		
		//no text
		Assert.assertFalse(filename_filter.accept(null, ""));
	}
	
	@Test
	public void testFileNameWithoutExtension(){
		
		File test_file1;
		String file_name1 = "file1";
		// Each case is a bare name plus one extension, with no directory part and no second dot,
		// and expects exactly the bare name back.
		test_file1 = new File(file_name1+".test");
		
		String result_name1 = FileHelper.file_name_without_extension(test_file1);
		
		Assert.assertEquals(file_name1, result_name1);
		
		String file_name2 = "file2";
		File test_file2;
		test_file2 = new File(file_name2+".asdf");
		
		String result_name2 = FileHelper.file_name_without_extension(test_file2);
		
		Assert.assertEquals(file_name2, result_name2);
		
		String file_name3 = "file3";
		File test_file3;
		test_file3 = new File(file_name3+".txt");
		
		String result_name3 = FileHelper.file_name_without_extension(test_file3);
		
		Assert.assertEquals(file_name3, result_name3);
		
		
	}

}
