/*
 * Reads a settings properties file and a records file, then opens one GraphApplet window per item
 * of the "graphs" list, each cascaded 60 pixels below and right of the one before. All windows are
 * handed the same comm TextArea and the same commObject, so a window that writes a command into
 * comm drives every window through command. "C" closes all of them. The other commands act only on
 * windows whose isSynced is set. For "s", the sender must fill commObject before it writes,
 * because command reads those fields while it runs.
 */
import java.awt.Color;
import java.awt.TextArea;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

// --------------------------------------------------------
// MultiGraph : opens one GraphApplet per group of variables
// and carries the sync commands written into comm
// --------------------------------------------------------
public class MultiGraph
{
	// The view that a window sets before it writes "s" into comm
	public static class commObject
	{
		/**
		 * The x bounds that command "s" passes to setExtremes.
		 */
		public long dsx, dex;
		/**
		 * The matching y bounds, read in the same call.
		 */
		public float dsy, dey;
	}
	
	/**
	 * Set in start before any window is built, with one entry per graphs item; index i matches the
	 * group number given to init.
	 */
	private GraphApplet[] windows;
	/**
	 * One instance shared by every window, so a value one window writes is seen by all.
	 */
	private commObject commObj = new commObject();
	
	// A TextArea without a peer fires no TextEvent, so setText hands the command on itself
	private TextArea comm = new TextArea()
	{
		// Setting the text runs command synchronously on the caller's thread, so by the time
		// setText returns every window has applied the command.
		public void setText(String t)
		{
			super.setText(t);
			command(t);
		}
	};
	
	public static void main(String[] args) throws Exception
	{
		// Both file paths are required.
		if(args.length < 2)
		{
			System.out.println("Usage: java -jar multigraph.jar SETTINGS_FILE RECORDS_FILE");
			return;
		}
		new MultiGraph().start(args[0], args[1]);
	}
	
	// Settings lists are comma-separated; an empty item stays
	private static String[] list(Properties p, String key)
	{
		// The limit -1 keeps trailing empty items, so "A,B," gives three entries. A missing key
		// fails with a NullPointerException.
		return p.getProperty(key).split(",", -1);
	}
	
	private static int[] ints(Properties p, String key)
	{
		String[] s = list(p, key);
		int[] r = new int[s.length];
		for(int i = 0; i < s.length; i++)
			r[i] = Integer.parseInt(s[i].trim());
		return r;
	}
	
	private static int num(Properties p, String key)
	{
		return Integer.parseInt(p.getProperty(key).trim());
	}
	
	private void start(String settings, String records) throws Exception
	{
		Properties p = new Properties();
		InputStream in = new FileInputStream(settings);
		p.load(in);
		in.close();
		
		// Every line of the records file becomes one entry, and the count is passed to init
		// alongside it.
		String[] phases = Files.readAllLines(Paths.get(records)).toArray(new String[0]);
		String[] graphs = list(p, "graphs");
		String[] digital = list(p, "digital");
		String[] names = list(p, "names");
		String[] hex = list(p, "colors");
		Color[] colors = new Color[hex.length];
		for(int i = 0; i < hex.length; i++)
			colors[i] = new Color(Integer.parseInt(hex[i].trim(), 16));
		int lang = num(p, "lang");
		
		windows = new GraphApplet[graphs.length];
		for(int i = 0; i < graphs.length; i++)
		{
			windows[i] = new GraphApplet();
			windows[i].setTitle(graphs[i]);
			// Window 2, for example, is placed at (160, 160).
			windows[i].setBounds(40 + 60*i, 40 + 60*i, 760, 480);
			// The digital list needs at least as many items as graphs, or digital[i] throws. Every
			// other list is passed whole to each window.
			windows[i].init(comm, commObj, phases, phases.length, colors, names.length, ints(p, "var_indexes"),
				Boolean.parseBoolean(digital[i].trim()), lang, names, list(p, "UM"), ints(p, "types"), i,
				num(p, "flag"), p.getProperty("timezone"), lang, ints(p, "bitIndexes"), p.getProperty("dispName"),
				0, num(p, "dateType"), names.length, p.getProperty("sysname"), p.getProperty("sysdesc"),
				num(p, "x_page_ratio"), num(p, "y_page_ratio"));
			windows[i].setVisible(true);
		}
	}
	
	// Applies a command written into comm: "C" to every window, the others to the synced ones
	private void command(String t)
	{
		// Words are split on single spaces. The first word picks the action, and for "i" and "o"
		// it also carries a number after the letter.
		String[] a = t.split(" ");
		for(int i = 0; i < windows.length; i++)
		{
			GraphApplet w = windows[i];
			if(a[0].equals("C"))
			{
				// "C" closes windows whether or not they are synced.
				w.exitApp();
				w.dispose();
			}
			else if(!w.isSynced)
				continue;
			else if(a[0].equals("l"))
				w.sl();
			else if(a[0].equals("r"))
				w.sr();
			else if(a[0].equals("x"))
				w.setExtremes(Long.parseLong(a[1]), Long.parseLong(a[2]), 0, 0);
			else if(a[0].equals("s"))
				w.setExtremes(commObj.dsx, commObj.dex, commObj.dsy, commObj.dey);
			else if(a[0].startsWith("i"))
				w.zoomin(Integer.parseInt(a[0].substring(1)), Integer.parseInt(a[1]));
			else if(a[0].startsWith("o"))
				w.zoomout(Integer.parseInt(a[0].substring(1)), Integer.parseInt(a[1]));
		}
	}
}
