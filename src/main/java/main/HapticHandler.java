/*
 * Maps the pen position of a PHANToM haptic device onto voxel coordinates of the loaded image
 * stack and sets the stack's seed there. When the pen leaves the volume, it pushes back with a
 * fixed force. While the button state is 56, it also drags the temporary segment by the seed's
 * movement. set_enabled must run before any callback: it opens the device, computes the scale
 * factors, resets the reference position and registers the listener.
 */
package main;

import com.uce.userlab.haptics.DeviceException;
import com.uce.userlab.haptics.PhantomDevice;
import com.uce.userlab.haptics.event.HapticEvent;
import com.uce.userlab.haptics.event.HapticListener;

import java.awt.EventQueue;

import main.tools.ToolSegGen;

import misc.Voxel;
import misc.grid.BitCube;

public class HapticHandler implements HapticListener {

  private PhantomDevice _pd = null;
  private double _use_dims[];
  private double _start_pos[];
  private double _pos[];
  private double _fact_x;
  private double _fact_y;
  private double _fact_z;

  private double _dim_x;
  private double _dim_y;
  private double _dim_z;

  private int _last_seed_x;
  private int _last_seed_y;
  private int _last_seed_z;

  private boolean _update_started;

  public boolean set_enabled(boolean enable) {
    if( enable ) {
      if( _pd == null ) {
        try {
          _pd = new PhantomDevice("Default PHANToM");
        } catch( DeviceException e ) { 
          System.err.println(e);
          System.err.println("Could not initialize HAPTIC device");
          return false;
        }
      }

      // Each usable half-extent is cut to 80%, so a smaller pen movement already spans the whole
      // volume.
      _use_dims = _pd.getUsableWorkspaceDimensions();
      for (int i=0; i<3; i++)
        _use_dims[i] *= 0.8;

      _dim_x = MasterControl.get_is().get_dim_x();
      _dim_y = MasterControl.get_is().get_dim_y();
      _dim_z = MasterControl.get_is().get_dim_z();
      
      // A pen offset between -use_dims and +use_dims spans 2*use_dims, and the factor maps that
      // onto 0..dim. For example, dim 256 with a half-extent of 100 gives 1.28 voxels per unit.
      _fact_x = _dim_x / (2 * _use_dims[0]);
      _fact_y = _dim_y / (2 * _use_dims[1]);
      _fact_z = _dim_z / (2 * _use_dims[2]);

      // A null start makes the next callback take the pen's current position as the centre.
      // MAX_VALUE marks that there is no previous seed, so the first move never drags the segment.
      _start_pos = null;
      _last_seed_x = Integer.MAX_VALUE;
      _last_seed_y = Integer.MAX_VALUE;
      _last_seed_z = Integer.MAX_VALUE;

      _update_started = false;
      _pd.addHapticListener(this);

      return true;

    } else {
      // Disabling only removes the listener, so a later enable reuses the open device and resets
      // the mapping.
      _pd.removeHapticListener(this);
      return true;
    }
  }

  private static double MAGIC_FORCE = 0.3d;
  private static boolean FORCE_FEEDBACK = true;
  
