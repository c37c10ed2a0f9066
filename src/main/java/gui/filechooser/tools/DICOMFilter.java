/*
 * Accepts a file only if DefaultFilter's rules pass and DiFileInputStream can skip its header; an
 * IOException is printed and the file is rejected.
 */
package gui.filechooser.tools;

import java.io.File;
import java.io.IOException;

import misc.dicom.DiFileInputStream;

/**
 * A DICOMFilter specifying DICOM files only
 * 
 * 
 */
public class DICOMFilter extends DefaultFilter {
	private static final String _DESCRIPTION = "DICOM Images";

	@Override
    public boolean accept(File f) {
		boolean valid_dicom = false;
		if (super.accept(f)) {
			try {
				DiFileInputStream dfs = new DiFileInputStream(f);
				try {
					valid_dicom = dfs.skip_header();
				} finally {
					dfs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return valid_dicom;
	}

	@Override
    public final String getDescription() {
		return _DESCRIPTION;
	}
}
