package raycaster.settings;

import misc.Assertions;
import misc.grid.filter.CubicFilter;
import misc.grid.filter.FilterOptions;
import misc.grid.filter.FilterType;

/**
 *  Simple filter and filter options container class.
 *
 */
public class FilterSettings {

	private FilterType _filter_type;
	private FilterSpecificSettings _filter_options = null;

	/**
	 * Empty constructor since I use Betwixt.
	 */
	public FilterSettings()
	{
		
	}
	
	public FilterSettings(FilterType type)
	{
		_filter_type = type;
	}
	
	public FilterType get_filter_type() {
		return _filter_type;
	}

	public void set_filter_type(FilterType filter_type) {
		_filter_type = filter_type;
	}

	public FilterSpecificSettings get_filter_options() {
		return _filter_options;
	}

	public void set_filter_options(FilterSpecificSettings filter_options) {
		Assertions.assertNotNull(filter_options);
		_filter_options = filter_options;
	}
	
	/**
	 * Creates the String representation of this FilterSettings.
	 * The filter name is first and - if it exists - is followed by
	 * the Options String for the concrete Filter. 
	 */
	public String toString() {
		// Needs a filter type. A settings object built with the empty constructor and never given
		// one throws NullPointerException here.
		String filter_type = _filter_type.toString();
		// Options are appended directly after the type text. For example, cubic options 1 and 2
		// add "(1.000000, 2.000000)".
		String filter_options = _filter_options == null ? "" : _filter_options.toString();
		return filter_type + filter_options;	
	}
	
	/**
	 * Parses a String representation of FilterSettings in order to get
	 * a FilterSettings object again. Should be the opposite of toString().
	 * @param value
	 * @return
	 */
	public static FilterSettings fromString(String value)
	{
		FilterSettings settings = new FilterSettings();
		
		// Everything before the first "(" is the filter name. The rest, parentheses included, is
		// the options string.
		int index_of_options_string = value.indexOf("(");	
		boolean has_filter_options = (index_of_options_string != -1);
		
		String filter_name = has_filter_options 
							? value.substring(0,index_of_options_string) 
							: value;

		// create the enum representation
		FilterType filter_type = get_filter_type(filter_name);
		settings.set_filter_type(filter_type);
				
		if(has_filter_options)
		{
			// filter options exist
			String filter_options_as_string = value.substring(index_of_options_string);
			// Only CUBIC options are parsed; an options string after any other type is ignored.
			switch (filter_type) 
			{
				case CUBIC:
					settings.set_filter_options(new CubicFilterSettings(filter_options_as_string));
				break;
			}
				
		}
		return settings;
	}
	
	/**
	 * Compensate for name changes in the FilterType enum
	 * @param filter_name
	 * @return
	 */
	private static FilterType get_filter_type(String filter_name) {
		FilterType filter_type;
		// Legacy names map to the renamed constants. Any other name must equal a constant exactly,
		// or valueOf throws IllegalArgumentException.
		if(filter_name.equals("NEARESTNEIGHBOUR"))
		{
			filter_type = FilterType.NEAREST_NEIGHBOUR;
		}
		else if(filter_name.equals("SINC"))
		{
			filter_type = FilterType.WINDOWED_SINC;
		}
		else
		{
			filter_type = Enum.valueOf(FilterType.class, filter_name);
		}
		return filter_type;
	}

	/**
	 * FilterSpecificSettings Interface is the way we support
	 * several filter options for different filters.
	 * Every special kind of filter option must implement this 
	 * interface and must create the appropriate misc.grid.filter.FilterOptions
	 * object.
	 */
	public interface FilterSpecificSettings
	{
		public FilterOptions toFilterOptions();
	}
	
	public static class CubicFilterSettings implements FilterSpecificSettings
	{
		private float _b;
		private float _c;
		
		public CubicFilterSettings(float b, float c)
		{
			_b = b;
			_c = c;
		}
		
		public float get_b() {
			return _b;
		}
		public void set_b(float b) {
			_b = b;
		}
		public float get_c() {
			return _c;
		}
		public void set_c(float c) {
			_c = c;
		}

		/**
		 * Expects "(b, c)": the first and last characters are dropped and the rest is split on
		 * comma plus space. So "(1.000000, 2.000000)" gives b = 1 and c = 2. Fewer than two parts
		 * or unparsable numbers throw.
		 */
		public CubicFilterSettings(String string_representation)
		{
			// The contents in the braces define the actual content of this FilterSpecificSettings object.
			String string_representation_without_braces = string_representation.substring(1, string_representation.length() - 1);
			String[] values = string_representation_without_braces.split(", ");
			_b = Float.parseFloat(values[0]);
			_c = Float.parseFloat(values[1]);
		}
		
		@Override
		public String toString()
		{
				return String.format(java.util.Locale.ROOT, "(%f, %f)", _b, _c);
		}

		@Override
		public CubicFilter.CubicFilterOptions toFilterOptions() {
			
			return new CubicFilter.CubicFilterOptions(_b,_c);
		}

		
		
	}



}
