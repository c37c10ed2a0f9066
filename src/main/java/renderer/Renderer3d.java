package renderer;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;

import main.view3d.Viewport3d;

import misc.messages.YObserver;

/**
 * Base of the 3D renderers. A renderer puts its scene into its own branch group, which the
 * viewport hangs into the scene given by the scene id.
 */
public abstract class Renderer3d implements YObserver
{
	protected final Viewport3d _v3d;
	private final int _scene_id;
	protected final BranchGroup _bg;
	protected boolean _visible;

	public Renderer3d(Viewport3d v3d, int scene_id)
	{
		_v3d = v3d;
		_scene_id = scene_id;
		_visible = false;

		_bg = new BranchGroup();
		// Children are added and removed while the group is live, the group itself is detached
		// when hidden, and the viewport reads its world transform.
		_bg.setCapability(BranchGroup.ALLOW_DETACH);
		_bg.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		_bg.setCapability(Group.ALLOW_CHILDREN_WRITE);
		_bg.setCapability(Group.ALLOW_CHILDREN_READ);
		_bg.setCapability(Node.ALLOW_PARENT_READ);
		_bg.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
	}

	public int get_scene_id()
	{
		return _scene_id;
	}

	public BranchGroup get_group()
	{
		return _bg;
	}

	public boolean is_visible()
	{
		return _visible;
	}

	/**
	 * Showing attaches the group to the viewport and builds the scene; hiding removes the group
	 * and frees the scene's resources. Only a real change does anything.
	 */
	public void set_visible(boolean visible)
	{
		if (!_visible && visible)
		{
			_visible = true;
			_v3d.add_renderer(this);
			create_scene();
		}
		else if (_visible && !visible)
		{
			_visible = false;
			_v3d.rem_renderer(this);
			// The viewport forgets its renderers when a new volume is loaded, so the group may
			// still hang in the scene.
			_bg.detach();
			free_ressources();
		}
	}

	public abstract void create_scene();

	public void free_ressources()
	{
	}
}
