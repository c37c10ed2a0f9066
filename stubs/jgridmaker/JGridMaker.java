/*
 * Stand-in for the outside library "jgridmaker" (an HTML-table layout for Swing), which no
 * package registry serves. It covers what this program uses: table/tr/td/colgroup/col, nested
 * tables, "::key::" cells for components and plain text cells for labels, on a GridBagLayout.
 */
package jgridmaker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridBagLayoutInfo;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;

/**
 * Lays out a container from an HTML table string. Percent widths and heights become GridBag
 * weights; fill, anchor, align, colspan, rowspan and cellpadding act on the cells, margin and
 * border on a table, bgcolor on the text cells of a row. Other attributes are ignored.
 */
public class JGridMaker
{
	private static final Logger logger = Logger.getLogger(JGridMaker.class);

	/** Logs the time spent in all make_grid calls so far after each call. */
	public static boolean REPORT_TOTAL_TIME = false;

	private static long _total_nanos = 0;

	private static final Pattern TAG = Pattern.compile("<(/?)(\\w+)([^>]*?)(/?)>");
	private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*['\"]?([^'\"\\s>]*)");
	private static final Pattern KEY = Pattern.compile("::(.+)::");

	/** The panel of one table; setEnabled of a GMPanel walks through these. */
	static final class Table extends JPanel
	{
		Table()
		{
			super(new TableLayout());
			setOpaque(false);
		}
	}

	/**
	 * A GridBagLayout that, like an HTML table, keeps the preferred sizes of the cells when space is
	 * short and takes the missing space from the weighted (percent) columns and rows; GridBagLayout
	 * itself would drop every cell, text fields too, to its minimum size.
	 */
	private static final class TableLayout extends GridBagLayout
	{
		private boolean _arranging = false;

		@Override
		protected void arrangeGrid(Container parent)
		{
			_arranging = true;
			super.arrangeGrid(parent);
			_arranging = false;
		}

		@Override
		protected GridBagLayoutInfo getLayoutInfo(Container parent, int sizeflag)
		{
			return super.getLayoutInfo(parent, _arranging ? PREFERREDSIZE : sizeflag);
		}
	}

	/** One element of the parsed string: tag, attributes and children (elements or text). */
	private static final class El
	{
		final String _tag;
		final HashMap<String, String> _at = new HashMap<String, String>();
		final List<Object> _kids = new ArrayList<Object>();

		El(String tag, String attrs)
		{
			_tag = tag;
			final Matcher m = ATTR.matcher(attrs);
			while (m.find())
				_at.put(m.group(1).toLowerCase(), m.group(2).toLowerCase());
		}

		List<El> children(String tag)
		{
			final List<El> l = new ArrayList<El>();
			for (Object o : _kids)
				if (o instanceof El && ((El) o)._tag.equals(tag))
					l.add((El) o);
			return l;
		}
	}

	/**
	 * Replaces the content of target (of its content pane for windows) by the table in html. The
	 * map gives the components of the "::key::" cells.
	 */
	public static void make_grid(Container target, String html, Map<String, ? extends Component> map)
	{
		final long start = System.nanoTime();
		final Container c = target instanceof RootPaneContainer ? ((RootPaneContainer) target).getContentPane() : target;
		final El table = parse(html).children("table").get(0);
		final Table panel = build_table(table, map);

		c.removeAll();
		c.setLayout(new TableLayout());
		final GridBagConstraints gc = new GridBagConstraints();
		gc.fill = fill(table._at.get("fill"), table._at.containsKey("width"), table._at.containsKey("height"));
		gc.weightx = fills_x(gc.fill) ? 1 : 0;
		gc.weighty = fills_y(gc.fill) ? 1 : 0;
		gc.anchor = anchor(table._at.get("anchor"), table._at.get("align"));
		c.add(panel, gc);
		c.validate();

		_total_nanos += System.nanoTime() - start;
		if (REPORT_TOTAL_TIME)
			logger.info("JGridMaker total time: " + _total_nanos / 1000000 + " ms");
	}

	/** Sets the enabled state of the cells of c, through the nested tables. */
	static void enable_cells(Container c, boolean enabled)
	{
		for (Component k : c.getComponents())
		{
			k.setEnabled(enabled);
			if (k instanceof Table)
				enable_cells((Table) k, enabled);
		}
	}

	/** Tags to an element tree; col is an empty element, stray closing tags are skipped. */
	private static El parse(String html)
	{
		final LinkedList<El> stack = new LinkedList<El>();
		stack.push(new El("", ""));
		final Matcher m = TAG.matcher(html);
		int pos = 0;
		while (m.find())
		{
			stack.peek()._kids.add(html.substring(pos, m.start()));
			pos = m.end();
			final String tag = m.group(2).toLowerCase();
			if (m.group(1).isEmpty())
			{
				final El el = new El(tag, m.group(3));
				stack.peek()._kids.add(el);
				if (!tag.equals("col") && m.group(4).isEmpty())
					stack.push(el);
			}
			else
				for (El open : stack)
					if (open._tag.equals(tag))
					{
						while (stack.pop() != open)
							;
						break;
					}
		}
		return stack.getLast();
	}

