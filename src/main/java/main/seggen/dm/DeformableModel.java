/*
 * Moves the vertices of a triangle surface step by step under pluggable forces until an abort
 * criterion fires. addComponent sorts components into per-kind lists, and init must supply the
 * surface before calc runs. In each step, do_step gathers the vertices, edges and triangles with
 * their normals and fixed flags, and sums the single and bulk forces for each element. It then
 * folds edge and triangle forces into their vertices as averages, moves the vertices, recomputes
 * normals and lets adjusters reshape the mesh. Notifications are told of each phase.
 */
package main.seggen.dm;

import java.util.LinkedList;

import javax.vecmath.Vector3d;

import main.seggen.dm.common.abortCriteria.YaDiVThreadAborter;
import main.seggen.dm.common.notifications.YaDiVProgressBar;
import main.seggen.dm.forces.IBulkEdgeForce;
import main.seggen.dm.forces.IBulkTriaForce;
import main.seggen.dm.forces.IBulkVertForce;
import main.seggen.dm.forces.ISingleEdgeForce;
import main.seggen.dm.forces.ISingleForce;
import main.seggen.dm.forces.ISingleTriaForce;
import main.seggen.dm.forces.ISingleVertForce;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.Label;
import main.seggen.dm.surface.userdata.FixedData;
import main.seggen.dm.surface.userdata.FixedDataHandler;
import main.seggen.dm.surface.userdata.NormalData;

