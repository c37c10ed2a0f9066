/*
 * Imports a list of 2D image files from one directory as the slices of a volume in an ImageStack.
 * load first reads the first file to check that ImageIO can decode it and to fix the slice width
 * and height, then sorts the names. It reads every file with the same reader and writes the low
 * byte of each pixel into the voxel grid slice by slice. It also makes one placeholder DiFile per
 * slice. Progress goes to the optional RSThread, and state and messages go to the ImageStack. At
 * the end it sends an ImagesLoadInfo describing the import.
 */
package loader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import main.ImageStack;
import main.YaDiV;

import misc.dicom.DiDataElement;
import misc.dicom.DiFile;
import misc.grid.MutableRegularGrid3i;

import threads.RSThread;

public class ImagesLoader extends VolumeDataLoader {
	private String[]	_file_names;
	private double[]	_spacing=new double[3];
	private boolean 	_crop;
	private int			_crop_border;
	
    public ImagesLoader(ImageStack is, ImagesLoadInfo ili) {
    	super(is, ili);
    	// The arrays are shared with the info object, so the in-place sort in load also reorders
    	// the info's names.
    	_file_names=ili._file_names;
    	_spacing=ili._spacing;
    	_crop=ili._crop;
    	_crop_border=ili._crop_border;
    }
    
    public ImagesLoader(ImageStack is, String based_dir, String[] file_names, double[] spacing, boolean crop, int crop_border) {
    	super(is, based_dir);
    	_file_names=file_names;
    	_spacing=spacing;
    	_crop=crop;
    	_crop_border=crop_border;
    }

    public ImagesLoader(ImageStack is, File[] files, double[] spacing, boolean crop, int crop_border) {
    	// Only names are kept, and each is later resolved against the first file's parent
    	// directory.
    	super(is, files[0].getParent());
    	String[] file_names=new String[files.length];
    	for (int i=0; i<files.length; i++) {
    		file_names[i]=files[i].getName();
    	}
    	_file_names=file_names;
    	_spacing=spacing;
    	_crop=crop;
    	_crop_border=crop_border;
    }

