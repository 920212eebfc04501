/*
 * Builds a settings file from the example properties with chosen overrides, runs MultiGraph.main,
 * and returns the visible GraphApplet frames. The helpers then send those frames mouse, key, menu
 * and item events directly, or on the event thread, and read private fields by reflection. idle,
 * act, click and rectangle use the event queue to order these steps. Modal dialogs are found
 * through Window.getWindows and answered there.
 */
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;

// Starts MultiGraph as its main does and drives the windows it opens through their own events
class TestWindows
{
	/**
	 * The older button mask, used both for events and for modifier checks.
	 */
	static final int B1 = InputEvent.BUTTON1_MASK;
	
	// The example settings with the given key, value pairs changed; records null means the example records
	static GraphApplet[] start(String records, String... settings) throws Exception
	{
		Properties p = new Properties();
		try(InputStream in = Files.newInputStream(Path.of("example/plant.properties")))
		{
			p.load(in);
		}
		// Settings come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for(int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		Path props = Files.createTempFile("plant", ".properties");
		try(OutputStream out = Files.newOutputStream(props))
		{
			p.store(out, null);
		}
		Path rec = Path.of("example/plant.txt");
		if(records != null)
			rec = Files.writeString(Files.createTempFile("plant", ".txt"), records);
		MultiGraph.main(new String[] {props.toString(), rec.toString()});
		// Lets the events queued while the windows opened run before the frames are collected.
		idle();
		return Arrays.stream(Frame.getFrames()).filter(f -> f instanceof GraphApplet && f.isVisible()).toArray(GraphApplet[]::new);
	}
	
	static void closeAll()
	{
		for(Frame f : Frame.getFrames())
			f.dispose();
	}
	
	/**
	 * Searches only fields declared on the runtime class itself, not inherited ones. A missing
	 * field ends up as an IllegalStateException.
	 */
	static Object get(Object o, String name)
	{
		try
		{
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	static long x(GraphApplet g, String name)
	{
		// The field must hold a long, or the cast throws ClassCastException.
		return (Long) get(g, name);
	}
	
	static float y(GraphApplet g, String name)
	{
		return (Float) get(g, name);
	}
	
	static long span(GraphApplet g)
	{
		return x(g, "disp_end_x") - x(g, "disp_start_x");
	}
	
	static float spanY(GraphApplet g)
	{
		return y(g, "disp_end_y") - y(g, "disp_start_y");
	}
	
	static Dialog modal()
	{
		// Returns the first visible modal dialog, or null if none is open.
		for(Window w : Window.getWindows())
			if(w instanceof Dialog d && d.isModal() && d.isVisible())
				return d;
		return null;
	}
	
	// Answers the open file dialog with this file
	static void answer(Path file) throws Exception
	{
		FileDialog d = (FileDialog) modal();
		d.setDirectory(file.getParent().toString());
		d.setFile(file.getFileName().toString());
		// Hiding the dialog ends its modal wait with this directory and file set. idle then waits
		// for the event queue.
		d.setVisible(false);
		idle();
	}
	
	static void idle() throws Exception
	{
		// Returns once every event queued before this empty task has run. While a modal dialog is
		// open, its own loop still runs the task.
		EventQueue.invokeAndWait(() -> { });
	}
	
	static void waitFor(BooleanSupplier done) throws Exception
	{
		// Gives up silently after 300 tries of 100 ms, about 30 seconds, leaving the caller's
		// assert to report the failure.
		for(int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
	}
	
	static MenuItem menu(GraphApplet g, int menu, int item)
	{
		return g.getMenuBar().getMenu(menu).getItem(item);
	}
	
	// Fires a menu item or button on the event thread, where a modal dialog may open
	static void act(Object source) throws Exception
	{
		// invokeLater keeps a modal dialog opened by the action from blocking the test thread.
		EventQueue.invokeLater(() ->
		{
			if(source instanceof MenuItem m)
				m.dispatchEvent(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, m.getActionCommand()));
			else
				((Button) source).dispatchEvent(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ((Button) source).getActionCommand()));
		});
		idle();
	}
	
	static void toggle(GraphApplet g, int item)
	{
		CheckboxMenuItem c = (CheckboxMenuItem) menu(g, 1, item);
		// Always reports SELECTED, whatever state the item is actually in.
		c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getLabel(), ItemEvent.SELECTED));
	}
	
	static Button button(Container c, String label)
	{
		// Searches depth first, comparing trimmed labels, so a padded label such as " OK " still
		// matches.
		for(Component k : c.getComponents())
		{
			if(k instanceof Button b && b.getLabel().trim().equals(label))
				return b;
			if(k instanceof Container in && button(in, label) != null)
				return button(in, label);
		}
		return null;
	}
	
	static void mouse(GraphApplet g, int id, int x, int y, int modifiers)
	{
		// Sends a single-click event that is not a popup trigger, stamped with the current time.
		g.dispatchEvent(new MouseEvent(g, id, System.currentTimeMillis(), modifiers, x, y, 1, false));
	}
	
	// A gesture runs on the event thread in one go, so that a focus event can't come between its parts
	static void click(GraphApplet g, int x, int y, int modifiers) throws Exception
	{
		EventQueue.invokeAndWait(() ->
		{
			mouse(g, MouseEvent.MOUSE_PRESSED, x, y, modifiers);
			mouse(g, MouseEvent.MOUSE_RELEASED, x, y, modifiers);
			mouse(g, MouseEvent.MOUSE_CLICKED, x, y, modifiers);
		});
	}
	
	// Drags a rectangle from (x1, y1) to (x2, y2) and clicks inside it
	static void rectangle(GraphApplet g, int x1, int y1, int x2, int y2) throws Exception
	{
		EventQueue.invokeAndWait(() ->
		{
			mouse(g, MouseEvent.MOUSE_PRESSED, x1, y1, B1);
			mouse(g, MouseEvent.MOUSE_DRAGGED, x2, y2, B1);
			mouse(g, MouseEvent.MOUSE_RELEASED, x2, y2, B1);
			mouse(g, MouseEvent.MOUSE_CLICKED, (x1 + x2) / 2, (y1 + y2) / 2, B1);
		});
	}
	
	static void key(GraphApplet g, int code)
	{
		// Sends only a key-press event; no typed or released event follows.
		g.dispatchEvent(new KeyEvent(g, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
	}
}