	private static Table build_table(El table, Map<String, ? extends Component> map)
	{
		final Table p = new Table();
		final int pad = num(table._at.get("cellpadding"), 0);
		final int margin = num(table._at.get("margin"), 0);
		final int border = num(table._at.get("border"), 0);
		p.setBorder(BorderFactory.createCompoundBorder(border > 0 ? BorderFactory.createLineBorder(Color.GRAY, border) : null,
				BorderFactory.createEmptyBorder(margin, margin, margin, margin)));

		final List<El> cols = table.children("col");
		for (El group : table.children("colgroup"))
			cols.addAll(group.children("col"));

		final List<Component> comps = new ArrayList<Component>();
		final List<GridBagConstraints> cons = new ArrayList<GridBagConstraints>();
		final HashSet<Point> taken = new HashSet<Point>();
		boolean weighted_x = false, weighted_y = false;
		int row = 0;
		for (El tr : table.children("tr"))
		{
			int col = 0;
			for (El td : tr.children("td"))
			{
				while (taken.contains(new Point(col, row)))
					col++;
				final GridBagConstraints gc = new GridBagConstraints();
				gc.gridx = col;
				gc.gridy = row;
				gc.gridwidth = num(td._at.get("colspan"), 1);
				gc.gridheight = num(td._at.get("rowspan"), 1);
				gc.insets = new Insets(pad, pad, pad, pad);
				gc.weightx = pct(td._at.containsKey("width") || col >= cols.size() ? td._at.get("width") : cols.get(col)._at.get("width"));
				gc.weighty = pct(attr(td, tr, "height"));
				gc.fill = fill(attr(td, tr, "fill"), false, false);
				gc.anchor = anchor(attr(td, tr, "anchor"), attr(td, tr, "align"));
				comps.add(content(td, tr, map, gc));
				cons.add(gc);
				for (int x = col; x < col + gc.gridwidth; x++)
					for (int y = row; y < row + gc.gridheight; y++)
						taken.add(new Point(x, y));
				weighted_x |= gc.weightx > 0;
				weighted_y |= gc.weighty > 0;
				col += gc.gridwidth;
			}
			row++;
		}
		// A sized table whose cells carry no weights shares its extra space evenly, as in HTML.
		for (int i = 0; i < comps.size(); i++)
		{
			final GridBagConstraints gc = cons.get(i);
			if (!weighted_x && table._at.containsKey("width"))
				gc.weightx = 1;
			if (!weighted_y && table._at.containsKey("height"))
				gc.weighty = 1;
			p.add(comps.get(i), gc);
		}
		return p;
	}

	/** A nested table, the component of "::key::", a label for other text, or an empty filler. */
	private static Component content(El td, El tr, Map<String, ? extends Component> map, GridBagConstraints gc)
	{
		final List<El> tables = td.children("table");
		if (!tables.isEmpty())
		{
			final El t = tables.get(0);
			final int f = fill(t._at.get("fill"), t._at.containsKey("width"), t._at.containsKey("height"));
			gc.fill = fill(null, fills_x(gc.fill) || fills_x(f), fills_y(gc.fill) || fills_y(f));
			return build_table(t, map);
		}
		final StringBuilder sb = new StringBuilder();
		for (Object o : td._kids)
			if (o instanceof String)
				sb.append(o);
		final String text = sb.toString().trim();
		final Matcher m = KEY.matcher(text);
		if (m.matches())
		{
			final Component c = map.get(m.group(1));
			if (c != null)
				return c;
			logger.warn("no component for cell ::" + m.group(1) + "::");
		}
		else if (!text.isEmpty())
		{
			final JLabel l = new JLabel(text);
			if (tr._at.containsKey("bgcolor"))
			{
				l.setOpaque(true);
				l.setBackground(Color.decode(tr._at.get("bgcolor")));
			}
			return l;
		}
		return Box.createGlue();
	}

	private static String attr(El td, El tr, String name)
	{
		return td._at.containsKey(name) ? td._at.get(name) : tr._at.get(name);
	}

	private static int num(String s, int def)
	{
		return s == null ? def : Integer.parseInt(s);
	}

	/** "40%" gives the weight 0.4; no value gives 0. */
	private static double pct(String s)
	{
		return s == null ? 0 : Double.parseDouble(s.replace("%", "")) / 100;
	}

	private static int fill(String fill, boolean x, boolean y)
	{
		x |= "horizontal".equals(fill) || "both".equals(fill);
		y |= "vertical".equals(fill) || "both".equals(fill);
		return x ? (y ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL) : (y ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE);
	}

	private static boolean fills_x(int fill)
	{
		return fill == GridBagConstraints.HORIZONTAL || fill == GridBagConstraints.BOTH;
	}

	private static boolean fills_y(int fill)
	{
		return fill == GridBagConstraints.VERTICAL || fill == GridBagConstraints.BOTH;
	}

	private static int anchor(String anchor, String align)
	{
		final String a = anchor != null ? anchor : "left".equals(align) ? "west" : "right".equals(align) ? "east" : "center";
		switch (a)
		{
			case "north": return GridBagConstraints.NORTH;
			case "south": return GridBagConstraints.SOUTH;
			case "east": return GridBagConstraints.EAST;
			case "west": return GridBagConstraints.WEST;
			case "northeast": return GridBagConstraints.NORTHEAST;
			case "northwest": return GridBagConstraints.NORTHWEST;
			case "southeast": return GridBagConstraints.SOUTHEAST;
			case "southwest": return GridBagConstraints.SOUTHWEST;
			default: return GridBagConstraints.CENTER;
		}
	}
}
