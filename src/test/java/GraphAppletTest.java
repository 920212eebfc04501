/*
 * Tests one GraphApplet at a time. Each test opens the windows through TestWindows.start, using
 * either the example settings or overridden keys and records, then drives the first window with
 * synthetic mouse, key and menu events. Private fields such as the view bounds, the data arrays
 * and the dialogs are read by reflection to check the outcome.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.MenuBar;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GraphAppletTest extends TestWindows
{
	/**
	 * start collects every visible GraphApplet frame, so windows left open would be returned by
	 * the next test.
	 */
	@AfterEach
	void close()
	{
		closeAll();
	}
	
	@Test
	void legendLabelNamesItsSeries() throws Exception
	{
		GraphApplet g = start(null)[0];
		// The legend labels and the series colors are held in matching order, one entry per
		// series.
		Label[] legend = (Label[]) get(g, "dati_legenda");
		Color[] colors = (Color[]) get(g, "dati_color");
		assertEquals("Room (\u00B0C)", legend[0].getText());
		assertEquals("Evaporator (\u00B0C)", legend[1].getText());
		assertEquals(Color.red, colors[0]);
		assertEquals(colors[1], legend[1].getForeground());
	}
	
	@Test
	void fixedColumnRecordsGiveEachVariableItsValue() throws Exception
	{
		// With flag set to 300, the records are '|'-separated columns with padded values.
		GraphApplet g = start("1700000000|1|  10.0|  50.0|\n1700000060|1|  11.0|  51.0|\n", "flag", "300",
			"graphs", "T", "digital", "false", "names", "A,B", "UM", "C,C", "types", "0,0", "var_indexes", "0,1",
			"bitIndexes", "0,0", "colors", "FF0000,0000FF")[0];
		// dati_y is indexed as [variable][record]. That is why y[1][1] is the second variable, B,
		// on the second record, which is 51.
		float[][] y = (float[][]) get(g, "dati_y");
		assertEquals(10f, y[0][0]);
		assertEquals(51f, y[1][1]);
	}
	
	@Test
	void stopOnSecondRecordShadesTheFirst() throws Exception
	{
		// The second field of the second record is 100, while the other records have 000.
		GraphApplet g = start("1700000000/000/1.0/2.0/00\n1700000060/100/1.0/2.0/00\n1700000120/000/1.0/2.0/00\n")[0];
		int[][] valid = (int[][]) get(g, "dati_valid");
		// After loading, dati_valid[0][0] holds 2 and dati_valid[0][1] holds 0.
		assertEquals(2, valid[0][0]);
		assertEquals(0, valid[0][1]);
	}
	
	@Test
	void clickZoomsByButtonCtrlAndZoneAndRepeatsWhileHeld() throws Exception
	{
		GraphApplet g = start(null)[0];
		long span = span(g);
		// A plain left click narrows the x span to 0.98 of its width. With Ctrl it goes to 0.94,
		// and a right click widens it by a factor of 1 + 2/90.
		click(g, 260, 200, B1);
		assertEquals(span * 0.98, span(g), span * 0.001);
		span = span(g);
		click(g, 260, 200, B1 | InputEvent.CTRL_MASK);
		assertEquals(span * 0.94, span(g), span * 0.001);
		span = span(g);
		click(g, 260, 200, InputEvent.BUTTON3_MASK);
		assertEquals(span * (1 + 2 / 90.0), span(g), span * 0.001);
		long left = x(g, "disp_start_x");
		float top = y(g, "disp_end_y");
		// A click at (5, 5) moves neither the left nor the top bound.
		click(g, 5, 5, B1);
		assertEquals(left, x(g, "disp_start_x"));
		assertEquals(top, y(g, "disp_end_y"));
		
		long before = span(g);
		mouse(g, MouseEvent.MOUSE_PRESSED, 260, 200, B1);
		// One step gives 0.98 and two give about 0.9604, so getting below 0.97 takes at least two
		// zoom steps while the button stays down.
		waitFor(() -> span(g) < before * 0.97);
		mouse(g, MouseEvent.MOUSE_RELEASED, 260, 200, B1);
		assertTrue(span(g) < before * 0.97);
		// After release and a pause, a further clicked event leaves the span as it is.
		Thread.sleep(200);
		span = span(g);
		Thread.sleep(300);
		mouse(g, MouseEvent.MOUSE_CLICKED, 260, 200, B1);
		assertEquals(span, span(g));
	}
	
	@Test
	void rectangleBecomesTheView() throws Exception
	{
		GraphApplet g = start(null)[0];
		long sx = x(g, "disp_start_x"), span = span(g);
		float sy = y(g, "disp_start_y"), spanY = spanY(g);
		rectangle(g, 200, 150, 500, 350);
		int xEnd = (Integer) get(g, "x_end"), yEnd = (Integer) get(g, "y_end");
		// x maps linearly from pixel 0 to x_end, so pixel 200 lands at sx plus 200/x_end of the
		// span.
		assertEquals(sx + 200.0 * span / xEnd, x(g, "disp_start_x"), span * 0.001);
		assertEquals(sx + 500.0 * span / xEnd, x(g, "disp_end_x"), span * 0.001);
		// y is inverted over the yEnd - 50 pixels above y_end. With y_end at 400, row 350 lies 50
		// of 350 pixels up, one seventh of the y span. That row becomes the new bottom.
		assertEquals(sy + (yEnd - 350f) * spanY / (yEnd - 50), y(g, "disp_start_y"), spanY * 0.001);
		assertEquals(sy + (yEnd - 150f) * spanY / (yEnd - 50), y(g, "disp_end_y"), spanY * 0.001);
	}
	
	@Test
	void keysScrollWithinTheData() throws Exception
	{
		GraphApplet g = start(null)[0];
		long sx = x(g, "disp_start_x"), ex = x(g, "disp_end_x");
		// At the full view, left followed by right restores both x bounds.
		key(g, KeyEvent.VK_LEFT);
		key(g, KeyEvent.VK_RIGHT);
		assertEquals(sx, x(g, "disp_start_x"));
		assertEquals(ex, x(g, "disp_end_x"));
		
		rectangle(g, 200, 150, 500, 350);
		sx = x(g, "disp_start_x");
		long span = span(g);
		key(g, KeyEvent.VK_RIGHT);
		// Once zoomed in, each arrow key shifts the view by a tenth of its current span.
		assertEquals(sx + span / 10, x(g, "disp_start_x"), span * 0.001);
		key(g, KeyEvent.VK_LEFT);
		assertEquals(sx, x(g, "disp_start_x"));
		float sy = y(g, "disp_start_y"), spanY = spanY(g);
		key(g, KeyEvent.VK_UP);
		assertEquals(sy + spanY / 10, y(g, "disp_start_y"), spanY * 0.001);
		key(g, KeyEvent.VK_DOWN);
		assertEquals(sy, y(g, "disp_start_y"), spanY * 0.001);
	}
	
	// Clicks the window at (x, y) with the real mouse, which gives it the focus
	static void focus(GraphApplet g, int x, int y) throws Exception
	{
		Robot robot = new Robot();
		// Tries up to 50 times, 200 ms apart, until the window's focusPresent field turns true.
		for(int i = 0; i < 50 && !(Boolean) get(g, "focusPresent"); i++)
		{
			robot.mouseMove(g.getLocationOnScreen().x + x, g.getLocationOnScreen().y + y);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			Thread.sleep(200);
		}
	}
	
	@Test
	void titleShowsTheValueUnderTheMouse() throws Exception
	{
		GraphApplet[] w = start(null);
		// The title only shows a value once the window holds the focus, which is why the window is
		// clicked first.
		focus(w[0], 30, 260);
		mouse(w[0], MouseEvent.MOUSE_MOVED, 300, 200, 0);
		waitFor(() -> w[0].getTitle().contains("2026"));
		// The title reads: name, sync state, time, date, then the value and its unit.
		assertTrue(w[0].getTitle().matches("Unit 1 Temperatures - Sync OFF    1\\d:\\d\\d:\\d\\d 15/03/2026  -?[\\d.]+ \u00B0C"), w[0].getTitle());
		
		GraphApplet d = w[1];
		focus(d, 600, 400);
		int yEnd = (Integer) get(d, "y_end");
		float sy = y(d, "disp_start_y");
		// Inverts the row mapping from the rectangle test, so the mouse sits on the y value 1 of
		// the digital window.
		mouse(d, MouseEvent.MOUSE_MOVED, 300, Math.round(yEnd - (yEnd - 50) * (1 - sy) / spanY(d)), 0);
		waitFor(() -> d.getTitle().endsWith("ON"));
		assertTrue(d.getTitle().matches("Unit 1 Inputs - Sync OFF    1\\d:\\d\\d:\\d\\d 15/03/2026 ON"), d.getTitle());
	}
	
	@Test
	void resetSizeReturnsToTheFirstView() throws Exception
	{
		GraphApplet g = start(null)[0];
		long sx = x(g, "disp_start_x"), ex = x(g, "disp_end_x");
		float sy = y(g, "disp_start_y"), ey = y(g, "disp_end_y");
		rectangle(g, 200, 150, 500, 350);
		// Menu 2, item 0 restores the bounds the window opened with.
		act(menu(g, 2, 0));
		assertEquals(sx, x(g, "disp_start_x"));
		assertEquals(ex, x(g, "disp_end_x"));
		assertEquals(sy, y(g, "disp_start_y"));
		assertEquals(ey, y(g, "disp_end_y"));
	}
	
	@Test
	void manualSizeAppliesOrRefusesTheInterval() throws Exception
	{
		GraphApplet g = start(null)[0];
		Dialog d = (Dialog) get(g, "manualScale");
		act(menu(g, 2, 1));
		assertTrue(d.isVisible());
		// Pairs of a field name and the text to type into it.
		String[] typed = {"aMinX_h", "10", "aMinX_m", "30", "aMaxX_h", "11", "aMaxX_m", "30", "askMinY", "0", "askMaxY", "10"};
		for(int i = 0; i < typed.length; i += 2)
			((TextField) get(g, typed[i])).setText(typed[i + 1]);
		act(button(d, "OK"));
		assertFalse(d.isVisible());
		assertEquals(1773567000000L, x(g, "disp_start_x"));
		// The two x bounds are one hour apart, 3,600,000 ms, matching the typed range of 10:30 to
		// 11:30.
		assertEquals(1773570600000L, x(g, "disp_end_x"));
		// A y range typed as 0 to 10 comes back as -1 to 11.
		assertEquals(-1f, y(g, "disp_start_y"), 1e-4);
		assertEquals(11f, y(g, "disp_end_y"), 1e-4);
		
		act(menu(g, 2, 1));
		((TextField) get(g, "aMinX_h")).setText("");
		act(button(d, "OK"));
		Dialog error = (Dialog) get(g, "errorScale");
		assertTrue(error.isVisible());
		assertEquals("Invalid interval requested", ((Label) error.getComponent(0)).getText());
		act(button(error, "Cancel"));
		assertFalse(error.isVisible());
		act(button(d, "Cancel"));
		assertFalse(d.isVisible());
	}
	
	@Test
	void gridTogglesAndLegendClosesAlone() throws Exception
	{
		GraphApplet g = start(null)[0];
		toggle(g, 1);
		assertFalse((Boolean) get(g, "isGrid"));
		toggle(g, 1);
		assertTrue((Boolean) get(g, "isGrid"));
		
		Dialog legend = (Dialog) get(g, "legendaWin");
		// Closing the legend dialog hides only that dialog. Menu 1, item 2 shows it again.
		legend.dispatchEvent(new WindowEvent(legend, WindowEvent.WINDOW_CLOSING));
		assertFalse(legend.isVisible());
		assertTrue(g.isVisible());
		act(menu(g, 1, 2));
		assertTrue(legend.isVisible());
	}
	
	@Test
	void saveAndLoadKeepTheViewAndSeries() throws Exception
	{
		GraphApplet g = start(null)[0];
		rectangle(g, 200, 150, 500, 350);
		long sx = x(g, "disp_start_x");
		float sy = y(g, "disp_start_y");
		float value = ((float[][]) get(g, "dati_y"))[1][50];
		Path file = Files.createTempFile("graph", ".dat");
		// Menu 1, item 4 saves and item 3 loads; each one waits on a modal file dialog that answer
		// fills in.
		act(menu(g, 1, 4));
		answer(file);
		assertEquals("DIXELL GRAPH DATA FILE V1.1", Files.readAllLines(file).get(0));
		act(menu(g, 2, 0));
		((float[][]) get(g, "dati_y"))[1][50] = 0;
		act(menu(g, 1, 3));
		answer(file);
		assertEquals(sx, x(g, "disp_start_x"));
		assertEquals(sy, y(g, "disp_start_y"));
		assertEquals(value, ((float[][]) get(g, "dati_y"))[1][50]);
		assertEquals("Evaporator (\u00B0C)", ((Label[]) get(g, "dati_legenda"))[1].getText());
		
		// An older-version file with one series also loads. Its view, label and values are taken
		// from the lines that follow the header.
		Files.writeString(file, "DIXELL GRAPH DATA FILE V1.0\nUTC\n2\n1\n1000\n2000\n0.0\n10.0\nfalse\n1000\n2000\n0.0\n10.0\nA\n-65536\n1000\n1.0\n2000\n5.0\n");
		act(menu(g, 1, 3));
		answer(file);
		assertEquals(1, get(g, "valuesDisplayed"));
		assertEquals("A", ((Label[]) get(g, "dati_legenda"))[0].getText());
		assertEquals(5f, ((float[][]) get(g, "dati_y"))[0][1]);
		assertEquals(1000L, x(g, "disp_start_x"));
		
		// A file whose first line is not the expected header opens errorIO.
		Files.writeString(file, "ANOTHER FILE\n");
		act(menu(g, 1, 3));
		answer(file);
		Dialog error = (Dialog) get(g, "errorIO");
		assertTrue(error.isVisible());
		assertEquals("Error in file handling", ((Label) error.getComponent(0)).getText());
		act(button(error, "Cancel"));
	}
	
	@Test
	void printWritesAPdfPage() throws Exception
	{
		GraphApplet g = start(null)[0];
		File pdf = new File(System.getProperty("user.home"), "PDF");
		// Counts the files already in the folder so that exactly one new PDF can be detected.
		int before = pdf.exists() ? pdf.list().length : 0;
		act(menu(g, 1, 5));
		JButton print = ((JDialog) modal()).getRootPane().getDefaultButton();
		// The print dialog is modal, so its default button is clicked later on the event thread.
		EventQueue.invokeLater(print::doClick);
		waitFor(() -> pdf.exists() && pdf.list().length > before);
		assertEquals(before + 1, pdf.list().length);
	}
	
	@Test
	void backgroundHelpShowsTheThreeShades() throws Exception
	{
		GraphApplet g = start(null)[0];
		act(menu(g, 3, 0));
		Dialog d = (Dialog) get(g, "bghelpWin");
		assertTrue(d.isVisible());
		// A set is used so that the order of the three panels does not matter.
		Set<Color> shades = Set.of(((Container) d.getComponent(0)).getComponent(0).getBackground(),
			((Container) d.getComponent(1)).getComponent(0).getBackground(),
			((Container) d.getComponent(2)).getComponent(0).getBackground());
		assertEquals(Set.of(new Color(0xCCFFCC), new Color(0xEAEAEA), new Color(0xFFCCCC)), shades);
		act(button(d, "Close"));
		assertFalse(d.isVisible());
	}
	
	@Test
	void italianMenusAndMonthFirstDates() throws Exception
	{
		GraphApplet g = start(null, "lang", "1", "dateType", "1")[0];
		MenuBar bar = g.getMenuBar();
		assertEquals("Strumenti", bar.getMenu(1).getLabel());
		assertEquals("Sincronizza", bar.getMenu(1).getItem(0).getLabel());
		assertEquals("Scala", bar.getMenu(2).getLabel());
		assertEquals("Aiuto", bar.getMenu(3).getLabel());
		// With dateType 1, the month comes before the day.
		assertEquals("10:00:00 03/15/2026", g.createMyDate(1773565200000L));
	}
}
