package raycaster.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import main.Segment;

import raycaster.gui.SegmentService;

/**
 * Mock class for the connection to the MasterControl
 *
 * 
 */
public class SegmentRetrieverMock extends SegmentRetriever
{

	private List<Segment> _segment_list;


	/**
	 * Stores the given segments, preceded by the all-voxels segment.
	 */
	public SegmentRetrieverMock(Segment... segments)
	{
		_segment_list = new ArrayList<Segment>();
		_segment_list.addAll(Arrays.asList(segments));
		// Inserted at index 0, so the all-voxels segment wins over a given segment with the same
		// name.
		_segment_list.add(0, SegmentService.ALL_VOXELS_SEGMENT);
	}
	
	@Override
	public Segment segment_for_name(String name)
	{
		for(Segment segment : _segment_list)
		{
			String segment_name = segment.get_name();
			if(segment_name.equals(name))
			{
				return segment;
			}
		}
		// An unknown name throws IllegalArgumentException rather than returning null.
		throw new IllegalArgumentException("Name " + name + " was not found");	
	}
}
