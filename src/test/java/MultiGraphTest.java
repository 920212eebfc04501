/*
 * Checks what holds across the windows that one run opens: there is one window per group with its
 * own legend, sync passes scrolling and range between windows that have sync on, and closing any
 * window closes them all.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MultiGraphTest extends TestWindows
{
	@AfterEach
	void close()
	{
		closeAll();
	}
	
	/**
	 * Gathers the legend dialog's label texts as a set, so their order does not matter. Every
	 * child of the dialog must be a Label.
	 */
	static Set<String> legend(GraphApplet g) throws Exception
	{
		Component[] labels = ((Dialog) get(g, "legendaWin")).getComponents();
		return Arrays.stream(labels).map(l -> ((Label) l).getText()).collect(Collectors.toSet());
	}
	
	@Test
	void startOpensOneWindowPerGroup() throws Exception
	{
		GraphApplet[] w = start(null);
		assertEquals(2, w.length);
		assertEquals("Unit 1 Temperatures - Sync OFF", w[0].getTitle());
		assertEquals("Unit 1 Inputs - Sync OFF", w[1].getTitle());
		assertEquals(Set.of("Room (\u00B0C)", "Evaporator (\u00B0C)"), legend(w[0]));
		assertEquals(Set.of("Door", "Compressor"), legend(w[1]));
		// With the example records, pnt_read is 180.
		assertEquals(180, get(w[0], "pnt_read"));
	}
	
	@Test
	void syncCarriesScrollAndRangeToSyncedWindows() throws Exception
	{
		GraphApplet[] w = start(null);
		rectangle(w[0], 200, 150, 500, 350);
		rectangle(w[1], 250, 150, 550, 350);
		// Only w[0] is synced, so its scroll must leave w[1] where it was.
		toggle(w[0], 0);
		assertEquals("Unit 1 Temperatures - Sync ON", w[0].getTitle());
		long s1 = x(w[1], "disp_start_x");
		long s0 = x(w[0], "disp_start_x");
		key(w[0], KeyEvent.VK_LEFT);
		assertTrue(x(w[0], "disp_start_x") < s0);
		assertEquals(s1, x(w[1], "disp_start_x"));
		
		// Turning sync on in w[1] copies its x range onto w[0], which is already synced.
		toggle(w[1], 0);
		assertEquals(s1, x(w[0], "disp_start_x"));
		assertEquals(x(w[1], "disp_end_x"), x(w[0], "disp_end_x"));
		key(w[1], KeyEvent.VK_LEFT);
		assertTrue(x(w[1], "disp_start_x") < s1);
		// From then on, a scroll in either window moves both.
		assertEquals(x(w[1], "disp_start_x"), x(w[0], "disp_start_x"));
	}
	
	@Test
	void closingOneWindowClosesAll() throws Exception
	{
		GraphApplet[] w = start(null);
		// A closing event on the second window alone must dispose both windows.
		w[1].dispatchEvent(new WindowEvent(w[1], WindowEvent.WINDOW_CLOSING));
		for(GraphApplet g : w)
		{
			assertFalse(g.isVisible());
			assertFalse(g.isDisplayable());
		}
	}
}
