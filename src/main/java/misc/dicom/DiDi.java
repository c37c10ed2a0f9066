/*
 * Maps DICOM tags to a description and a value representation packed as two chars. Both maps are
 * filled once in the static block from a text table. DiDataElement calls get_vr when a stream has
 * implicit VR and get_tag_descr when it prints an element. Tags not in the table fall back by
 * pattern: element 0000 means a group length with VR UL, and an odd group means a private tag.
 * Anything else is an unknown tag with VR UN.
 */
package misc.dicom;

import java.util.HashMap;

/**
 * A small DICOM data dictionary: a description and the value representation of the tags the
 * program reads or shows. The VR is needed for files with implicit VR, which do not store it.
 */
public final class DiDi {
	/** Tag in hex, VR, description. "na" marks the items and delimiters, which have no VR. */
	private static final String[] ENTRIES = {
		"00020000 UL File Meta Information Group Length",
		"00020001 OB File Meta Information Version",
		"00020002 UI Media Storage SOP Class UID",
		"00020003 UI Media Storage SOP Instance UID",
		"00020010 UI Transfer Syntax UID",
		"00020012 UI Implementation Class UID",
		"00020013 SH Implementation Version Name",
		"00020016 AE Source Application Entity Title",

		"00080005 CS Specific Character Set",
		"00080008 CS Image Type",
		"00080012 DA Instance Creation Date",
		"00080013 TM Instance Creation Time",
		"00080016 UI SOP Class UID",
		"00080018 UI SOP Instance UID",
		"00080020 DA Study Date",
		"00080021 DA Series Date",
		"00080022 DA Acquisition Date",
		"00080023 DA Content Date",
		"00080030 TM Study Time",
		"00080031 TM Series Time",
		"00080032 TM Acquisition Time",
		"00080033 TM Content Time",
		"00080050 SH Accession Number",
		"00080060 CS Modality",
		"00080064 CS Conversion Type",
		"00080070 LO Manufacturer",
		"00080080 LO Institution Name",
		"00080090 PN Referring Physician's Name",
		"00081010 SH Station Name",
		"00081030 LO Study Description",
		"0008103E LO Series Description",
		"00081090 LO Manufacturer's Model Name",
		"00081140 SQ Referenced Image Sequence",
		"00081150 UI Referenced SOP Class UID",
		"00081155 UI Referenced SOP Instance UID",

		"00100010 PN Patient's Name",
		"00100020 LO Patient ID",
		"00100030 DA Patient's Birth Date",
		"00100040 CS Patient's Sex",
		"00101010 AS Patient's Age",
		"00101020 DS Patient's Size",
		"00101030 DS Patient's Weight",

		"00180010 LO Contrast/Bolus Agent",
		"00180015 CS Body Part Examined",
		"00180050 DS Slice Thickness",
		"00180060 DS KVP",
		"00180080 DS Repetition Time",
		"00180081 DS Echo Time",
		"00180088 DS Spacing Between Slices",
		"00181020 LO Software Versions",
		"00181030 LO Protocol Name",
		"00181100 DS Reconstruction Diameter",
		"00181120 DS Gantry/Detector Tilt",
		"00181150 IS Exposure Time",
		"00181151 IS X-Ray Tube Current",
		"00181152 IS Exposure",
		"00181210 SH Convolution Kernel",
		"00185100 CS Patient Position",

		"0020000D UI Study Instance UID",
		"0020000E UI Series Instance UID",
		"00200010 SH Study ID",
		"00200011 IS Series Number",
		"00200012 IS Acquisition Number",
		"00200013 IS Instance Number",
		"00200020 CS Patient Orientation",
		"00200032 DS Image Position (Patient)",
		"00200037 DS Image Orientation (Patient)",
		"00200052 UI Frame of Reference UID",
		"00201040 LO Position Reference Indicator",
		"00201041 DS Slice Location",
		"00204000 LT Image Comments",

		"00280002 US Samples per Pixel",
		"00280004 CS Photometric Interpretation",
		"00280006 US Planar Configuration",
		"00280008 IS Number of Frames",
		"00280010 US Rows",
		"00280011 US Columns",
		"00280030 DS Pixel Spacing",
		"00280034 IS Pixel Aspect Ratio",
		"00280100 US Bits Allocated",
		"00280101 US Bits Stored",
		"00280102 US High Bit",
		"00280103 US Pixel Representation",
		"00280106 US Smallest Image Pixel Value",
		"00280107 US Largest Image Pixel Value",
		"00280120 US Pixel Padding Value",
		"00281050 DS Window Center",
		"00281051 DS Window Width",
		"00281052 DS Rescale Intercept",
		"00281053 DS Rescale Slope",
		"00281054 LO Rescale Type",
		"00281055 LO Window Center & Width Explanation",
		"00282110 CS Lossy Image Compression",
		"00283000 SQ Modality LUT Sequence",

		"7FE00010 OW Pixel Data",

		"FFFEE000 na Item",
		"FFFEE00D na Item Delimitation Item",
		"FFFEE0DD na Sequence Delimitation Item",
	};

