/*
 * Holds what is needed to redo an image-stack import: base directory, slice file names, x/y/z
 * spacing, and the crop flag and border. The full constructor copies the names, computes a small
 * checksum, and builds the quick-load menu label and HTML description. save writes every field
 * under fixed or indexed Preferences keys after the superclass's own keys, and load reads them
 * back from _prefs with defaults. An instance made by the no-argument constructor only has its
 * type set, so load must fill it before use.
 */
package loader;

import java.util.prefs.Preferences;

import main.MenuBar;

import misc.helper.Helper;

public class ImagesLoadInfo extends QuickLoadInfo {
	/**
	 * These strings are the stored keys; changing one leaves values saved under the old key
	 * unreadable.
	 */
	static public String
		PREF_FILE_NAME_NUMBER	="FileNameNumber",
		PREF_FILE_NAME			="FileName",
		PREF_SPACING_X			="SpaxingX",
		PREF_SPACING_Y			="SpaxingY",
		PREF_SPACING_Z			="SpaxingZ",
		PREF_CROP				="Crop",
		PREF_CROP_BORDER		="CropBorder";
	
	///////////////////////////////////////////////////////////////////////////////////////////////////	
	
    protected String[]								_file_names;
    /**
     * Spacing in x, y, z order at indices 0, 1, 2.
     */
    protected double[]								_spacing=new double[3];
    protected boolean 								_crop;
    protected int									_crop_border;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////	
    
    public ImagesLoadInfo() {
    	_type_string="IMAGES";
    	_type=new ImagesType();
    }
    
    public ImagesLoadInfo(String base_dir, String[] file_names, int dim_x, int dim_y, double sp_x, double sp_y, double sp_z, boolean crop, int crop_border) {
    	// The z dimension is the file count, one slice per file.
    	super(base_dir, dim_x, dim_y, file_names.length);
    	_type_string="IMAGES";
    	_file_names=new String[file_names.length];
    	_spacing[0]=sp_x;
    	_spacing[1]=sp_y;
    	_spacing[2]=sp_z;
    	_crop=crop;
    	_crop_border=crop_border;
    	for (int i=0; i<file_names.length; i++) {
    		_file_names[i]=new String(file_names[i]);
    	}
   		// Runs after _crop and _crop_border are set, because the checksum folds them in.
   		calc_checksum();

   		// Uses the first name, so file_names must not be empty.
   		_quick_load_str=Helper.truncate_file_name(_file_names[0], MenuBar.MAX_MENU_FILE_NAME_LENGTH);
   		_quick_load_descr="<html>"+
   		"Type: "+_type_string+"<br/>"+
   		"Base Dir: "+_base_dir+"<br/>"+
   		"Loaded at "+_date+"<br/>"+
   		"Dim: "+_dim_x+" x "+_dim_y+" x "+_dim_z+"<br/>"+
   		"</html>";
   		_type=new ImagesType();
    }
    
    /**
     * Sums each name's last character, plus the second-to-last when the name is longer than 2 and
     * the third-to-last when longer than 3; an empty name throws. Example: "a01" gives 49+48=97
     * and "a02" gives 50+48=98, so 195; crop adds 47 and a border of 5 adds 5, giving 247 mod
     * 65521 = 247.
     */
    private void calc_checksum() {
    	long sum=0;
    	for (int i=0; i<_file_names.length; i++) {
    		int len=_file_names[i].length();
    		sum+=(long)_file_names[i].charAt(len-1);
    		if (len>2) sum+=(long)_file_names[i].charAt(len-2);
    		if (len>3) sum+=(long)_file_names[i].charAt(len-3);
    	}
    	if (_crop) sum+=47;
    	sum+=_crop_border;
    	_check_sum=(int)(sum%65521);
    }

    /**
     * Returns a new empty instance, not a copy of this one's fields.
     */
    public QuickLoadInfo clone() {
    	return new ImagesLoadInfo();
    }
    
    /**
     * Reads the count, then names under "FileName0", "FileName1" and so on; a missing name becomes
     * "", spacing defaults to 1, crop to false, border to 0.
     */
    public void load() {
    	int length=_prefs.getInt(PREF_FILE_NAME_NUMBER, 0);
    	_file_names=new String[length];
    	for (int j=0; j<length; j++) {
    		_file_names[j]=_prefs.get(PREF_FILE_NAME+j, "");
    	}
    	_spacing[0]=_prefs.getDouble(PREF_SPACING_X, 1);
    	_spacing[1]=_prefs.getDouble(PREF_SPACING_Y, 1);
    	_spacing[2]=_prefs.getDouble(PREF_SPACING_Z, 1);
    	_crop=_prefs.getBoolean(PREF_CROP, false);
    	_crop_border=_prefs.getInt(PREF_CROP_BORDER, 0);
    }
    
    public void save(Preferences prefs) {
    	super.save(prefs);
        prefs.putInt(PREF_FILE_NAME_NUMBER, _file_names.length);
        for (int i=0; i<_file_names.length; i++) {
        	prefs.put(PREF_FILE_NAME+i, _file_names[i]);
        }
        prefs.putDouble(PREF_SPACING_X, _spacing[0]);
        prefs.putDouble(PREF_SPACING_Y, _spacing[1]);
        prefs.putDouble(PREF_SPACING_Z, _spacing[2]);
        prefs.putBoolean(PREF_CROP, _crop);
        prefs.putInt(PREF_CROP_BORDER, _crop_border);
    }
}
