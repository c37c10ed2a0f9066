package main.tools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.border.TitledBorder;

import main.MasterControl;
import main.Message;
import main.YDialogs;
import main.view3d.LightEditor;
import main.view3d.LightEditor3D;
import main.view3d.LightModel;
import main.view3d.LightSettings;

import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

/**
 * The "lights" page: one LightEditor tab per light of MasterControl.get_lights(), kept in step with
 * it, and one direction preview shared by all editors that shows the light of the selected tab.
 * Needs the 3D view, which the preview follows.
 */
public final class ToolLighting extends JPanel implements YObserverWantsAWTThread
{
	private final JTabbedPane _jtp_lights = new JTabbedPane();
	private LightEditor3D _editor_3d;

	public void initialize()
	{
		_editor_3d = new LightEditor3D(null);
		_editor_3d.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"Direction settings and preview", TitledBorder.CENTER, TitledBorder.TOP));

		JButton jb_new = new JButton("new light");
		jb_new.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				YDialogs.light_dialog(null);
			}
		});

		_jtp_lights.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				show_selected();
			}
		});

		LightSettings lights = MasterControl.get_lights();
		for (LightModel m : lights.values())
			add_editor(m);

		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT));
		north.add(jb_new);

		setLayout(new BorderLayout());
		add(north, BorderLayout.NORTH);
		add(_editor_3d, BorderLayout.WEST);
		add(_jtp_lights, BorderLayout.CENTER);

		lights.addObserver(this, "ToolLighting.initialize()");
	}

	private void add_editor(LightModel m)
	{
		_jtp_lights.addTab(m.get_name(), new LightEditor(m, _editor_3d));
		// A new editor takes over the preview, so it is given back to the selected one.
		show_selected();
	}

	private void show_selected()
	{
		LightEditor le = (LightEditor) _jtp_lights.getSelectedComponent();
		if (le != null)
			le.set_editor_3d(_editor_3d);
		else
			_editor_3d.set_model(null);
	}

	@Override
	public void update(YObservable o, Message m)
	{
		if (m._type == LightSettings.M_LIGHT_ADDED)
			add_editor((LightModel) m._obj);
		else if (m._type == LightSettings.M_LIGHT_REMOVED)
		{
			for (int i = 0; i < _jtp_lights.getTabCount(); i++)
				if (((LightEditor) _jtp_lights.getComponentAt(i))._model == m._obj)
				{
					_jtp_lights.removeTabAt(i);
					break;
				}
			show_selected();
		}
		else if (m._type == LightSettings.M_LIGHTS_CLEARED)
		{
			_jtp_lights.removeAll();
			show_selected();
		}
	}
}