  public void deviceCallback(HapticEvent he) {
    if( !EventQueue.isDispatchThread() ) {

      // Verarbeitung im AWT-Thread, hoechstens ein ausstehender Aufruf
      if( !_update_started ) {
        _update_started = true;
        EventQueue.invokeLater( new Runnable( ) {
            public void run() {
              deviceCallback( he );
            }
        } );
      }

      return;
    }

    final int but = _pd.getCurrentButtons();

    _pos = _pd.getCurrentPosition();
    if( _start_pos == null ) {
      _start_pos = new double[3];
      _start_pos[0] = _pos[0];
      _start_pos[1] = _pos[1];
      _start_pos[2] = _pos[2];
    }

    // Offsets are taken from the first sampled position with the sign flipped, so that starting
    // point lands on the volume centre.
    _pos[0] = _start_pos[0] - _pos[0];
    _pos[1] = _start_pos[1] - _pos[1];
    _pos[2] = _start_pos[2] - _pos[2];

    // The y and z axes are mirrored against x. With a half-extent of 100 and factor 1.28, an x
    // offset of 10 gives (100+10)*1.28 = 140, while a y offset of 10 gives (100-10)*1.28 = 115.
    final int seed_x = (int) ((_use_dims[0] + _pos[0]) * _fact_x);
    final int seed_y = (int) ((_use_dims[1] - _pos[1]) * _fact_y);
    final int seed_z = (int) ((_use_dims[2] - _pos[2]) * _fact_z);

    // On each axis where the seed lies outside 0..dim-1, a constant MAGIC_FORCE is set, and inside
    // the volume it is zero. The signs for x are the opposite of those for y and z.
    if( FORCE_FEEDBACK ) {
      // Forces
      double[] force = _pd.getForce();
      if( seed_x < 0 ) 
        force[0] =  MAGIC_FORCE;
      else if( seed_x > _dim_x - 1 )
        force[0] = -MAGIC_FORCE;
      else
        force[0] = 0;

      if( seed_y < 0 )
        force[1] = -MAGIC_FORCE;
      else if( seed_y > _dim_y - 1 )
        force[1] =  MAGIC_FORCE;
      else
        force[1] = 0;

      if( seed_z < 0 )
        force[2] = -MAGIC_FORCE;
      else if( seed_z > _dim_z - 1 ) 
        force[2] =  MAGIC_FORCE;
      else
        force[2] = 0;
        
      _pd.sendForce(force);
    }

    // The seed is only updated when the voxel changes and every coordinate lies in 1..dim-1.
    if( (_last_seed_x != seed_x || _last_seed_y != seed_y || _last_seed_z != seed_z) &&
      seed_x < _dim_x && seed_y < _dim_y && seed_z < _dim_z &&
      seed_x > 0 && seed_y > 0 && seed_z > 0 ) {

      // The temporary segment is dragged only when the button state is exactly 56 and a previous
      // seed exists.
      if( but == 56 && _last_seed_x != Integer.MAX_VALUE ) {
        Segment seg = MasterControl.get_is().get_segment( ToolSegGen.TMP_SEG_NAME );
        BitCube bc = seg.get_bc();
        // The step is the seed's voxel movement since the last callback. The force check tests the
        // segment's bounding box, shifted by that step, against the volume.
        int trans_x = seed_x - _last_seed_x;
        int trans_y = seed_y - _last_seed_y;
        int trans_z = seed_z - _last_seed_z;

        if( FORCE_FEEDBACK ) {
          // Forces
          double[] force = _pd.getForce();

          if( bc._bb_min[0] + trans_x < 0 ) 
            force[0] =  MAGIC_FORCE;
          else if( bc._bb_max[0] + trans_x > _dim_x - 1)
            force[0] = -MAGIC_FORCE;
          else
            force[0] = 0;

          if( bc._bb_min[1] + trans_y < 0 )
            force[1] = -MAGIC_FORCE;
          else if( bc._bb_max[1] + trans_y > _dim_y - 1)
            force[1] =  MAGIC_FORCE;
          else
            force[1] = 0;

          if( bc._bb_min[2] + trans_z < 0 )
            force[2] = -MAGIC_FORCE;
          else if( bc._bb_max[2] + trans_z > _dim_z - 1)
            force[2] =  MAGIC_FORCE;
          else
            force[2] = 0;
            
          _pd.sendForce(force);
        }

        seg.translate( (trans_x),
                       (trans_y),
                       (trans_z) );
      }

      MasterControl.get_is().set_seed( new Voxel(seed_x, seed_y, seed_z) );
    }

    // The last seed is stored even when it is out of range. Clearing the flag lets the next
    // off-thread callback be queued.
    _last_seed_x = seed_x;
    _last_seed_y = seed_y;
    _last_seed_z = seed_z;
    _update_started = false;
  }

  public void deviceInput(HapticEvent he) {

  }

  public void deviceManagementError(HapticEvent he, DeviceException de) {

    System.err.println("deviceManagementError: " + he.getMessage());
  }

  public void deviceUpdate(HapticEvent he) {

    System.out.println("deviceUpdate: " + he.getMessage());
  }
}