    @Override
    public void load(RSThread rst) {
		ImageStack.DICOMInfo di_info=_is.get_dicom_info();
		MutableRegularGrid3i vc=_is.get_mutable_voxel_cube();
		// Taken before sorting, so the probe uses the caller's first entry, not the alphabetically
		// first one.
		String first_file_name=_base_dir_name+File.separator+_file_names[0];
		File first_file=new File(first_file_name);
		int selected_w, selected_h;
		
		// test first file
		try (ImageInputStream iis=ImageIO.createImageInputStream(first_file)) {
			Iterator<ImageReader> readers=ImageIO.getImageReaders(iis);
			if (!readers.hasNext()) {
				fatal_loading_error(
				"Import failed to intrepret initial picture (wrong format)",
				"Import failed to intrepret initial picture (wrong format)");
				return;
			}
			final ImageReader reader=readers.next();
			reader.setInput(iis, true);
			BufferedImage img;

			// dispose runs in finally so the probe reader is released even when read throws.
			try {
				img=reader.read(0);
			} finally {
				reader.dispose();
			}
			
			if (img==null) {
				fatal_loading_error(
				"Import failed to intrepret initial picture (wrong format)",
				"Import failed to intrepret initial picture (wrong format)");
				return;
			}
			// The first image's size becomes the required size for every slice.
			selected_w=img.getWidth();
			selected_h=img.getHeight();
		} catch (IOException ex) {
			fatal_loading_error(
			"Import failed to load initial picture (file could not be read)",
			"failed to open initial pic" + ex.getMessage());
			return;
		}
		// sort names...
		Arrays.sort(_file_names);
		
		// actual loading
		DiFile[] dicom_files=new DiFile[_file_names.length];
		
		// Loading state and start message go out before the grid exists; the grid is set later,
		// from the first good slice.
		_is.set_state(ImageStack.STATE_LOADING);
		_is.send_message(ImageStack.M_LOADING_START, null);
		
		// The array is registered now and filled slot by slot as the loop runs.
		_is.set_di_files(dicom_files);
		// init dicominfo:
		di_info._slope=1;
		// A slope of 1 and an intercept of 0 make stored voxel values equal the raw pixel bytes.
		di_info._intercept=0;
		// init progress bar:
		if (rst!=null) rst.init_progress_measure("importing images ...", 0, _file_names.length, 0);
		int voxel_counter=0;
		boolean grid_created=false;
	
		// try to read from all these files
		try {
			// init reader with the first file...
			ImageInputStream iis=ImageIO.createImageInputStream(first_file);
			Iterator<ImageReader> readers=ImageIO.getImageReaders(iis);

			// read in all files
			final ImageReader reader=readers.next();
			// One reader, taken from the first file's stream, is reused for every file by giving
			// it a fresh stream through setInput.
			iis.close();
	    	for (int i=0; i<_file_names.length; i++) {
	    		String file_name=_file_names[i];
	    		YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "importing "+ file_name);
	    		// init dicom file for this file
	    		DiFile df=new DiFile(DiFile.ENDIAN_LITTLE, DiFile.VR_EXPLICIT );
	    		HashMap<Integer, DiDataElement> data_elements=df.get_data_elements();
	    		// Every slice gets the same two elements, group 0x0020 with elements 13 and 14,
	    		// and the values "100" and "101".
	    		DiDataElement de=new DiDataElement(
	    				0x0020, 13, 0x5549, (new String("100")).getBytes());
	    		data_elements.put(de.get_tag(),de);
	    		de=new DiDataElement(
	    				0x0020, 14, 0x5549, (new String("101")).getBytes());
	    		data_elements.put(de.get_tag(),de);
	    		// put this difile into voxelcube
	    		dicom_files[i]=df;
	    		// Example: for 512x512 slices, slice 2 starts at 2*512*512 = 524288. A skipped
	    		// slice leaves its block unwritten.
	    		voxel_counter=i*selected_w*selected_h;

				BufferedImage img;
				try {
					// open input file
					File file=new File(_base_dir_name+File.separator+file_name);

					iis=ImageIO.createImageInputStream(file);
		    		reader.setInput(iis, true);

			    	try {
			    		img=reader.read(0);
			    	} finally {
			    		// The per-file stream is closed whether read succeeds or throws.
			    		if (iis!=null) iis.close();
			    	}
			    	if (img==null) {
						YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "failed to open!");
						// continue also skips the progress update and messages at the end of the
						// loop body for this slice.
						continue;
			    	} else {
			    		int w=img.getWidth();
						int h=img.getHeight();
						if (w!=selected_w || h!=selected_h) {
							YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "wrong resolution - aborting!");
							continue;
						}
						// The grid is created, sized w x h x file count, when the first slice reads
						// successfully.
						if (!grid_created) {
							grid_created=true;
							// init slices
							di_info._max_voxel_value=256;
							// A window of 256 centered at 128 covers the 0..255 byte range the
							// pixels are masked to.
							di_info._w_width=256;
							di_info._w_center=128;
							vc=ImageStack.create_voxel_cube_instance(w, h, _file_names.length);
							
							_is.set_grid(vc);
							di_info._pixel_spacing[0]=_spacing[0];
							di_info._pixel_spacing[1]=_spacing[1];
							di_info._pixel_spacing[2]=_spacing[2];
							// Sent after set_grid so listeners see the new grid with its spacing.
							_is.send_message(ImageStack.M_VC_SPACING_CHANGED, null);
						}
						// read actual data
						int[] pixels=new int[w*h];
						// Crop keeps pixels inside a circle centered at (h/2, h/2) with radius
						// (h-2*border)/2, using h for both axes. Example: h=512, border 6 gives
						// radius 250 and dist_sqr 62500; (256,10) gives 246*246=60516 and is kept,
						// while (256,5) gives 63001 and is set to 0.
						if (_crop) {
							int half_h=h/2;
							int dist_sqr=(h-2*_crop_border)/2*((h-2*_crop_border)/2);
							int idx=0;
							for (int y=0; y<h; y++) {
								int dist_y_sqr=(half_h-y)*(half_h-y);
								for (int x=0; x<w; x++) {
									if (dist_y_sqr+(half_h-x)*(half_h-x)<dist_sqr) {
										// Masking with 0xff keeps the lowest 8 bits of the packed
										// RGB value, which is the blue channel, in 0..255.
										pixels[idx]=(img.getRGB(x, y)&0x000000ff);
										// voxel_counter is set to i*w*h at the start of each slice
										// and runs through it.
										vc.set(voxel_counter++, (pixels[idx++]));
									} else {
										pixels[idx]=0;
										vc.set(voxel_counter++, (pixels[idx++]));
									}
								}
							}
						} else {
							int idx=0;
							for (int y=0; y<h; y++) {
								for (int x=0; x<w; x++) {
									pixels[idx]=(img.getRGB(x, y)&0x000000ff);
									vc.set(voxel_counter++, (pixels[idx++]));
								}
							}
						}
			    	}
				} catch (IOException ex) {	// import image
					// A read error on one file is reported and the loop goes on with the next
					// file.
					YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "ImageStack::import " + ex.getMessage());
				}
				// The first-image message follows slice 0 only when that slice was not skipped.
				if (i==0) _is.send_message(ImageStack.M_LOADING_FIRST_IMAGE, null);
	    		if (rst!=null) rst.set_progress_val(i+1);
	    		_is.send_message(ImageStack.M_LOADING_NEW_IMAGE, null);
			}
		} catch (IOException ex) {	// init reader
			// Reached only for errors opening or closing the first file's stream, since per-file
			// errors are caught inside the loop.
			fatal_loading_error("ImageStackIO::import_images failed to load picture", "import_images failed to load picture "+ ex.getMessage());
			return;
		}
		// Marked loaded even if some slices were skipped.
		_is.set_state(ImageStack.STATE_LOADED);
		// clean up
		System.gc();
		System.gc();
		System.gc();
		// The info carries the sorted names and the probed size.
		_is.send_message(
			ImageStack.M_LOADING_END,
			new ImagesLoadInfo(_base_dir_name, _file_names, selected_w, selected_h, _spacing[0], _spacing[1], _spacing[2], _crop, _crop_border));
	}

}
