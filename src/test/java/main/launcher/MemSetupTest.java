/*
 * Checks that MemSetup stores a maximum memory and half of it as initial memory in preferences,
 * and that its main fills the static memory fields.
 */
package main.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.prefs.Preferences;

import org.junit.Test;

public class MemSetupTest
{
	@Test
	public void stores_half_of_the_maximum_as_initial_memory() throws Exception
	{
		// A child node of its own keeps the real settings untouched. removeNode in finally drops
		// it.
		Preferences prefs = Preferences.userRoot().node("YaDiV").node("MemSetupTest");
		try
		{
			assertEquals(256, MemSetup.store_memory(prefs, 512));
			assertEquals(256, prefs.getInt(MemSetup.PREFS_MEM_XMS, -1));
			assertEquals(512, prefs.getInt(MemSetup.PREFS_MEM_XMX, -1));
			assertTrue(prefs.getBoolean(MemSetup.PREFS_MEM_SETUP_RUN, false));
		}
		finally
		{
			prefs.removeNode();
		}
	}

	@Test
	public void reads_the_free_memory_of_the_machine()
	{
		MemSetup.main(new String[] { "stdout" });
		assertTrue(MemSetup.free_phys_memory_mb > 0);
		// The total must be exactly free physical memory plus free swap.
		assertEquals(MemSetup.free_phys_memory_mb + MemSetup.free_swap_space_mb, MemSetup.total_mem_mb);
	}
}
