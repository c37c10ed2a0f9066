package raycaster.settings;

import main.MasterControl;
import main.Segment;

import raycaster.gui.SegmentService;

/**
 * Facilitates retrieving segments from MasterControl. Exists to make it possible
 * to use the Factory that needs this functionality without needing MasterControl.
 */
public class SegmentRetriever
{

	/**
	 * Finds the segment in the image stack whose name is this
	 * @param name the name of the segment that is being searched.
	 * @return the Segment, if found.
	 */
	public Segment segment_for_name(String name)
	{
		// The all-voxels name is answered with the shared constant without touching MasterControl.
		// Any other name needs a loaded image stack.
		if (name.equals(SegmentService.ALL_VOXELS_SEGMENT.get_name()))
			return SegmentService.ALL_VOXELS_SEGMENT;
		else
			return MasterControl.get_is().get_segment(name);
	}
}