import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class DeformableModel
{
	LinkedList<ISingleVertForce> single_vert_forces;
	LinkedList<ISingleEdgeForce> single_edge_forces;
	LinkedList<ISingleTriaForce> single_tria_forces;
	
	LinkedList<IBulkVertForce> bulk_vert_forces;
	LinkedList<IBulkEdgeForce> bulk_edge_forces;
	LinkedList<IBulkTriaForce> bulk_tria_forces;
	
	LinkedList<IAbortCriterion> abort_criteria;
	LinkedList<INotification> notifications;
	LinkedList<ISurfaceAdjuster> adjusters;
	
	/**
	 * Number of the next step to run; do_step passes it to forces and notifications and increments
	 * it at the end, so abort criteria see the count after the step.
	 */
	int step = 0;
	
	/**
	 * Labels named by FixedDataHandler.FixedDataLabelName, fetched by calc; do_step reads them
	 * only when fixation is in use.
	 */
	Label<LinkedVert> fixed_vert_label;
	Label<LinkedEdge> fixed_edge_label;
	Label<LinkedTria> fixed_tria_label;
	
	public DMSurface surface;
	
	public DeformableModel()
	{
		single_vert_forces = new LinkedList<ISingleVertForce>( );
		single_edge_forces = new LinkedList<ISingleEdgeForce>( );
		single_tria_forces = new LinkedList<ISingleTriaForce>( );
		
		bulk_vert_forces = new LinkedList<IBulkVertForce>( );
		bulk_edge_forces = new LinkedList<IBulkEdgeForce>( );
		bulk_tria_forces = new LinkedList<IBulkTriaForce>( );
		
		abort_criteria = new LinkedList<IAbortCriterion>( );
		notifications = new LinkedList<INotification>( );
		adjusters = new LinkedList<ISurfaceAdjuster>( );
	}
	
	public int get_step( )
	{
		return step;
	}
	
	/**
	 * Must be called before calc or do_step; start_step lets step numbering continue from an
	 * earlier run.
	 */
	public void init( final DMSurface surface, final int start_step )
	{
		this.surface = surface;
		this.step = start_step;
	}
	
	/**
	 * A component implementing several roles is added to every matching list, so one object can be
	 * both a force and a notification.
	 */
	public void addComponent( final IDMComponent comp )
	{
		if( comp instanceof IForce )
		{
			add_force( (IForce) comp );
		}
		if( comp instanceof IAbortCriterion )
		{
			add_abort_criterion( (IAbortCriterion) comp );
		}
		if( comp instanceof INotification )
		{
			add_notification( (INotification) comp );
		}
		if( comp instanceof ISurfaceAdjuster )
		{
			add_adjuster( (ISurfaceAdjuster) comp );
		}
	}
	
	/**
	 * Each force lands in at most one list: single forces are tested before bulk ones, and within
	 * each group the first matching interface wins, so a force implementing both ISingleVertForce
	 * and ISingleEdgeForce acts only on vertices. A force matching none of the six is ignored.
	 */
	public void add_force( final IForce force )
	{
		if( force instanceof ISingleForce )
		{
			if( force instanceof ISingleVertForce )
			{
				single_vert_forces.add( (ISingleVertForce) force );
			}
			else if( force instanceof ISingleEdgeForce )
			{
				single_edge_forces.add( (ISingleEdgeForce) force );
			}
			else if( force instanceof ISingleTriaForce )
			{
				single_tria_forces.add( (ISingleTriaForce) force );
			}
		}
		else if( force instanceof IBulkVertForce )
		{
			bulk_vert_forces.add( (IBulkVertForce) force );
		}
		else if( force instanceof IBulkEdgeForce )
		{
			bulk_edge_forces.add( (IBulkEdgeForce) force );
		}
		else if( force instanceof IBulkTriaForce )
		{
			bulk_tria_forces.add( (IBulkTriaForce) force );
		}
	}
	
	public void add_abort_criterion( final IAbortCriterion abort_criterion )
	{
		abort_criteria.add( abort_criterion );
	}
	
	public void add_notification( final INotification notification )
	{
		notifications.add( notification );
	}
	
	public void add_adjuster( final ISurfaceAdjuster adjuster )
	{
		adjusters.add( adjuster );
	}
	
	public void do_step( final boolean uses_fixation )
	{
		// Accumulators start at zero, so fixed elements, which the single-force loops skip,
		// contribute a zero vector.
		final Vector3d[ ] calced_vert_forces = new Vector3d[ surface._vlist.size( ) ];
		for( int c = 0; c < surface._vlist.size( ); c++ )
		{
			calced_vert_forces[ c ] = new Vector3d( );
		}
		final Vector3d[ ] calced_edge_forces = new Vector3d[ surface._elist.size( ) ];
		for( int c = 0; c < surface._elist.size( ); c++ )
		{
			calced_edge_forces[ c ] = new Vector3d( );
		}
		final Vector3d[ ] calced_tria_forces = new Vector3d[ surface._flist.size( ) ];
		for( int c = 0; c < surface._flist.size( ); c++ )
		{
			calced_tria_forces[ c ] = new Vector3d( );
		}
		
		// Holds the displacement actually applied to each vertex, reported to notifications.
		final Vector3d[ ] calced_combined_forces = new Vector3d[ surface._vlist.size( ) ];
		for( int c = 0; c < surface._vlist.size( ); c++ )
		{
			calced_combined_forces[ c ] = new Vector3d( );
		}
		
		final LinkedTria[ ] trias = new LinkedTria[ surface._flist.size( ) ];
		final LinkedEdge[ ] edges = new LinkedEdge[ surface._elist.size( ) ];
		final LinkedVert[ ] verts = new LinkedVert[ surface._vlist.size( ) ];
		
		final boolean[ ] fixed_verts = new boolean[ surface._vlist.size( ) ];
		final boolean[ ] fixed_edges = new boolean[ surface._elist.size( ) ];
		final boolean[ ] fixed_trias = new boolean[ surface._flist.size( ) ];
		
		final Vector3d[ ] tria_normals = new Vector3d[ surface._flist.size( ) ];
		final Vector3d[ ] edge_normals = new Vector3d[ surface._elist.size( ) ];
		final Vector3d[ ] vert_normals = new Vector3d[ surface._vlist.size( ) ];
		
		// Copies the element lists into arrays so forces and their results share one index per
		// element; every element must carry NormalData. The labels are consulted only when
		// uses_fixation is true, so they may be unset otherwise.
		for( int c = 0; c < surface._vlist.size( ); c++ )
		{
			verts[ c ] = surface._vlist.get( c );
			if( uses_fixation && fixed_vert_label.contains( verts[ c ] ) )
			{
				fixed_verts[ c ] = true;
			}
			else
			{
				fixed_verts[ c ] = false;
			}
			vert_normals[ c ] = ( (NormalData) verts[ c ].get_user_data( NormalData._DATA_ID ) ).normal;
		}
		for( int c = 0; c < surface._elist.size( ); c++ )
		{
			edges[ c ] = surface._elist.get( c );
			if( uses_fixation && fixed_edge_label.contains( edges[ c ] ) )
			{
				fixed_edges[ c ] = true;
			}
			else
			{
				fixed_edges[ c ] = false;
			}
			edge_normals[ c ] = ( (NormalData) edges[ c ].get_user_data( NormalData._DATA_ID ) ).normal;
		}
		for( int c = 0; c < surface._flist.size( ); c++ )
		{
			trias[ c ] = surface._flist.get( c );
			if( uses_fixation && fixed_tria_label.contains( trias[ c ] ) )
			{
				fixed_trias[ c ] = true;
			}
			else
			{
				fixed_trias[ c ] = false;
			}
			tria_normals[ c ] = ( (NormalData) trias[ c ].get_user_data( NormalData._DATA_ID ) ).normal;
		}
		
		// Told before any force is computed, with the step number not yet incremented.
		for( final INotification vis : notifications )
		{
			vis.begin_step( surface, step );
		}
		
		// Single Vert Forces
		for( int c = 0; c < surface._vlist.size( ); c++ )
		{
			// Fixed vertices skip all single forces and keep a zero sum.
			if( !fixed_verts[ c ] )
			{
				Vector3d res = calced_vert_forces[ c ];
				for( final ISingleVertForce vforce : single_vert_forces )
				{
					res.add( vforce.getForce( surface, verts[ c ], vert_normals[ c ], step ) );
				}
				calced_vert_forces[ c ] = res;
			}
		}
		// Single Edge Forces
		for( int c = 0; c < surface._elist.size( ); c++ )
		{
			if( !fixed_edges[ c ] )
			{
				Vector3d res = calced_edge_forces[ c ];
				for( final ISingleEdgeForce eforce : single_edge_forces )
				{
					res.add( eforce.getForce( surface, edges[ c ], edge_normals[ c ], step ) );
				}
				calced_edge_forces[ c ] = res;
			}
		}
		// Single Tria Forces
		for( int c = 0; c < surface._flist.size( ); c++ )
		{
			if( !fixed_trias[ c ] )
			{
				Vector3d res = calced_tria_forces[ c ];
				for( final ISingleTriaForce tforce : single_tria_forces )
				{
					res.add( tforce.getForce( surface, trias[ c ], tria_normals[ c ], step ) );
				}
				calced_tria_forces[ c ] = res;
			}
		}
		
		// Bulk Vert Forces
		for( final IBulkVertForce bvf : bulk_vert_forces )
		{
			// Bulk results are added without checking the fixed flags; for vertices this is
			// harmless because fixed vertices get a zero move later, but nonzero entries for fixed
			// edges or triangles still reach their vertices' averages.
			final Vector3d[ ] res = bvf.getForce( surface, verts, vert_normals, fixed_verts, step );
			for( int i = 0; i < res.length; i++ )
			{
				calced_vert_forces[ i ].add( res[ i ] );
			}
		}
		// Bulk Edge Forces
		for( final IBulkEdgeForce bef : bulk_edge_forces )
		{
			final Vector3d[ ] res = bef.getForce( surface, edges, edge_normals, fixed_edges, step );
			for( int i = 0; i < res.length; i++ )
			{
				calced_edge_forces[ i ].add( res[ i ] );
			}
		}
		// Bulk Tria Forces
		for( final IBulkTriaForce btf : bulk_tria_forces )
		{
			final Vector3d[ ] res = btf.getForce( surface, trias, tria_normals, fixed_trias, step );
			for( int i = 0; i < res.length; i++ )
			{
				calced_tria_forces[ i ].add( res[ i ] );
			}
		}
		
		// execute forces
		for( int i = 0; i < surface._vlist.size( ); i++ )
		{
			// All forces were computed into the arrays above before any vertex moves, so moving a
			// vertex here does not change the forces other vertices receive in this step.
			final LinkedVert lv = surface._vlist.get( i );
			if( uses_fixation && fixed_vert_label.contains( lv ) )
			{
				// Fixed vertices are not moved and report a zero displacement.
				calced_combined_forces[ i ] = new Vector3d( );
			}
			else
			{
				final Vector3d temp_res = new Vector3d( );
				
				temp_res.add( calced_vert_forces[ surface._vlist.indexOf( lv ) ] );
				// Edge and triangle forces are averaged over the vertex's incident elements rather
				// than summed. Example: a vertex force of (1,0,0), two incident edges with (0,2,0)
				// and (0,0,0), and no triangles give an edge mean of (0,1,0) and an applied move
				// of (1,1,0).
				if( lv._ep.size( ) > 0 )
				{
					Vector3d result = new Vector3d( );
					for( final LinkedEdge le : lv._ep )
					{
						result.add( calced_edge_forces[ surface._elist.indexOf( le ) ] );
					}
					result.scale( 1.0 / lv._ep.size( ) );
					temp_res.add( result );
				}
				if( lv._fp.size( ) > 0 )
				{
					Vector3d result = new Vector3d( );
					for( final LinkedTria lt : lv._fp )
					{
						result.add( calced_tria_forces[ surface._flist.indexOf( lt ) ] );
					}
					result.scale( 1.0 / lv._fp.size( ) );
					temp_res.add( result );
				}
				
				surface.addToVertexPosition( lv, temp_res, step );
				calced_combined_forces[ i ] = temp_res;
			}
		}
		
		// Normals are recomputed once after every vertex has moved, so notifications and adjusters
		// see the new geometry.
		surface.calc_normals( );
		
		for( final INotification vis : notifications )
		{
			vis.calculated_forces( surface,
								   step,
								   calced_vert_forces,
								   calced_edge_forces,
								   calced_tria_forces,
								   calced_combined_forces );
		}
		
		for( final ISurfaceAdjuster adjuster : adjusters )
		{
			adjuster.adjustMesh( surface );
			// Recomputed after each adjuster, so the next adjuster and end_step see normals that
			// match the adjusted mesh.
			surface.calc_normals( );
		}
		
		for( final INotification vis : notifications )
		{
			vis.end_step( surface, step );
		}
		
		// Incremented last, so begin_step, calculated_forces and end_step of one step all get the
		// same number.
		step++;
	}
	
	public void calc( )
	{
		// The fixed labels are fetched again on each calc, so labels added to the surface since
		// the last run are picked up.
		fixed_vert_label = surface._vert_labels.get( FixedDataHandler.FixedDataLabelName );
		fixed_edge_label = surface._edge_labels.get( FixedDataHandler.FixedDataLabelName );
		fixed_tria_label = surface._tria_labels.get( FixedDataHandler.FixedDataLabelName );
		
		// Fixation is switched on only if some vertex carries FixedData; edge and triangle labels
		// are ignored when no vertex does.
		boolean uses_fixation = false;
		for( final LinkedVert lv : surface._vlist )
		{
			if( lv.get_user_data( FixedData._DATA_ID ) != null )
			{
				uses_fixation = true;
				break;
			}
		}
		
		for( final INotification vis : notifications )
		{
			vis.will_start( surface );
		}
		boolean abort;
		// Runs at least one step even if a criterion already holds; with no abort criteria, the
		// loop stops only on an exception.
		do
		{
			do_step( uses_fixation );
			
			abort = false;
			// The first criterion that returns true ends the run.
			for( final IAbortCriterion crit : abort_criteria )
			{
				if( crit.check_abort( surface, step ) )
				{
					abort = true;
					break;
				}
			}
		}
		while( !abort );
		// did_end is skipped if a step throws, because the exception leaves calc before this loop.
		for( final INotification vis : notifications )
		{
			vis.did_end( surface, step );
		}
	}
	
	/**
	 * Removes every YaDiVThreadAborter criterion and YaDiVProgressBar notification; forces,
	 * adjusters and the other criteria and notifications stay registered for a later calc.
	 */
	public void removeThreadReferences( )
	{
		final LinkedList<IAbortCriterion> ac = new LinkedList<IAbortCriterion>( );
		final LinkedList<INotification> no = new LinkedList<INotification>( );
		for( final IAbortCriterion acr : abort_criteria )
		{
			if( acr instanceof YaDiVThreadAborter )
			{
				ac.add( acr );
			}
		}
		for( final INotification not : notifications )
		{
			if( not instanceof YaDiVProgressBar )
			{
				no.add( not );
			}
		}
		// we do this in order to avoid ConcurrentModificationExceptions
		for( final IAbortCriterion acr : ac )
		{
			abort_criteria.remove( acr );
		}
		for( final INotification not : no )
		{
			notifications.remove( not );
		}
	}
}
