/*
 * Holds the settings of one light source for the 3D view and turns them into either a Java 3D
 * Light or a chain of software shaders. Every property is stored in Settings, keyed by this owner,
 * and position and focus are also kept as floats in _pos and _focus for geometric queries. Changes
 * come back through settings_changed, which sets one bit per kind of change, and
 * notifyObservers_now later sends one Message for each set bit. Setters that write several options
 * at once hold back notification with _ignore_changes and notify once at the end. When tracing is
 * on, the focus is run through the scene transform before directions are derived from it.
 */
package main.view3d;

import java.awt.Color;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Light;
import javax.media.j3d.PointLight;
import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import main.Message;
import main.YaDiV;

import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

public class LightModel
extends YObservable
implements SettingsOwner {
	/**
	 * Message ids sent by notifyObservers_now, one for each change flag below; each is registered
	 * once when the class is loaded.
	 */
	public static int M_POS_CHANGED
		= Message.register_message("light source position changed");
	public static final int M_FOCUS_CHANGED
		= Message.register_message("light focus position changed");
	public static final int M_COLOR_CHANGED
		= Message.register_message("light color changed");
	public static final int M_CONE_CHANGED
		= Message.register_message("light cone settings changed");
	public static final int M_TYPE_CHANGED
		= Message.register_message("light type changed");
	public static final int M_ACTIVITY_CHANGED
		= Message.register_message("light switched on/off");
	public static final int M_TRACING_CHANGED
		= Message.register_message("focus tracing switched on/off");
	public static final int M_ATTENUATION_CHANGED
		= Message.register_message("light attenuation changed");
	public static final int M_MARKER_VISIBILITY
		= Message.register_message("light marker visibility changed");
	
	/**
	 * Each register call returns the String key under which the value is stored; settings_changed
	 * later matches the reported name against these fields by identity.
	 */
	public static String OPT_IS_ACTIVE =
		Settings.register_bool_opt(LightModel.class,
		    "light on",
		    "whether this light is shinig",
		    true);
	public static String OPT_IS_TRACING =
		Settings.register_bool_opt(LightModel.class,
			"trace focus",
			"whether the focus coordinates are subject to the scene's rotation",
			false);
	public static final String OPT_TYPE =
		Settings.register_enum_opt(LightModel.class,
			"type",
			"The type of the light source",
			LightType.directional);
	public static String OPT_POS_X =
		Settings.register_double_opt(LightModel.class,
			"Position X",
			"The x coordinateof the light position",
			0.0);
	public static String OPT_POS_Y =
		Settings.register_double_opt(LightModel.class,
			"Position Y",
			"The y coordinateof the light position",
			0.0);
	public static String OPT_POS_Z =
		Settings.register_double_opt(LightModel.class,
			"Position Z",
			"The z coordinateof the light position",
			1.0);
	public static String OPT_FOCUS_X =
		Settings.register_double_opt(LightModel.class,
			"Focus X",
			"The x coordinateof the light focus",
			0.0);
	public static String OPT_FOCUS_Y =
		Settings.register_double_opt(LightModel.class,
			"Focus Y",
			"The y coordinateof the light focus",
			0.0);
	public static String OPT_FOCUS_Z =
		Settings.register_double_opt(LightModel.class,
			"Focus Z",
			"The z coordinateof the light focus",
			0.0);
	/**
	 * The spread is treated as radians: is_actual_spotlight compares it with π/2 and SpotShader
	 * takes its cosine, so the default 1.0 is roughly 57 degrees.
	 */
	public static String OPT_CONE_SPREAD =
		Settings.register_double_opt(LightModel.class,
			"Cone width",
			"Spread angle of the spot light's light cone",
			1.0);
	public static String OPT_CONE_CONCENTRATION =
		Settings.register_double_opt(LightModel.class,
			"Spotlight concentration",
			"Concentration of the spot light",
			1.0);
	public static String OPT_COLOR =
		Settings.register_color_opt(LightModel.class,
			"Color",
			"The color of the light",
			Color.WHITE);
	/**
	 * get_attenuation packs the constant, linear and quadratic terms into x, y and z; the defaults
	 * 1, 0, 0 make intensity independent of distance.
	 */
	public static String OPT_ATT_CONST =
		Settings.register_double_opt(LightModel.class,
			"attenuation (constant)",
			"Constant attenuation factor of the point light",
			1.0);
	public static String OPT_ATT_LIN =
		Settings.register_double_opt(LightModel.class,
			"attenuation (linear)",
			"Linear attenuation factor of the point light",
			0.0);
	public static String OPT_ATT_QUAD =
		Settings.register_double_opt(LightModel.class,
			"attenuation (quadratic)",
			"Quadratic attenuation factor of the point light",
			0.0);
	public static String OPT_SHOW_MARKER =
		Settings.register_bool_opt(LightModel.class,
			"Show marker",
			"Show light position marker",
			false);
	
	
	/**
	 * Each flag is a distinct power of two, so several pending kinds of change can share one int
	 * and be taken apart bit by bit in notifyObservers_now.
	 */
	final static int FLAG_POS_CHANGE          = 1;
	final static int FLAG_FOCUS_CHANGE        = 2;
	final static int FLAG_COLOR_CHANGE        = 4;
	final static int FLAG_TYPE_CHANGE         = 8;
	final static int FLAG_ACTIVE_TOGGLE       = 16;
	final static int FLAG_CONE_CHANGE         = 32;
	final static int FLAG_ATTENUATION_CHANGE  = 64;
	final static int FLAG_TRACING_TOGGLE      = 128;
	final static int FLAG_MARKER_TOGGLE       = 256;
	/**
	 * Pending flags, set by settings_changed and cleared by notifyObservers_now; both read and
	 * write it only while holding this object's lock.
	 */
	int _change_flags;
	/**
	 * While true, settings_changed only records flags, so a multi-option write produces one
	 * message per kind of change instead of one per option.
	 */
	boolean _ignore_changes;
	
	Vector3f _pos = new Vector3f();
	Vector3f _focus = new Vector3f();
	/**
	 * Tracing state at the time the focus was last set; is_focus_valid compares it with the
	 * current tracing option.
	 */
	boolean _focus_for_tracing;
	
	private final String _name;
	
	/**
	 * Registers this owner with Settings first, then loads the stored position and focus into the
	 * float vectors and records the current tracing state.
	 */
	public LightModel(String name) {
		_name = name;
		Settings.register_owner(this);
		_pos.set(Settings.get_double_option(this, OPT_POS_X).floatValue(),
				 Settings.get_double_option(this, OPT_POS_Y).floatValue(),
				 Settings.get_double_option(this, OPT_POS_Z).floatValue());
		_focus.set(Settings.get_double_option(this, OPT_FOCUS_X).floatValue(),
				 Settings.get_double_option(this, OPT_FOCUS_Y).floatValue(),
				 Settings.get_double_option(this, OPT_FOCUS_Z).floatValue());
		_focus_for_tracing = is_tracing();
	}
	
	/**
	 * Starts from whatever is stored for the new name, then copies each property of m through the
	 * public setters, so every copied value is written to Settings by the same path as any other
	 * change.
	 */
	public LightModel(LightModel m, String name) {
		this(name);
		set_type(m.get_type());
		set_enabled(m.get_enabled());
		set_tracing(m.is_tracing());
		set_marker_visible(m.is_marker_visible());
		set_position(m.get_position(new Point3f()));
		set_focus(m.get_focus(new Point3f()));
		set_spread(m.get_spread());
		set_concentration(m.get_concentration());
		set_color(m.get_color_awt());
		set_attenuation(m.get_attenuation(new Point3f()));
	}
	
	public void set_marker_visible(boolean b) {
		Settings.set_bool_option(this, OPT_SHOW_MARKER, b);
	}
	public boolean is_marker_visible() {
		return (Settings.get_bool_option(this, OPT_SHOW_MARKER))
			.booleanValue();
	}
	
	
	/**
	 * Names are compared with ==, so opt_name must be the very String returned by the register
	 * call held in the matching field. Coordinates are also copied into _pos or _focus here, so
	 * the mirrors follow edits made directly in Settings.
	 */
	@Override
	public synchronized void settings_changed(Object instance,
			String opt_name, Object opt) {
		if(opt_name == OPT_POS_X) {
			_pos.x =((Double) opt).floatValue();
			_change_flags |= FLAG_POS_CHANGE;
		} else if(opt_name == OPT_POS_Y) {
			_pos.y =((Double) opt).floatValue();
			_change_flags |= FLAG_POS_CHANGE;
		} else if(opt_name == OPT_POS_Z) {
			_pos.z =((Double) opt).floatValue();
			_change_flags |= FLAG_POS_CHANGE;
		} else if(opt_name == OPT_FOCUS_X) {
			_focus.x =((Double) opt).floatValue();
			_change_flags |= FLAG_FOCUS_CHANGE;
		} else if(opt_name == OPT_FOCUS_Y) {
			_focus.y =((Double) opt).floatValue();
			_change_flags |= FLAG_FOCUS_CHANGE;
		} else if(opt_name == OPT_FOCUS_Z) {
			_focus.z =((Double) opt).floatValue();
			_change_flags |= FLAG_FOCUS_CHANGE;
		} else if(opt_name == OPT_TYPE) {
			_change_flags |= FLAG_TYPE_CHANGE;
		} else if(opt_name == OPT_IS_ACTIVE) {
			_change_flags |= FLAG_ACTIVE_TOGGLE;
		} else if(opt_name == OPT_IS_TRACING) {
			_change_flags |= FLAG_TRACING_TOGGLE;
		} else if(opt_name == OPT_CONE_SPREAD) {
			_change_flags |= FLAG_CONE_CHANGE;
		} else if(opt_name == OPT_CONE_CONCENTRATION) {
			_change_flags |= FLAG_CONE_CHANGE;
		} else if(opt_name == OPT_COLOR) {
			_change_flags |= FLAG_COLOR_CHANGE;
		} else if(opt_name == OPT_ATT_CONST) {
			_change_flags |= FLAG_ATTENUATION_CHANGE;
		} else if(opt_name == OPT_ATT_QUAD) {
			_change_flags |= FLAG_ATTENUATION_CHANGE;
		} else if(opt_name == OPT_ATT_LIN) {
			_change_flags |= FLAG_ATTENUATION_CHANGE;
		} else if(opt_name == OPT_SHOW_MARKER) {
			_change_flags |= FLAG_MARKER_TOGGLE;
		} else {
			// An unrecognised option sets no flag and is reported as an error, but the method
			// still goes on to mark the object changed.
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR,
					"Missing code in settings_changed for option "+opt_name);
		}
	
		// When _ignore_changes is set, the flags stay pending until the caller runs
		// notifyObservers_now after its last write.
		setChanged();
		if(!_ignore_changes) {
			notifyObservers_now();
		}
	}
	
	/**
	 * x is stored as the constant term, y as the linear term and z as the quadratic term; all
	 * three writes are batched into one M_ATTENUATION_CHANGED.
	 */
	public void set_attenuation(Point3f attenuation) {
		_ignore_changes = true;
		Settings.set_double_option(this, OPT_ATT_CONST, (double) attenuation.x);
		Settings.set_double_option(this, OPT_ATT_LIN, (double) attenuation.y);
		Settings.set_double_option(this, OPT_ATT_QUAD, (double) attenuation.z);
		_ignore_changes = false;
		notifyObservers_now();
	}
	
	public Point3f get_attenuation(Point3f r) {
		// Adding 0 unboxes each stored Double before it is narrowed to float.
		r.set((float)(0 + Settings.get_double_option(this, OPT_ATT_CONST)
				.doubleValue()),
				(float)(0 + Settings.get_double_option(this, OPT_ATT_LIN)
				.doubleValue()),
				(float)(0 + Settings.get_double_option(this, OPT_ATT_QUAD)
				.doubleValue()));
		return r;
	}
	
	
	/**
	 * Writes the mirrored position back to Settings with notification held back. Each echo into
	 * settings_changed reassigns the same float and sets FLAG_POS_CHANGE, so the final call sends
	 * one M_POS_CHANGED.
	 */
	private synchronized void update_pos() {
		_ignore_changes = true;
		Settings.set_double_option(this, OPT_POS_X, (double) _pos.x);
		Settings.set_double_option(this, OPT_POS_Y, (double) _pos.y);
		Settings.set_double_option(this, OPT_POS_Z, (double) _pos.z);
		_ignore_changes = false;
		notifyObservers_now();
	}
	
	/**
	 * Same batching as update_pos, for the focus and M_FOCUS_CHANGED.
	 */
	private synchronized void update_focus() {
		_ignore_changes = true;
		Settings.set_double_option(this, OPT_FOCUS_X, (double) _focus.x);
		Settings.set_double_option(this, OPT_FOCUS_Y, (double) _focus.y);
		Settings.set_double_option(this, OPT_FOCUS_Z, (double) _focus.z);
		_ignore_changes = false;
		notifyObservers_now();
	}
	
	public void set_color(Color color) {
		Settings.set_color_option(this, OPT_COLOR, color);
	}
	
	/**
	 * Color3f.get converts the float components to an AWT Color, so the value is stored in the
	 * same form as the other overload.
	 */
	public void set_color(Color3f c) {
		Settings.set_color_option(this, OPT_COLOR, c.get());
	}
	
	/**
	 * The Color3f constructor scales the stored AWT channels from 0..255 to 0..1; white becomes
	 * (1, 1, 1).
	 */
	public Color3f get_color() {
		return new Color3f(Settings.get_color_option(this, OPT_COLOR));
	}
	
	public Color get_color_awt() {
		return Settings.get_color_option(this, OPT_COLOR);
	}
	
	public void set_concentration(double concentration) {
		Settings.set_double_option(this, OPT_CONE_CONCENTRATION, concentration);
	}
	
	public double get_concentration() {
		return Settings.get_double_option(this, OPT_CONE_CONCENTRATION);
	}
	
	public void set_spread(double spread) {
		Settings.set_double_option(this, OPT_CONE_SPREAD, spread);
	}
	
	public double get_spread() {
		return Settings.get_double_option(this, OPT_CONE_SPREAD);
	}

	public boolean is_tracing() {
		return Settings.get_bool_option(this, OPT_IS_TRACING).booleanValue();
	}

	public void set_tracing(boolean tracing) {
		Settings.set_bool_option(this, OPT_IS_TRACING, tracing);
	}
	
	public void set_enabled(boolean b) {
		Settings.set_bool_option(this, OPT_IS_ACTIVE, b);
	}

	public boolean get_enabled() {
		return Settings.get_bool_option(this, OPT_IS_ACTIVE).booleanValue();
	}
	
	public void set_type(LightType t) {
		Settings.set_enum_option(this, OPT_TYPE, t);
	}
	
	public LightType get_type() {
		return (LightType)Settings.get_enum_option(this, OPT_TYPE);
	}
	
	/**
	 * Records whether tracing was on when this focus was chosen, so is_focus_valid can tell later
	 * whether tracing has been toggled since.
	 */
	public void set_focus(Point3f p) {
		_focus.set(p);
		_focus_for_tracing = is_tracing();
		update_focus();
	}
	
	/**
	 * return transformed focus point 
	 * @param r vector for the result; will be stored in that vector
	 * @param t transform
	 * @return r the transformed focus point
	 */
	public Point3f get_focus_transformed(Point3f r, Transform3D t) {
		// The Point3f overload of Transform3D.transform applies rotation and translation.
		r.set(_focus);
		if(t != null) {
			t.transform(r);
		}
		return r;
	}
	
	/**
	 * return transformed focus point
	 * @param r vector for the result; will be stored in that vector
	 * @param t transform
	 * @return r the transformed focus vector
	 */
	public Vector3f get_focus_transformed(Vector3f r, Transform3D t) {
		// The Vector3f overload of Transform3D.transform ignores the translation part of t and
		// applies only its linear part.
		r.set(_focus);
		if(t != null) {
			t.transform(r);
		}
		return r;
	}
	
	/**
	 * get the un-altered focus point
	 * @param r vector for the result; will be stored in that vector
	 * @return r the raw focus point
	 */
	public Point3f get_focus(Point3f r) {
		r.set(_focus);
		return r;
	}

	public void set_position(Point3f p) {
		_pos.set(p);
		update_pos();
	}
	
	/**
	 * Scales the position along its line through the origin, not through the focus; e.g. (0, 0, 2)
	 * with d = 5 gives a factor 2.5 and (0, 0, 5). A position at the origin has length 0 and
	 * cannot be scaled this way.
	 */
	public void set_distance(double d) {
		_pos.scale((float)(d/_pos.length()));
		update_pos();
	}
	
	public double get_distance() {
		return _pos.length();
	}
	
	
	/**
	 * Keeps the light's distance from the focus and points the offset along d. Example: focus (1,
	 * 0, 0), position (1, 0, 3) gives distance 3; d = (0, 4, 0) is scaled by 3/4 to (0, 3, 0), and
	 * the new position is (1, 3, 0). d must not have zero length.
	 */
	public void set_direction(Vector3f d) {
		_pos.sub(_focus);
		double dist = _pos.length();
		_pos.set(d);
		_pos.scale((float)(dist/_pos.length()));
		_pos.add(_focus);
		update_pos();
	}

	/**
	 * return the direction of the light source [position - focus]
	 * @param r vector for the result; will be stored in that vector
	 * @return r
	 */
	public Vector3f get_direction(Vector3f r) {
		// Points from the focus toward the light, the opposite sense to get_direction_transformed.
		r.set(_pos);
		r.sub(_focus);
		return r;
	}

	/**
	 * return the direction from the light source to the transformed focus
	 * [transformed focus - position]
	 * @param r vector for the result; will be stored in that vector
	 * @param t transform applied to the focus
	 * @return r
	 */
	public Vector3f get_direction_transformed(Vector3f r, Transform3D t) {
		// Uses the Vector3f overload, so any translation in t does not move the focus. With
		// position (0, 0, 1), focus at the origin and t null, the result is (0, 0, -1), pointing
		// from the light toward the focus.
		get_focus_transformed(r, t);
		r.sub(_pos);
		return r;
	}

	
	/**
	 * return the light source position
	 * @param r vector for the result; will be stored in that vector
	 * @return r
	 */
	public Point3f get_position(Point3f r) {
		r.set(_pos);
		return r;
	}
	
	@Override
	public String get_name() {
		return _name;
	}
	
	/**
	 * Returns false once the tracing option differs from the state recorded when the focus was
	 * last set.
	 */
	public boolean is_focus_valid() {
		if(_focus_for_tracing == is_tracing()) {
			return true;
		}
		return false;
	}
	
	/**
	 * set the state of the given light
	 * @param l the light to update
	 * @param t transform applied to the focus
	 */
	public void set_light_state(Light l, Transform3D t) {
		// all properties are set unconditionally
		Point3f att = get_attenuation(new Point3f());
		// Updates an existing Light in place. l must be the Java 3D subclass matching the current
		// type and needs the capabilities granted by make_mutable. Unlike fiat_lux, t is applied
		// whether or not tracing is on.
		Point3f pos = get_position(new Point3f());
		Vector3f dir = get_direction_transformed(new Vector3f(), t);
		dir.normalize();
		l.setColor(get_color());
		l.setEnable(Settings.get_bool_option(this, OPT_IS_ACTIVE));
		// Spot falls through to the position and attenuation writes after the switch, because
		// SpotLight extends PointLight. Directional and ambient return early, so they never reach
		// the PointLight casts.
		switch((LightType)Settings.get_enum_option(this, OPT_TYPE)) {
			case point:
				break;
			case spot: {
				float width = (float)(0 + Settings.get_double_option(
						this, OPT_CONE_SPREAD));
				float concentration = (float)(0 + Settings.get_double_option(
							this, OPT_CONE_CONCENTRATION));
				((SpotLight)l).setSpreadAngle(width);
				((SpotLight)l).setConcentration(concentration);
				((SpotLight)l).setDirection(dir);
				break;
			}
			case directional:
				((DirectionalLight)l).setDirection(dir);
				return;
			case ambient:
				return;
			default:
				return;
		}
		// point and spot lights
		((PointLight)l).setPosition(pos);
		((PointLight)l).setAttenuation(att);
	}
	
	/**
	 * Builds a new Light of the current type from the stored settings, with the focus transformed
	 * only when tracing is on.
	 */
	public Light fiat_lux(Transform3D t) {
		Point3f att = get_attenuation(new Point3f());
		Point3f pos = get_position(new Point3f());
		// Without tracing the focus stays fixed in its own coordinates, so the scene transform is
		// dropped before the direction is computed.
		if(!is_tracing()) {
			t = null;
		}
		Vector3f dir = get_direction_transformed(new Vector3f(), t);
		dir.normalize();
		boolean enabled = Settings.get_bool_option(this, OPT_IS_ACTIVE);
		switch((LightType)Settings.get_enum_option(this, OPT_TYPE)) {
			case point:
				return new PointLight(
						enabled, get_color(),
						pos, att);
			case spot:
				float width = (float)(0 + Settings.get_double_option(
						this, OPT_CONE_SPREAD));
				float concentration = (float)(0 + Settings.get_double_option(
							this, OPT_CONE_CONCENTRATION));
				return new SpotLight(
						enabled, get_color(),
						pos, att, dir,
						width, concentration);
			case directional:
				return new DirectionalLight(
						enabled, get_color(), dir);
			case ambient:
				return new AmbientLight(enabled, get_color());
		}
		return null;
	}
	
	/**
	 * A spot counts as a real spotlight only when its spread is below π/2, about 1.5708; the
	 * default 1.0 qualifies. create_shader shades any other spot as a point light.
	 */
	public boolean is_actual_spotlight() {
		if(get_type() == LightType.spot && 
				get_spread() < (Math.PI/2D)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sends one message per pending flag, lowest bit first. Each flag is removed under the lock
	 * and dispatched outside it, so flags set by other threads during dispatch are picked up by
	 * later passes of the loop. The loop exits only through the break when no flags remain.
	 */
	public void notifyObservers_now() {
		for(boolean next = true;next;) { //== while(true)
			int flag;
			synchronized(this) {
				if(_change_flags == 0) {
					break; // exit loop
				}
				// Isolates the lowest set bit; with flags 0b101 the first pass sends M_POS_CHANGED
				// (1), clears that bit and leaves 0b100 for M_COLOR_CHANGED.
				flag = _change_flags & Integer.lowestOneBit(_change_flags);
				_change_flags &= ~flag;
			}
			// observers are notified outside of the lock
			setChanged();
			switch(flag) {
				case FLAG_POS_CHANGE:
					super.notifyObservers(
						new Message(M_POS_CHANGED, null), next);
					break;
				case FLAG_FOCUS_CHANGE:
					super.notifyObservers(
						new Message(M_FOCUS_CHANGED, null), next);
					break;
				case FLAG_COLOR_CHANGE:
					super.notifyObservers(
						new Message(M_COLOR_CHANGED, null), next);
					break;
				case FLAG_TYPE_CHANGE:
					super.notifyObservers(
						new Message(M_TYPE_CHANGED, null), next);
					break;
				case FLAG_ACTIVE_TOGGLE:
					super.notifyObservers(
						new Message(M_ACTIVITY_CHANGED, null), next);
					break;
				case FLAG_CONE_CHANGE:
					super.notifyObservers(
						new Message(M_CONE_CHANGED, null), next);
					break;
				case FLAG_ATTENUATION_CHANGE:
					super.notifyObservers(
						new Message(M_ATTENUATION_CHANGED, null), next);
					break;
				case FLAG_TRACING_TOGGLE:
					super.notifyObservers(
						new Message(M_TRACING_CHANGED, null), next);
					break;
				case FLAG_MARKER_TOGGLE:
					super.notifyObservers(
						new Message(M_MARKER_VISIBILITY, null), next);
					break;
				default:
					YaDiV.report(YaDiV.ReportType.REPORT_ERROR,
						"Missinig dispatcher code for change flag "
						+ Integer.toBinaryString(flag));
					break;
			}
		}
		// The changed mark is cleared only if no new flag arrived after the loop ended, so a later
		// notify still finds the object marked.
		synchronized(this) { // check again due to races
			if(_change_flags == 0) {
				clearChanged();
			}
		}
	}
	
	public void dispose() {
		
	}
	
	/**
	 * Grants the write capabilities that set_light_state uses for each light type. The SpotLight
	 * checks sit inside the PointLight branch because a SpotLight is also a PointLight.
	 */
	public static void make_mutable(Light light) {
		light.setCapability(Light.ALLOW_COLOR_WRITE);
		light.setCapability(Light.ALLOW_STATE_WRITE);
		if(light instanceof DirectionalLight) {
			light.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
		} else if (light instanceof PointLight) { // includes SpotLight
			light.setCapability(PointLight.ALLOW_POSITION_WRITE);
			light.setCapability(PointLight.ALLOW_ATTENUATION_WRITE);
			if(light instanceof SpotLight) {
				light.setCapability(SpotLight.ALLOW_DIRECTION_WRITE);
				light.setCapability(SpotLight.ALLOW_CONCENTRATION_WRITE);
				light.setCapability(SpotLight.ALLOW_SPREAD_ANGLE_WRITE);
			}
		}
	}
	
	/**
	 * fill the shading chain
	 *
	 * @param next null or the next shader in the chain
	 * @return the shader to be inserted at the head of the chain
	 */
	public Shader create_shader(Shader next, Transform3D focus_transform,
	                     Transform3D rot_transform) {
		// Prepends this light's shader to the chain and returns the new head. A disabled light
		// returns next unchanged and so adds nothing. rot_transform is not read here.
		if(!get_enabled()) {
			return next;
		}
		Color3f c = get_color();
		// Equal channels mean a grey or white light, for which the cheaper single-value ambient
		// shader is chosen.
		boolean white = (c.x == c.y) && (c.y == c.z) && (c.x == c.z);
		if(!is_tracing()) {
			focus_transform = null;
		}
		Vector3f dir = get_direction_transformed(new Vector3f(), focus_transform);
		switch (get_type()) {
		case point:
			break;
		case spot:
			// A spot with spread of π/2 or more breaks out of the switch and is shaded by the
			// PointShader built after it, with no cone.
			if(is_actual_spotlight()) {
				return new SpotShader(c.x, c.y, c.z,
				                 dir,
				                 get_position(new Point3f()),
				                 (float)get_spread(),
				                 (float)get_concentration(),
				                 get_attenuation(new Point3f()),
				                 next);
			}
			break;
		case directional:
			return new DirectionalShader(c.x, c.y, c.z, dir, next);
		case ambient:
			return white ?
					new WhiteAmbientShader(c.x,  next) :
					new AmbientShader(c.x, c.y, c.z, next);
		default:
			throw new IllegalArgumentException(
					"Cannot create shader for light " + _name);
		}
		// Reached only by point lights and wide spots.
		return new PointShader(c.x, c.y, c.z,
				get_position(new Point3f()),
				get_attenuation(new Point3f()),
				next);
	}
	
	/**
	 * Adds its constant colour to the ambient accumulator for every sample; normal, point and the
	 * other outputs are not used.
	 */
	static class AmbientShader extends Shader {
		private final float _r;
		private final float _g;
		private final float _b;

		public AmbientShader(float r, float g, float b, Shader next) {
			super(next);
			_r = r;
			_g = g;
			_b = b;
		}
		
		@Override
		public Shader copy(Shader next) {
			return new AmbientShader(_r, _g, _b, next);
		}

		@Override
		public void shade(Vector3f normal, Point3f point, Color4f ambi,
				Color4f diff, Color4f spec, float spec_exp,
				boolean flip) {
			ambi.x += _r;
			ambi.y += _g;
			ambi.z += _b;
		}
	}
	
	/**
	 * Holds a single intensity and adds it to the w component of ambi, leaving x, y and z
	 * untouched.
	 */
	static class WhiteAmbientShader extends Shader {
		private final float _w;
	
		public WhiteAmbientShader(float w, Shader next) {
			super(next);
			_w = w;
		}

		@Override
		public Shader copy(Shader next) {
			return new WhiteAmbientShader(_w, next);
		}

		@Override
		public void shade(Vector3f normal, Point3f point, Color4f ambi,
				Color4f diff, Color4f spec, float spec_exp, boolean flip) {
			ambi.w += _w;
		}
	}
	
	/**
	 * Light arriving from one fixed normalized direction, with no attenuation. The half-way vector
	 * depends only on that direction and the one passed to calculate_halfway, so it is computed
	 * once there instead of per sample.
	 */
	static class DirectionalShader extends Shader {
		private final float _r;
		private final float _g;
		private final float _b;
		private final Vector3f _dir = new Vector3f();
		private final Vector3f _half_way = new Vector3f();

		public DirectionalShader(float r, float g, float b, Vector3f direction, Shader next) {
			super(next);
			_r = r;
			_g = g;
			_b = b;
			_dir.set(direction);
			_dir.normalize();
		}
		
		@Override
		public Shader copy(Shader next) {
			return new DirectionalShader(_r, _g, _b, _dir, next);
		}

		@Override
		public void calculate_halfway(Vector3f dir) {
			_half_way.add(_dir, dir);
			_half_way.normalize();
		}

		@Override
		public void shade(Vector3f normal, Point3f point, Color4f ambi,
				Color4f diff, Color4f spec, float spec_exp,
				boolean flip) {
			phong(_r, _g, _b, normal, _dir, _half_way.x, _half_way.y, _half_way.z,
					spec_exp, diff, spec, flip);
		}
	}

	/**
	 * Point light at _pos with distance attenuation. _ldir is per-sample scratch space, so one
	 * instance cannot shade two samples at the same time.
	 */
	static class PointShader extends Shader {
		private final float _r;
		private final float _g;
		private final float _b;
		private final Point3f _pos = new Point3f();
		private final Point3f _att = new Point3f();
		private final Vector3f _ldir = new Vector3f();
		private final Vector3f _rdir = new Vector3f();

		public PointShader(float r, float g, float b,
				Point3f pos, Point3f att, Shader next) {
			super(next);
			_r = r;
			_g = g;
			_b = b;
			_pos.set(pos);
			_att.set(att);
		}
		
		@Override
		public Shader copy(Shader next) {
			return new PointShader(_r, _g, _b, _pos, _att, next);
		}

		@Override
		public void calculate_halfway(Vector3f dir) {
			_rdir.set(dir); // for point lighting the halfway vector is resolved
							// by shader itself;
		}

		/**
		 * Draws a marker around the light: inside distance 0.5 the sample becomes white with alpha
		 * (1 + cos(10 · dist)) / 2, which is 1 at the light itself and 0 at dist = π/10, about
		 * 0.314, giving rings.
		 */
		@Override
		public void mark(Color4f _sample_color, Point3f point) {
			_ldir.set(point);
			_ldir.sub(_pos);
			float disq = _ldir.lengthSquared();
			double dist = Math.sqrt(disq);
			if(dist < 0.5) {
				_sample_color.set(1f, 1f, 1f, 1f);
				_sample_color.w = (float)((1 + Math.cos(dist*10))*0.5);
			}
		}

		@Override
		public void shade(Vector3f normal, Point3f point, Color4f ambi,
				Color4f diff, Color4f spec, float spec_exp,
				boolean flip) {
			_ldir.set(point);
			_ldir.sub(_pos);
			float disq = _ldir.lengthSquared();
			// The color is divided by c + l·dist + q·dist²; with the defaults
			// (1,0,0) the factor is 1 at any distance.
			float att = 1f/(_att.x + _att.y*(float)Math.sqrt(disq) + _att.z*disq);
			// Normalized only after the squared distance has been taken, since attenuation needs
			// the unnormalized length.
			_ldir.normalize();
			// calculate halfway vector and light intensity correction factor if
			// any
			float hw_x = _ldir.x + _rdir.x;
			float hw_y = _ldir.y + _rdir.y;
			float hw_z = _ldir.z + _rdir.z;
			float hwli = 1f/(float)Math.sqrt(hw_x*hw_x+hw_y*hw_y+hw_z*hw_z);
				phong(_r*att, _g*att, _b*att, normal,
						_ldir, hwli*hw_x, hwli*hw_y, hwli*hw_z,
						spec_exp,
						diff, spec, flip);
		}
	}

	/**
	 * Point light limited to a cone around _dir, with brightness inside the cone shaped by the
	 * concentration. Like PointShader, its scratch vectors hold per-sample state.
	 */
	static class SpotShader extends Shader {
		private final float _r;
		private final float _g;
		private final float _b;
		private final Vector3f _dir = new Vector3f();
		private final Point3f _pos = new Point3f();
		private final Point3f _att = new Point3f();
		private final float _spread;
		private final float _scos;
		private final float _conc;
		private final Vector3f _ldir = new Vector3f();
		private final Vector3f _rdir = new Vector3f();

		public SpotShader(float r, float g, float b, Vector3f dir,
				Point3f pos, float spread, float concentration,
				Point3f att, Shader next) {
			super(next);
			_r = r;
			_g = g;
			_b = b;
			_dir.set(dir);
			_dir.normalize();
			_pos.set(pos);
			_att.set(att);
			_spread = spread;
			// The cosine of the spread is computed once so the cone test in shade is a single
			// dot-product comparison; spread 1.0 gives about 0.540, so a point 60 degrees off axis
			// (cosine 0.5) is left unlit.
			_scos = (float)Math.cos(spread);
			_conc = concentration;
		}
		
		@Override
		public Shader copy(Shader next) {
			return new SpotShader(_r, _g, _b, _dir, _pos, _spread, _conc, _att, next);
		}

		@Override
		public void calculate_halfway(Vector3f dir) {
			_rdir.set(dir);
		}

		@Override
		public void shade(Vector3f normal, Point3f point, Color4f ambi,
				Color4f diff, Color4f spec, float spec_exp,
				boolean flip) {
			_ldir.set(point);
			_ldir.sub(_pos);
			float disq = _ldir.lengthSquared();
			float att = 1f/(_att.x + _att.y*(float)Math.sqrt(disq) + _att.z*disq);
			_ldir.normalize();
			// check, if this point is inside the spot's cone
			float cos = _ldir.dot(_dir);
			// if not, do nothing
			if(cos < _scos) {
				return;
			}
			// Inside the cone the attenuation is further scaled by pow_approx of the cosine to the
			// angle from the axis, raised to the concentration.
			att *= pow_approx(cos, _conc);
			// calculate halfway vector and light intensity correction factor if
			// any
			float hw_x = _ldir.x + _rdir.x;
			float hw_y = _ldir.y + _rdir.y;
			float hw_z = _ldir.z + _rdir.z;
			float hwli = 1f/(float)Math.sqrt(hw_x*hw_x+hw_y*hw_y+hw_z*hw_z);
			phong(_r*att, _g*att, _b*att, normal,
					_ldir, hwli*hw_x, hwli*hw_y, hwli*hw_z,
					spec_exp,
					diff, spec, flip);
		}
	}
	
	/**
	 * Point and spot lights use position and attenuation, directional lights only a direction, and
	 * ambient lights neither.
	 */
	public enum LightType {
		point, 
		spot,
		 
		directional, 
		ambient
	}
}