	/**
	 * Packed like the table entries and used only for the fallback answers of get_vr.
	 */
	private static final int VR_UL = 'U' << 8 | 'L', VR_UN = 'U' << 8 | 'N';

	/**
	 * Both maps are keyed by the full 32-bit tag; tags of group FFFE are above Integer.MAX_VALUE
	 * and so are stored as negative Integers, the same values DiDataElement.get_tag returns.
	 */
	private static final HashMap<Integer, String> _descriptions = new HashMap<Integer, String>();
	private static final HashMap<Integer, Integer> _vrs = new HashMap<Integer, Integer>();

	static {
		for(String entry : ENTRIES) {
			// parseUnsignedInt is needed because FFFEE000 does not fit a signed int; it yields the
			// same 32 bits as a negative int.
			int tag = Integer.parseUnsignedInt(entry.substring(0, 8), 16);
			// Chars 9 and 10 are the two VR letters after the first space, packed high byte first;
			// the "na" rows therefore store 'n' << 8 | 'a' rather than 0.
			_vrs.put(tag, entry.charAt(9) << 8 | entry.charAt(10));
			// The description starts at index 12, after the eight hex digits, a space, the VR and
			// another space.
			_descriptions.put(tag, entry.substring(12));
		}
	}

	/**
	 * No instances are made; all access goes through the static methods.
	 */
	private DiDi() {
	}

	/**
	 * Description of a tag (group in the high 16 bits). Element 0000 of any group is its group
	 * length; tags of odd groups are private.
	 */
	public static String get_tag_descr(int tag) {
		// A table entry wins over the patterns below, so (0002,0000) gets its own description.
		String descr = _descriptions.get(tag);
		if(descr != null) return descr;
		// Checked before the odd-group test, so (0009,0000) is reported as Group Length, not
		// Private Tag.
		if((tag & 0xffff) == 0) return "Group Length";
		// Bit 16 is the lowest bit of the group number, set for odd groups such as 0009.
		if((tag & 0x10000) != 0) return "Private Tag";
		return "Unknown Tag";
	}

	/**
	 * VR of a tag, packed high byte first ('U' << 8 | 'S'). Tags not in the dictionary give UN,
	 * group lengths UL.
	 */
	public static int get_vr(int tag) {
		// A table entry wins here too, so (0002,0000) returns the UL given in the table.
		Integer vr = _vrs.get(tag);
		if(vr != null) return vr;
		// Any other element 0000 is taken to be a 4-byte group length.
		if((tag & 0xffff) == 0) return VR_UL;
		// Unknown tags get UN, which DiDataElement shows as text only when its bytes are
		// printable.
		return VR_UN;
	}
}
