/*
 * A Java 3D behavior that counts frames between wakeups and, while reporting is on, shows frames
 * per second in the 3D viewport title. It starts disabled. set_reporting toggles both the
 * reporting flag and the behavior's enablement, and processStimulus re-arms the per-frame wakeup
 * each time it runs.
 */
package misc;

import java.text.NumberFormat;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnElapsedFrames;

import main.MasterControl;
import main.view3d.Viewport3d;

public final class FPSCounter extends Behavior
{
	public static int UPDATE_INTERVAL = 2000;

	WakeupOnElapsedFrames FPSwakeup = new WakeupOnElapsedFrames(0);
	
	private int _numframes = 0;
	private long _lasttime = 0;
	private long _deltatime;
	private boolean _report;
	
	private NumberFormat nf = null;
	
  public FPSCounter()
  {
  	setEnable(false);

  	nf = NumberFormat.getNumberInstance();
  	nf.setMinimumFractionDigits(1);
  	nf.setMaximumFractionDigits(1);
  }
  
  public void initialize()
  {
    wakeupOn(FPSwakeup);
  }

  public void processStimulus(Enumeration critera)
  {
  	_numframes += 1 ;
  	// Because _lasttime starts at 0, the first stimulus sees a delta far above the interval, so it
  	// reports a near-zero rate and starts the first real interval.
  	_deltatime = System.currentTimeMillis() - _lasttime;

  	if (_deltatime >= UPDATE_INTERVAL)
  	{
  		if (_report)
  		{
  			// Example: 120 frames over 2000 ms gives 120 / 2.0 = 60.0 fps.
  			double fps = (double)_numframes / ((double)_deltatime / 1000.0);
  			MasterControl.get_v3d().set_title_string(" - " + nf.format(fps));
  		}
  		// Reset for the next interval
  		_numframes = 0;
  		_lasttime = System.currentTimeMillis();
  	}
  	wakeupOn(FPSwakeup);
  }
  
  public final void set_reporting(boolean report)
  {
  	_report = report;
  	Viewport3d v3d = MasterControl.get_v3d();
  	if (v3d != null)
  	{
	  	if (!_report)
	  		v3d.set_title_string("");
	  	else
	  		v3d.set_title_string(" - 0");
  	}
  	setEnable(report);
  }
  
  public final boolean is_reporting()
  {
  	return _report;
  }
}
