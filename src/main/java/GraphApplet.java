/*
 * Plots up to ten time series of timestamped samples, as analogue lines or as digital ON/OFF
 * steps, in a frame that supports zoom, pan, manual scaling, saving and loading a text file, and
 * printing. init parses raw sample strings into parallel per-series arrays of millisecond times,
 * values and interval flags. It then sets the data bounds and the visible window and builds the
 * legend dialog, while init_local, which init calls, builds the menus and dialogs and registers
 * the frame as its own listener. Each view change edits the four disp_* bounds and calls repaint,
 * which resizes the plot area to the frame and lets update redraw everything into an off-screen
 * buffer. While sync is on, user actions are not applied here; they are written as short command
 * strings to the shared comm TextArea, with window bounds passed in commObj.
 */
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.RGBImageFilter;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

// --------------------------------------------------------
// GraphApplet component : draws data graphs
// --------------------------------------------------------
public class GraphApplet extends Frame
	implements MouseListener, MouseMotionListener, KeyListener, ActionListener, FocusListener,  ItemListener, WindowListener 
{
	/**
	 * Gap in milliseconds between repeated zoom steps once a held button is repeating;
	 * REPEATED_CLICK_TIME_FIRST is the wait before the first repeat.
	 */
	final int REPEATED_CLICK_TIME = 60;
	final int REPEATED_CLICK_TIME_FIRST = 500;
	/**
	 * Row count of every per-series array; init stops adding series when this many rows are
	 * filled.
	 */
	private final int MAX_VALUES_DISPLAYED = 10;
	/**
	 * Number of filled series rows; rows 0 to valuesDisplayed-1 hold data, legend labels and
	 * colours.
	 */
	private int valuesDisplayed = 0;

	
	/**
	 * Plot area in frame pixels; repaint resets x_end and y_end to the frame size, and since AWT y
	 * grows downward, y_end is the bottom edge where the lowest visible value is drawn.
	 */
	private int x_start = 0;
	private int x_end = 400;
	private int y_start = 50;
	private int y_end = 400;
	
	/**
	 * Fills behind flagged intervals: shadowColor for flag 1, shadowColor_off for flag 3,
	 * shadowColor_stop for any other non-zero flag such as 2.
	 */
	private final Color shadowColor = new Color(0xEAEAEA);
	private final Color shadowColor_off = new Color(0xCCFFCC);
	private final Color shadowColor_stop = new Color(0xFFCCCC);
	
	
	/**
	 * Visible window: x in epoch milliseconds, y in data units; every zoom, pan and manual scale
	 * edits these four values.
	 */
	private long disp_start_x;
	private long disp_end_x;
	private float disp_start_y;
	private float disp_end_y;
	
	/**
	 * Window computed by init or loadfromdisk, restored by the Reset Size menu item.
	 */
	private long orig_sx;
	private long orig_ex;
	private float orig_sy;
	private float orig_ey;
	
	/**
	 * Per-series point capacity; the arrays below get 20 spare slots beyond it.
	 */
	private int pnt_nr_max = 36001;
	/**
	 * Points per series; init recounts it for each series, and save and load use this single count
	 * for every series.
	 */
	private int pnt_read = 0;
	
	/**
	 * Indexed [series][slot], where the slot equals the index of the source sample string, so
	 * skipped samples leave a zero time that update treats as the end of the data.
	 */
	private long [][] dati_x = new long[MAX_VALUES_DISPLAYED][pnt_nr_max + 20];
	private float [][] dati_y = new float[MAX_VALUES_DISPLAYED][pnt_nr_max + 20];
	
	private Color dati_color[] = new Color[MAX_VALUES_DISPLAYED];
	private Label dati_legenda[] = new Label[MAX_VALUES_DISPLAYED];
	/**
	 * Per-point flags: 0 means none, and a non-zero flag at point i shades the interval from point
	 * i to point i+1 with the colour chosen in update.
	 */
	private int dati_valid[][] = new int[MAX_VALUES_DISPLAYED][pnt_nr_max + 20];
	
	/**
	 * When true, each series n is drawn as a step line whose OFF level is y = 2n and ON level is y
	 * = 2n + 1, so series occupy separate two-unit bands.
	 */
	private boolean graphsDigital;
	
	/**
	 * Data bounds: min_x is the first time of series 0, max_x the largest time of any series; sr,
	 * sl and zoomout keep the x window inside them.
	 */
	private long min_x = 0;
	private long max_x = 0;
	private float min_y = 0;
	private float max_y = 0;
	
	/**
	 * AppTitle is the base title; coTitle is the title including the sync state, restored whenever
	 * the pointer readout is removed from the title bar.
	 */
	private String AppTitle;
	private String coTitle;
	
	/**
	 * When true, pans and zooms from keys and mouse, reset and manual scaling are sent through
	 * comm instead of being applied to this window.
	 */
	public boolean isSynced = false;
	
	private Font appfont_bold = new Font("timesnewroman", Font.BOLD, 11);
	private Font appfont_bold_big = new Font("timesnewroman", Font.BOLD, 12);
	
	private boolean isGrid = true;
	
	
	/**
	 * Shared with the caller; each setText of a short command string ("l", "r", "x ...", "s",
	 * "i...", "o...", "C") is how this frame reports actions outward.
	 */
	TextArea comm;
	
	private Dialog legendaWin;
	
	/**
	 * focusPresent enables the pointer readout in the title; justGotFocus makes the click that
	 * brought focus be ignored by mouseClicked.
	 */
	private boolean focusPresent = false;
	private boolean justGotFocus = false;
	
	private boolean mustBeRepaintedAll = true;
	
	/**
	 * repeatedMouse picks zoom in (button 1) or out for the repeat thread, repeatedZoom keeps that
	 * thread stepping, and repeatedJust records that a repeat step ran so the click after release
	 * is skipped.
	 */
	boolean repeatedMouse = false;
	boolean repeatedZoom = false;
	boolean repeatedJust = false;
	private Thread repeatedThread;
	
	private Dialog manualScale;
	private Dialog errorScale;
	private Dialog errorIO;
	private Dialog bghelpWin;
	
	private MenuBar mb = new MenuBar();
	
	private Menu tool_menu;
	private Menu scale_menu;
	private Menu coord_view = new Menu("       ");
	private Menu help_menu;
	
	private CheckboxMenuItem sync;
	private CheckboxMenuItem grid;
	
	
	private MenuItem resetMenu;
	private MenuItem manualMenu;
	private MenuItem legendaMenu;
	private MenuItem printMenu;
	private MenuItem saveMenu;
	private MenuItem loadMenu;
	private MenuItem bghelpMenu;
	
	/**
	 * Unit appended to the pointer value in the title; set to "???" when plotted series report
	 * different units.
	 */
	private String graphsUM = "";
	
	/**
	 * Manual-scale dialog fields for hour, minute, second, the two date parts (order set by
	 * dateType) and year, for the X maximum; the aMinX_* fields below are the same for the X
	 * minimum.
	 */
	private TextField aMaxX_h;
	private TextField aMaxX_m;
	private TextField aMaxX_s;
	private TextField aMaxX_d;
	private TextField aMaxX_k;
	private TextField aMaxX_y;
	private TextField aMinX_h;
	private TextField aMinX_m;
	private TextField aMinX_s;
	private TextField aMinX_d;
	private TextField aMinX_k;
	private TextField aMinX_y;
	private TextField askMaxY;
	private TextField askMinY;
	
	private Button okMS;
	private Button cancelMS;
	
	private Button cancelMSE;
	private Button cancelIOE;
	
	/**
	 * Time zone ID used by createMyDate and by the manual-scale calendars to turn milliseconds
	 * into calendar fields and back.
	 */
	private String timezone="";
	
	
	/**
	 * Column index into progStr: 0 selects English strings, 1 Italian.
	 */
	private int param_lang = 0;
	/**
	 * Rows are referenced by fixed number in init_local and init, so their order must not change;
	 * init rewrites rows 12 and 13 of the English column when dateType is 1.
	 */
	private String[][] progStr =
	{{"English","Italiano"},
	{"Tools","Strumenti"},
	{"Scale","Scala"},
	{"Sync","Sincronizza"},
	{"Grid","Griglia"},
	{"Reset Size","Originale"},
	{"Manual Size","Manuale"},
	{"Legenda","Legenda"},
	{"Print","Stampa"},
	{"Save","Salva"},
	{"Load","Carica"},
	{"Set Graph Size...","Dimensioni Grafico..."},
	{"Min X: (HH:MM:SS DD/MM/YYYY)","Min X: (OO:MM:SS GG/MM/AAAA)"},
	{"Max X: (HH:MM:SS DD/MM/YYYY)","Max X: (OO:MM:SS GG/MM/AAAA)"},
	{"Min Y: (VALUE)","Min Y: (VALORE)"},
	{"Max Y: (VALUE)","Max Y: (VALORE)"},
	{"   Cancel   ","    Esci    "},
	{"Invalid interval requested","Intervallo richiesto invalido"},
	{"File operation...","Operazione su file"},
	{"Error in file handling","Errore su gestione file"},
	{"Help","Aiuto"},
	{"Background","Sfondo"},
	{"Device Off","Dispositivo Off"},
	{"Device Nolink","Dispositivo in Nolink"},
	{"System Stopped","Sistema Fermo"},
	{"Close","Chiudi"}
	};
	
	/**
	 * Carries window bounds with the "s" command; reset and drag-zoom send dsy and dey as 0, the
	 * same pair that setExtremes treats as leave y unchanged.
	 */
	private MultiGraph.commObject commObj;

	/**
	 * 0 gives day/month order in date strings and in the manual dialog, 1 gives month/day.
	 */
	private int dateType = 0;
	
	private String dispName;
	
	private String sysname = "";
	
	private String sysdesc = "";
	
	
	/**
	 * Percent of half the printable width (or height) to inset the plot by on each side when
	 * printing.
	 */
	private int x_page_ratio = 0;
	private int y_page_ratio = 0;
	
	// Mouse position on graph
	private long act_mouse_x = 0;
	/**
	 * Data coordinates under the pointer, computed by calActPos and shown in the title by update.
	 */
	private float act_mouse_y = 0;
	
	//mouse dragging
	private boolean md_draw = false;
    /**
     * Press point and current drag point of the selection rectangle; md_draw says the rectangle is
     * active.
     */
    private int md_x,md_y;
    private int md_act_x,md_act_y;
	
    
	/**
	 * Zone of the last press, numbered row*3 + column over a 3 by 3 grid, used by the repeat
	 * thread.
	 */
	int quadrant;
	/**
	 * Forces update to recreate the off-screen buffer, set by repaint when the frame size changes.
	 */
	public boolean changedSize = false;
	
	/**
	 * Off-screen image and its Graphics; setting gg to null makes update build a new buffer on its
	 * next call.
	 */
	public Image buffer;
	public Graphics gg;
	
	// true while printing
	private boolean isPrinting = false;
	
	/**
	 * Page size used as the buffer size while printing.
	 */
	private int printing_x;
	private int printing_y;
	
	/**
	 * Pans right by 10% of the visible width, but only when the shifted end stays at or below
	 * max_x; a shift that would overshoot is dropped rather than clamped, e.g. window 0 to 10000
	 * with max_x 10500 gives diff 1000 and end 11000 > 10500, so nothing moves.
	 */
	public void sr()
	{
		// The cast truncates, so a window narrower than 10 ms gives diff 0 and the pan has no
		// effect.
		long diff = (long) ((disp_end_x - disp_start_x)*0.1f);
		
		if((disp_end_x + diff)<=max_x)
		{
			disp_start_x += diff;
			disp_end_x += diff;
		}
		
		mustBeRepaintedAll = true;
		repaint();
	}
	
	/**
	 * Mirror of sr: pans left by 10% of the width only if the new start stays at or above min_x.
	 */
	public void sl()
	{
		long diff = (long) ((disp_end_x - disp_start_x)*0.1f);
		
		if((disp_start_x - diff)>=min_x)
		{
			disp_start_x -= diff;
			disp_end_x -= diff;		
		}
		
		mustBeRepaintedAll = true;
		repaint();
	}
	
    /**
     * Clearing repeatedZoom ends the repeat thread's loop; if a repeat step ran, the rectangle
     * begun by the press is dropped, since the following click is skipped anyway.
     */
    public void mouseReleased(MouseEvent e) {
    	repeatedZoom = false;
    	if(repeatedJust) md_draw = false;
    	mustBeRepaintedAll = true;
    	repaint();
    }
    
    /**
     * Left and right pan locally or send "l"/"r" when synced; up and down always shift y locally,
     * regardless of sync.
     */
    public void keyPressed(KeyEvent e)
    {
    	if(e.getKeyCode()==KeyEvent.VK_LEFT)
    	{
    		if(isSynced)
    			comm.setText("l");
    		else
    			sl();
    	}
    		
    	if(e.getKeyCode()==KeyEvent.VK_RIGHT)
    	{
    		if(isSynced)
    			comm.setText("r");
    		else
    			sr();
    	}
    		
    	if(e.getKeyCode()==KeyEvent.VK_DOWN)
    	{
    			sd();
    	}
    		
    	if(e.getKeyCode()==KeyEvent.VK_UP)
    	{
    			su();
    	}
    	repaint();
    }
    
    /**
     * The title and command are chosen from the old isSynced value, which is flipped last;
     * switching sync on broadcasts the current x window as "x start end".
     */
    public void itemStateChanged(ItemEvent e)
    {
    	if(e.getSource() == sync)
    	{
    		if(!isSynced)
    		{
    			setTitle(dispName + " " + AppTitle + " - Sync ON");
    			
    			comm.setText("x " + disp_start_x + " " + disp_end_x);
    		}
    		else
    		{
    			setTitle(dispName + " " + AppTitle + " - Sync OFF");
    		}
    		coTitle = getTitle();
    		isSynced = !isSynced;
    	}
    	else if(e.getSource() == grid)
    	{
    		isGrid = !isGrid;
    		mustBeRepaintedAll = true;
        	repaint();
    	}
    }
    
    /**
     * The frame listens on itself and on the legend dialog: closing either hides the legend, and
     * closing the main frame also hides it and sends "C".
     */
    public void windowClosing(WindowEvent e) {
    	if(legendaWin!=null) legendaWin.setVisible(false);
    	 if(e.getWindow()!=legendaWin) 
         {
    		 setVisible(false);
    		 comm.setText("C");
         }
    	}
    
    /**
     * Shifts the y window down by 10% of its height; unlike the x pans there is no bound check.
     */
    public void sd()
	{
		float diff = (disp_end_y - disp_start_y)*0.1f;
		
			disp_start_y -= diff;
			disp_end_y -= diff;
			

		mustBeRepaintedAll = true;
		repaint();
	}
    
	public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }

    /**
     * Dispatches on the action command strings assigned to menu items and buttons in init_local.
     */
    public void actionPerformed(ActionEvent e) {
    	
    	if(e.getActionCommand() == "rst") 
    	{
    		md_draw = false;
    		// When synced, the original window is restored here and also sent with zero y bounds,
    		// so receivers change only x.
    		if(isSynced)
    		{
    			setExtremes(orig_sx, orig_ex, orig_sy, orig_ey);
    			commObj.dsx = orig_sx;
				commObj.dex = orig_ex;
				commObj.dsy = 0;
				commObj.dey = 0;
    			comm.setText("s");
    		}
    		else
    			setExtremes(orig_sx, orig_ex, orig_sy, orig_ey);
    		
    	}
       
        else if (e.getActionCommand() == "leg") legendaWin.setVisible(true);
        
        else if (e.getActionCommand() == "man") {
        	
        	// The window was padded, so the dialog shows it without that padding: D*5/6*0.1 equals
        	// D/12, which is the 10% per side that okMS adds back, e.g. a window of 0 to 120 shows
        	// 10 to 110, and OK turns 10 to 110 back into 0 to 120.
        	float diffY = (float)((disp_end_y - disp_start_y)*5f/6f*0.1);
        	
        	askMinY.setText(String.valueOf(disp_start_y + diffY));
    		askMaxY.setText(String.valueOf(disp_end_y - diffY));
        			
        	// createMyDate returns "HH:MM:SS AA/BB/YYYY", so the fixed substring offsets 0, 3, 6,
        	// 9, 12 and 15 pick out each field.
        	String date = createMyDate(disp_end_x);
        	
	   		aMaxX_h.setText(date.substring(0,2));
	   		aMaxX_m.setText(date.substring(3,5));
	   		aMaxX_s.setText(date.substring(6,8));
	   		aMaxX_d.setText(date.substring(9,11));
	   		aMaxX_k.setText(date.substring(12,14));
	   		aMaxX_y.setText(date.substring(15));
	   		
	   		date = createMyDate(disp_start_x);
	   		
	   		aMinX_h.setText(date.substring(0,2));
	   		aMinX_m.setText(date.substring(3,5));
	   		aMinX_s.setText(date.substring(6,8));
	   		aMinX_d.setText(date.substring(9,11));
	   		aMinX_k.setText(date.substring(12,14));
	   		aMinX_y.setText(date.substring(15));
	   		
	   		manualScale.setVisible(true);
        }
        
        else if(e.getActionCommand() == "okMS")
        {
        	// Each calendar starts from the current window time, so its milliseconds carry over,
        	// since only year to second are set below.
        	Calendar minCal = new GregorianCalendar(TimeZone.getTimeZone(timezone));
        	Calendar maxCal = new GregorianCalendar(TimeZone.getTimeZone(timezone));
        	
	   		try
	   		{
	   		
	   		    minCal.setTime(new Date(disp_start_x));
	   		    
			    int minHour = Integer.valueOf(aMinX_h.getText()).intValue();
				int minMinute = Integer.valueOf(aMinX_m.getText()).intValue();
				int minSecond = Integer.valueOf(aMinX_s.getText()).intValue();
				
				int minDay; //Date
				int minMonth; //Month
				
				// dateType decides which of the two date fields holds the day.
				if(dateType == 0)
				{
					minDay = Integer.valueOf(aMinX_d.getText()).intValue();
					minMonth = Integer.valueOf(aMinX_k.getText()).intValue();
				}
				else
				{
					minMonth = Integer.valueOf(aMinX_d.getText()).intValue();
					minDay = Integer.valueOf(aMinX_k.getText()).intValue();
				}
				
				int minYear = Integer.valueOf(aMinX_y.getText()).intValue();
				
				minCal.set(Calendar.YEAR, minYear);
				// Calendar months are zero-based, hence the minus one.
				minCal.set(Calendar.MONTH, minMonth-1);
				minCal.set(Calendar.DATE, minDay);
				minCal.set(Calendar.HOUR_OF_DAY, minHour);
				minCal.set(Calendar.MINUTE, minMinute);
				minCal.set(Calendar.SECOND, minSecond);
				
			    maxCal.setTime(new Date(disp_end_x));
	   		    
			    int maxHour = Integer.valueOf(aMaxX_h.getText()).intValue();
				int maxMinute = Integer.valueOf(aMaxX_m.getText()).intValue();
				int maxSecond = Integer.valueOf(aMaxX_s.getText()).intValue();
				
				int maxDay; //Date
				int maxMonth; //Month
				
				if(dateType == 0)
				{
					maxDay = Integer.valueOf(aMaxX_d.getText()).intValue();
					maxMonth = Integer.valueOf(aMaxX_k.getText()).intValue();
				}
				else
				{
					maxMonth = Integer.valueOf(aMaxX_d.getText()).intValue();
					maxDay = Integer.valueOf(aMaxX_k.getText()).intValue();
				}
				
				int maxYear = Integer.valueOf(aMaxX_y.getText()).intValue();
				
				maxCal.set(Calendar.YEAR, maxYear);
				maxCal.set(Calendar.MONTH, maxMonth-1);
				maxCal.set(Calendar.DATE, maxDay);
				maxCal.set(Calendar.HOUR_OF_DAY, maxHour);
				maxCal.set(Calendar.MINUTE, maxMinute);
				maxCal.set(Calendar.SECOND, maxSecond);
				
	   		    // Any non-numeric field throws and opens the error dialog; the calendar is lenient
	   		    // by default, so out-of-range values such as minute 75 roll over instead of
	   		    // failing.
	   		    float min_y_conf = Float.valueOf(askMinY.getText()).floatValue();
				float max_y_conf = Float.valueOf(askMaxY.getText()).floatValue();
				
				// Re-adds 10% of the entered range on each side, undoing the trim made when the
				// dialog was filled.
				float Y_Correction = (float)((max_y_conf - min_y_conf)*0.1);
				
				min_y_conf -= Y_Correction;
				max_y_conf += Y_Correction;
				
				// Synced views hand the new bounds to commObj and signal "s"; otherwise they are
				// applied directly.
				if(isSynced)
	    		{
					commObj.dsx = minCal.getTime().getTime();
					commObj.dex = maxCal.getTime().getTime();
					commObj.dsy = min_y_conf;
					commObj.dey = max_y_conf;
	    			comm.setText("s");
	    		}
				else
				{
					disp_start_x = minCal.getTime().getTime();
		    		disp_end_x = maxCal.getTime().getTime();
		    		disp_start_y = min_y_conf;
					disp_end_y = max_y_conf;
				}
	    		
	    		mustBeRepaintedAll = true;
	    		repaint();
	    		
	    		manualScale.setVisible(false);
	    		
	   		}
	   		
	   		catch(Exception ec)
	   		{
	   			errorScale.setVisible(true);
	   		}
	   		
        }
        
        
        else if(e.getActionCommand() == "cMS")
        {
        	manualScale.setVisible(false);
        }
        
        else if(e.getActionCommand() == "cMSE")
        {
        	errorScale.setVisible(false);
        }
        
        else if(e.getActionCommand() == "cIOE")
        {
        	errorIO.setVisible(false);
        }
        
        else if (e.getActionCommand() == "load") {
        	
        	FileDialog fileDialog = new FileDialog(this,"Load Data",FileDialog.LOAD);
        	// show blocks until the dialog closes; getFile is null when the user cancels, so
        	// nothing is loaded.
        	fileDialog.show();
        	
        	
        	if(fileDialog.getFile() != null)
        	{
        		loadfromdisk(fileDialog.getDirectory() + "/" + fileDialog.getFile(), fileDialog.getFile());
        		mustBeRepaintedAll = true;
        		repaint();
        	}
        }
        
        else if(e.getActionCommand() == "save")
        {
        	FileDialog fileDialog = new FileDialog(this,"Save Data",FileDialog.SAVE);
        	fileDialog.show();
        	String outstr;
        	
        	if(fileDialog.getFile() != null)
        	{
        		// One value per line in this order: header, time zone, points, series count,
        		// window, digital flag, data bounds, then per series its label, colour and a flag,
        		// time and value per point; loadfromdisk reads the same order.
        		try(OutputStreamWriter fo = new FileWriter(fileDialog.getDirectory() + "/" + fileDialog.getFile()))
        		{
        			
        			outstr = "DIXELL GRAPH DATA FILE V1.1\n";
        			fo.write(outstr,0,outstr.length());
        			
        			outstr = timezone + "\n";
        			fo.write(outstr,0,outstr.length());
        			
        			outstr = pnt_read + "\n";
        			fo.write(outstr,0,outstr.length());
        			
        			outstr = valuesDisplayed + "\n";
        			fo.write(outstr,0,outstr.length());
        			
        			outstr = disp_start_x + "\n";
        			fo.write(outstr,0,outstr.length());
        			
        			outstr = disp_end_x + "\n";
        			fo.write(outstr,0,outstr.length());
        			
        			outstr = disp_start_y + "\n";
        			fo.write(outstr,0,outstr.length());
        			
        			outstr = disp_end_y + "\n";
        			fo.write(outstr,0,outstr.length());
        			
        			outstr = graphsDigital + "\n";
        			fo.write(outstr,0,outstr.length());
        			
        			outstr = min_x + "\n";
        			fo.write(outstr,0,outstr.length());
        			
        			outstr = max_x + "\n";
        			fo.write(outstr,0,outstr.length());
        			
        			outstr = min_y + "\n";
        			fo.write(outstr,0,outstr.length());
        			
        			outstr = max_y + "\n";
        			fo.write(outstr,0,outstr.length());
        			
        			// Cycle on values
        			for(int z =0;z<valuesDisplayed;z++)
        			{
        				outstr = dati_legenda[z].getText() + "\n";
        				fo.write(outstr,0,outstr.length());
        				
        				outstr = dati_color[z].getRGB() + "\n";
            			fo.write(outstr,0,outstr.length());
        				
        				// Cycle on points
        				for(int y = 0;y<pnt_read;y++)
        				{
        					outstr = dati_valid[z][y] + "\n";
                			fo.write(outstr,0,outstr.length());
                			
        					outstr = dati_x[z][y] + "\n";
                			fo.write(outstr,0,outstr.length());
                			
                			outstr = dati_y[z][y] + "\n";
                			fo.write(outstr,0,outstr.length());
        				}
        			}
        			
        			fo.close();
        			
        		}
        		catch(Exception ef)
        		{
        			errorIO.setVisible(true);
        		}
        	}
        }
        
        else if(e.getActionCommand() == "pri")
        {
        	try
        	{
        		// A cancelled print dialog gives a null job, whose use throws into the catch
        		// below, so nothing is printed.
        		PrintJob pj = Toolkit.getDefaultToolkit().getPrintJob(this, dispName + " " + AppTitle, null);
        		
        		Graphics gq = pj.getGraphics();
        		
        		Dimension pgdim = pj.getPageDimension();
        		
        		// Screen plot bounds are saved here and restored after the page is drawn.
        		int ox_sp = x_start;
        		int oy_sp = y_start;
        		int ox_e = x_end;
        		int oy_e = y_end;
        		
        		x_start = 10;
        		y_start = 42;
        		x_end = pgdim.width - 10;
        		y_end = pgdim.height - 42;
        		
        		System.err.println("PRIMA: x_start=" + x_start +
        		"  x_end  =" + x_end + "   y_start=" + y_start +
        		"   y_end  =" + y_end);
        		
        		// Insets each side by ratio percent of half the printable size, e.g. width 620 and
        		// ratio 10 give 0.1 * 300 = 30 px per side.
        		x_start  += (int)(x_page_ratio/100f*((pgdim.width-20)/2f));
        		x_end  -= (int)(x_page_ratio/100f*((pgdim.width-20)/2f));
        		y_start  += (int)(y_page_ratio/100f*(pgdim.height/2f));
        		y_end  -= (int)(y_page_ratio/100f*(pgdim.height/2f));
        		
        		System.err.println("DOPO: x_start=" + x_start +
        		"  x_end  =" + x_end + "   y_start=" + y_start +
        		"   y_end  =" + y_end);
        		
        		mustBeRepaintedAll = true;
        		
        		isPrinting = true;
        		printing_x = pgdim.width;
        		printing_y = pgdim.height;
        		// Nulling gg makes update build a page-sized buffer because isPrinting is set;
        		// they are nulled again afterwards so the next screen update builds a window-sized
        		// one.
        		gg = null;
        		buffer = null;
        		
        		// Draws the whole plot onto the printer graphics through the normal paint path.
        		update(gq);
        		
        		gq.setColor(Color.black);
        		
        		gq.drawString(sysname + " - " + sysdesc +  " - " + dispName + " " + AppTitle,100,y_start - 10);
        		
        		// Value Legenda
        		
        		gq.setColor(Color.lightGray);
        		// Grey box behind the legend, 15 px per series, against the right margin.
        		gq.fillRect(x_end-160, y_start - 10 - 1, 158, valuesDisplayed*15 + 4 + 2);
        		
        		for(int i = 0;i<valuesDisplayed;i++)
        		{
        			gq.setColor(dati_legenda[i].getForeground());
        			gq.drawString(dati_legenda[i].getText(),x_end-160,y_start-10+((i+1)*15));
        		}
        		
        		x_end = ox_e;
        		y_end = oy_e;
        		x_start = ox_sp;
        		y_start = oy_sp;
        		
        		gq.dispose();
        		pj.end();
        		
        	}
        	
        	catch(Exception xf)
        	{
        		// No Action
        	}
        	// Runs on success and failure alike, so later screen updates never keep the printing
        	// buffer.
        	isPrinting = false;
    		gg = null;
    		buffer = null;
        }
        
        else if(e.getActionCommand() == "bgh")
        {
        	bghelpWin.setVisible(true);
        }
        
        else if(e.getActionCommand() == "bgc")
        {
        	bghelpWin.setVisible(false);
        }
        
     
    }
    
    /**
     * Shows the legend beside the main frame when the frame opens.
     */
    public void windowOpened(WindowEvent e) {
   	 mustBeRepaintedAll=true;
   	 if(legendaWin!=null) legendaWin.setVisible(true);
     
    }

    public void windowDeiconified(WindowEvent e) { }
    public void windowActivated(WindowEvent e) { }


    // Update function - where graphs gets drawn
    public void update(Graphics g)
    {
    	getColorModel();
    	// The buffer is built on first use, after a resize, and after printing has reset it.
    	if(gg == null || changedSize)
    	{
    		if(isPrinting) buffer = createImage(printing_x, printing_y);
    		else
    		{
        		buffer = createImage(getSize().width, getSize().height);
        		prepareImage(buffer,getSize().width, getSize().height, null);	
    		}
    		
    		buffer.flush();
    		gg = buffer.getGraphics();
    		changedSize = false;
    	}
    	
    	gg.setPaintMode();
    	gg.setColor(Color.white);
		// Clears only the plot rectangle from the frame origin; everything is redrawn over it.
		gg.fillRect(0,0,x_end,y_end);
		
		gg.setColor(Color.black);
		
		boolean first = true;
    	
    	int punta;
    	
        int mlv = 0;
        int mhv = pnt_read-1;
        
    	int ori_y;
    	
        gg.setFont(appfont_bold);
        
        String lastDay = "";
        
        // Time axis step
        long timeStep = ((disp_end_x-disp_start_x)/1000)*1000;
        
        timeStep = timeStep/8;
        
        if(timeStep <= 0) timeStep = 1000;
        
        // Cycle on pointers
        for(punta = 0;punta<(pnt_read - 1);punta++)
        {
        	if(dati_x[0][punta]==0) break;
        	
        	if(dati_x[0][punta] < disp_start_x) mlv = punta; // Min
        	
        	// Now, when data comes it may have more data than needed: must hide it
        	if(dati_x[0][punta] > disp_end_x) 
        	{
        		mhv = punta; // Max
        		break;
        	}
        }
        
        // Painting graphs
    	for(int z=0;z<valuesDisplayed;z++)
    	{
    		gg.setColor(dati_color[z]);
        	
    		// Time-to-pixel mapping x_start + (x_end - x_start) * (t - start) / width, done in
    		// long arithmetic before dividing, e.g. 400 px, window 0 to 10000, t = 2500 gives
    		// x_start + 100.
    		int ori_x = (int)(
        				((x_end - x_start)*(dati_x[z][mlv]-disp_start_x)/
        				Math.abs(disp_end_x - disp_start_x)) + x_start
        				);
        		    	
        	// The y mapping is inverted so that disp_start_y lands on y_end, the bottom edge.
        	ori_y = (int) (y_end - 
        				((y_end - y_start)*
        				(dati_y[z][mlv]-disp_start_y))/
        				Math.abs(disp_end_y - disp_start_y)
        				);
        	
        	for(punta = mlv;punta<=mhv;punta++)
        	{
        		        	
        		int new_ori_x = (int)(
        				((x_end - x_start)*(dati_x[z][punta]-disp_start_x)/
        				Math.abs(disp_end_x - disp_start_x)) + x_start
        				);
        		
        		
        		int new_ori_y = y_end - 
        				(int)(((y_end - y_start)*
        				(dati_y[z][punta]-disp_start_y))/
        				Math.abs(disp_end_y - disp_start_y));
        		
        		// Draw shadowed area for flagged intervals
        		
        		if(first && punta>mlv && dati_valid[z][punta -1] != 0)
        		{
        			if(dati_valid[z][punta -1] == 1) gg.setColor(shadowColor);
        			else if(dati_valid[z][punta -1] == 3) gg.setColor(shadowColor_off);
        			else gg.setColor(shadowColor_stop);
        			
        			// Regardless of allowed zoom !!!
        			if(new_ori_x > (ori_x + 2))
        				gg.fillRect(ori_x,y_start,new_ori_x-ori_x,y_end-y_start);
        			else
        				gg.fillRect(ori_x,y_start,2,y_end-y_start);
        			
        			gg.setColor(dati_color[z]);
        		}
        				
        		// Digital series: horizontal at the old level then vertical at the new x, each
        		// drawn twice one pixel apart for a 2 px line.
        		if(graphsDigital)
        		{
        			gg.drawLine(ori_x,ori_y, new_ori_x,ori_y);
        			
        			
        			gg.drawLine(new_ori_x,ori_y, new_ori_x,new_ori_y);
        			
        			gg.drawLine(ori_x,ori_y+1, new_ori_x,ori_y+1);
        			
        			gg.drawLine(new_ori_x-1,ori_y, new_ori_x-1,new_ori_y);
        			
        	    }
        		
        		else
        		{
        			gg.drawLine(ori_x,ori_y, new_ori_x,new_ori_y);
        		}
        		
        		ori_x = new_ori_x;
        		ori_y = new_ori_y;
        	
        	}
        	
        	
        	first = false;
    		
    	}
    	
    	gg.setColor(Color.black);
		// Axes are also doubled: the time axis sits 45-46 px above the bottom to leave room for
		// labels, the value axis 6-7 px right of x_start.
		gg.drawLine(x_start,y_end-46,x_end,y_end-46);
		gg.drawLine(x_start+6,y_start,x_start+6,y_end);
		gg.drawLine(x_start,y_end-45,x_end,y_end-45);
		gg.drawLine(x_start+7,y_start,x_start+7,y_end);
		
		FontMetrics fm = gg.getFontMetrics();
		
		if(graphsDigital)
		{
			int ya,ya2;
			// For each digital series n, marks and labels its OFF level y = 2n and ON level y = 2n
			// + 1.
			for(float zf = 0;zf<valuesDisplayed*2;zf+=2)
			{
				ya = (int) (y_end - 
				((y_end - y_start)*
				(zf-disp_start_y))/
				Math.abs(disp_end_y - disp_start_y)
				);
				
				gg.setColor(Color.lightGray);
				gg.drawLine(x_start+9,ya,x_end,ya);
				gg.setColor(Color.white);
				gg.fillRect(x_start+9,ya-14,30,14);
				
				gg.setColor(Color.black);
				gg.drawLine(x_start+4,ya,x_start+9,ya);
				gg.drawString("OFF",x_start+10,ya-3);
				
				ya2 = (int) (y_end - 
				((y_end - y_start)*
				(zf+1-disp_start_y))/
				Math.abs(disp_end_y - disp_start_y)
				);
				
				gg.setColor(Color.lightGray);
				gg.drawLine(x_start+9,ya2,x_end,ya2);
				gg.setColor(Color.white);
				gg.fillRect(x_start+9,ya2-14,30,14);
				
				gg.setColor(Color.black);
				gg.drawLine(x_start+4,ya2,x_start+9,ya2);
				gg.drawString("ON",x_start+10,ya2-3);
				
			}
		}
		else
		{
			// Analogue scale: 12 equal divisions of the visible range; a flat window gives gradY 0
			// and draws no labels.
			float gradY = (disp_end_y-disp_start_y)/12f;
			
			if(gradY != 0)
			{
				for(float es = (disp_start_y+gradY);es<=(disp_end_y); es+=gradY)
				{
					int gy = (int)(y_end - 
					((y_end - y_start)*(es-disp_start_y))/
					Math.abs(disp_end_y - disp_start_y)
					);
					
					if(isGrid)
					{
						gg.setColor(Color.lightGray);
						gg.drawLine(x_start+9,gy-2,x_end,gy-2);
						gg.setColor(Color.black);
						
					}
					// Truncates to two decimals, e.g. 3.14159 gives 314 then 3.14.
					String valueText = String.valueOf((int)(es*100)/100f);
					
					gg.drawLine(x_start+4,gy-2,x_start+9,gy-2);
					gg.setColor(Color.white);
					int textWidth = fm.stringWidth(valueText);
					gg.fillRect(x_start+9,gy-13-2,textWidth+2,13);
					gg.setColor(Color.black);
					gg.drawString(valueText,x_start+10,gy-4);
					
					
				}
			}
		}
		
		
		// Ticks start one step in and stop before the window end, so about seven are drawn.
		for(long i = (disp_start_x+timeStep);i<disp_end_x;i+=timeStep)
		{
			int gx = (int)((x_end - x_start)*(i-disp_start_x)/Math.abs(disp_end_x - disp_start_x) + x_start);
			
			gg.drawLine(gx,y_end-46-2,gx,y_end-46+2);
			
			if(isGrid)
			{
				gg.setColor(Color.lightGray);
				gg.drawLine(gx,y_end,gx,y_start);
				gg.setColor(Color.black);
			}
			
			
			// The date part, from offset 9, is written only when it differs from the previous
			// tick's.
			String dayText = createMyDate(i).substring(9);
			if(!dayText.equals(lastDay)) 
			{
				gg.drawString(dayText,gx-33,y_end - 24);
				lastDay = dayText;
			}
			
			
			// If the visible data spans more than an hour, ticks show HH:MM, otherwise HH:MM:SS;
			// the span is measured on series 0 times at mlv and mhv.
			if((dati_x[0][mhv] - dati_x[0][mlv])>(1000*60*60))
			{
				gg.drawString(createMyDate(i).substring(0,5),gx-17,y_end - 46 + 12);
			}
			else
			{
				gg.drawString(createMyDate(i).substring(0,8),gx-20,y_end - 46 + 12);	
			}
			
			
		}
		
		
		// Selection rectangle
		if(md_draw)
        {
        	// Corners are normalised in locals so the drag fields keep their press and current
        	// points.
        	int left = md_x; int top = md_y; int right = md_act_x; int bottom = md_act_y;
        	
        	if(right < left)
        	{
        		int swap = left;
        		left = right;
        		right = swap;
        	}
            
        	if(bottom < top)
        	{
        		int swap = top;
        		top = bottom;
        		bottom = swap;
        	}
            	
        	gg.drawRect(left,top,right - left,bottom - top);
        }
		
		
    	String sta_win = "";
    	
    	// The readout appears only while focused and after the pointer position has been computed
    	// at least once.
    	if(focusPresent && act_mouse_x != 0) 
    	{
    		if(graphsDigital)
    		{
    			sta_win = createMyDate(act_mouse_x) + " ";
    			// OFF when y lies in [2k, 2k + 0.1), i.e. on an even level, e.g. y = 4.05 gives
    			// 40, and 40 % 20 = 0; ON for the same test on y - 1; other values add no state.
    			if((int)(act_mouse_y * 10) % 20 == 0) sta_win += "OFF";
    			else if((int)((act_mouse_y-1) * 10) % 20 == 0) sta_win += "ON";
    		}
    		else sta_win = createMyDate(act_mouse_x) + "  " + (int)(act_mouse_y * 100)/100f + " " + graphsUM;
    		
    		setTitle(coTitle + "    " + sta_win);
    	}
    	
    	if(isPrinting)
    	{
		    // While printing, the buffer is passed through a plain ImageFilter into a new image
		    // before being drawn to the page.
		    ImageFilter filter = new ImageFilter();
		    FilteredImageSource producer = new FilteredImageSource(buffer.getSource(), filter);
		    buffer = Toolkit.getDefaultToolkit().createImage(producer);
    	}
		
		
		g.drawImage(buffer, 0, 0, this);
    	
    }
    
    /**
     * RGBImageFilter that keeps the 24 colour bits of each pixel and clears the alpha byte;
     * canFilterIndexColorModel lets it filter an index colour model's palette instead of each
     * pixel.
     */
    class  GetRedFilter extends RGBImageFilter
    {
    	public GetRedFilter() 
    	{
    	    canFilterIndexColorModel = true;
    	}

    	public int filterRGB(int x, int y, int rgb) 
    	{
    	    return (rgb & 0xFFFFFF);
    	}
    }
    
    /**
     * Hides the legend and the frame without disposing them.
     */
    public void exitApp()
    {
    	legendaWin.setVisible(false);
    	setVisible(false);        
    }
    
	public String getAppletInfo()
	{
		return (
		"GraphApplet\n"+
		"by Example Author 2003/2004\n"+
		"for Example Company\n"
		);
	}
	
	
	// Function to set the displayed extremes
	public void setExtremes(long ms_x, long me_x, float ms_y, float me_y)
	{
		disp_start_x = ms_x;
		disp_end_x = me_x;
		if(ms_y != 0 || me_y != 0)
		{
			disp_start_y = ms_y;
			disp_end_y = me_y;
		}
		mustBeRepaintedAll = true;
		repaint();
	}
	
	/**
	 * Widens each moving edge by about num/90 of the span, e.g. about 1000 ms for a 90000 ms
	 * window with num 1. The edge nearest the clicked zone stays fixed: the left column keeps the
	 * start, the right column the end, the top row the top (disp_end_y) and the bottom row the
	 * bottom. x stays strictly inside min_x and max_x; y is unbounded and left alone for digital
	 * plots.
	 */
	public void zoomout(int num, int quadr)
	{	
		long diff = (long) ((disp_end_x - disp_start_x)*(0.011111111f*num));
		float diffy = ((disp_end_y - disp_start_y)*(0.011111111f*num));
		
	
		if(((disp_start_x - diff)>min_x) &&(quadr % 3 != 0)) disp_start_x-=diff;
			
		if(((disp_end_x + diff)<max_x) &&((quadr-2) % 3 != 0)) disp_end_x+=diff;
		
		
		if(!graphsDigital)
		{
			if((quadr < 6)) disp_start_y-=diffy;
			
			if(quadr>2) disp_end_y+=diffy;
		}
		
		
		
		mustBeRepaintedAll = true;
		repaint();
		
	}
	
    public void mouseClicked(MouseEvent e) 
    {
    	// The click that gave the frame focus is swallowed.
    	if(justGotFocus)
    	{
    		justGotFocus = false;
    		return;
    	}
    	
    	// The click that ends a held-button repeat is swallowed so it does not zoom once more.
    	if(repeatedJust)
    	{
    		repeatedJust = false;
    		return;
    	}
    	
    	// Ctrl triples the zoom step: button 3 scales the step by 3 in zoomin and zoomout.
    	int button = 1;
    	
    	if((e.getModifiers() & InputEvent.CTRL_MASK) != 0)
    		button = 3;
    	
    	// A rectangle with non-zero width and height zooms to its area when the click falls inside
    	// it; a plain click leaves md_act equal to md_x, so it takes the zone-zoom path.
    	if(md_draw && md_x != md_act_x && md_y != md_act_y)
    	{
    			long ms_x,me_x;
    			float ms_y,me_y;
    			
    			if(md_x > md_act_x)
    			{
    				int swap = md_act_x;
    				md_act_x = md_x;
    				md_x = swap;
    			}
    			
    			if(md_y > md_act_y)
    			{
    				int swap = md_act_y;
    				md_act_y = md_y;
    				md_y = swap;
    			}
    				
    			if(e.getX() >= md_x && e.getX() <= md_act_x && e.getY() >= md_y && e.getY() <= md_act_y)
    			{
	    	    	custom_select:
	    	    	{
	    	    		// Pixel-to-data inverse of the update mapping; the top pixel md_y maps to
	    	    		// the new end y and the bottom one to the start y.
	    	    		ms_x = (md_x - x_start)*(disp_end_x - disp_start_x) / (x_end-x_start) + disp_start_x;
	    	    		me_x = (md_act_x - x_start)*(disp_end_x - disp_start_x) / (x_end-x_start) + disp_start_x;
	    	    	
	    	    		me_y = -1*(((md_y - y_end)*(disp_end_y - disp_start_y)) / (y_end-y_start) - disp_start_y);
	    	    		ms_y = -1*(((md_act_y - y_end)*(disp_end_y - disp_start_y)) / (y_end-y_start) - disp_start_y);
	    	    		
	    	    		// Verifica Validita' dati
	    	    		if(me_x == ms_x || ms_y == me_y)
	    	    		{
	    	    			break custom_select;
	    	    		}
	    	    		
	    	    		disp_start_x = ms_x;
	    	    		disp_end_x = me_x;
	    	    		disp_start_y = ms_y;
	    	    		disp_end_y = me_y;
	    	    		
	    	    		if(isSynced)
	    	    		{
	    	    			commObj.dsx = disp_start_x;
	    	    			commObj.dex = disp_end_x;
	    	    			commObj.dsy = 0;
	    					commObj.dey = 0;    	    			
	    	    			comm.setText("s");
	    				}
	    	    		
	    			}
	    			
	    			md_draw = false;
	    			
	    			mustBeRepaintedAll = true;
	    			repaint();
    			}
    	}
    	
    	else
    	{
			// Zone = row*3 + column over thirds of the plot size, compared with the raw event
			// position, e.g. width 400 puts x = 300 above 266 and so in column 2.
			int zone = 0;
			
			if(e.getY() > (y_end-y_start)/3)
			{
			zone+=3;
   				if(e.getY() > 2*(y_end-y_start)/3)
   				zone+=3;
			}
			
			if(e.getX() > (x_end-x_start)/3)
			{
				zone+=1;
				if(e.getX() > 2*(x_end-x_start)/3)
   					zone+=1;
			}
			
			// Button 1 zooms in, any other button out; when synced the command "i" or "o" carries
			// the step and zone.
			if((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) 
			{
				if(isSynced)
    			comm.setText("i" + button + " " + zone);
				else
					zoomin(button,zone);
			}
			else
			{
				if(isSynced)
    			comm.setText("o" + button + " " + zone);
				else
					zoomout(button,zone);
			}
         }
    	
    	md_draw = false;
    }

	
	
	/**
	 * Holding a button repeats the zoom. After 500 ms, then every 60 ms, a zoom step of 1 runs
	 * while repeatedZoom holds and the thread is the latest press's. Release or drag clears
	 * repeatedZoom. repeatedJust then makes the following click be ignored.
	 */
	public void mousePressed(MouseEvent e) { 
			if(justGotFocus) justGotFocus = false;
			
			repeatedJust = false;
			repeatedZoom = true;
			repeatedMouse = true;
			if((e.getModifiers() & InputEvent.BUTTON1_MASK)==0) repeatedMouse = false;
			
    		// Same zone numbering as mouseClicked, kept for the repeat thread.
    		quadrant = 0;
			if(e.getY() > (y_end-y_start)/3)
			{
				quadrant+=3;
   				if(e.getY() > 2*(y_end-y_start)/3)
   				quadrant+=3;
			}
			
    		if(e.getX() > (x_end-x_start)/3)
			{
    			quadrant+=1;
    			if(e.getX() > 2*(x_end-x_start)/3)
    				quadrant+=1;
			}
    		
    		// Repeats the zoom while the button is held down
    		repeatedThread = new Thread()
			{
				public void run()
				{
					try 
					{ 
						int t =0;
						int delay = REPEATED_CLICK_TIME_FIRST;
						while(repeatedZoom && repeatedThread == this)
						{
						 	// Sleeping a tenth of the delay, 50 ms then 6 ms, and acting every
						 	// tenth tick lets a release stop the thread quickly between steps.
						 	Thread.sleep(delay/10); //500 first; 60 else
						 	if(t++%10==9 && repeatedZoom && repeatedThread == this) 
						 	{
						 		if(repeatedMouse)
						 		{
						 			if(isSynced)
					    			comm.setText("i1 " + quadrant);
									else zoomin(1,quadrant);		
								}
					    		else 
					    		{
					    			if(isSynced)
					    			comm.setText("o1 " + quadrant);
					    			else zoomout(1,quadrant);
					    		}
						 		delay = REPEATED_CLICK_TIME;
						 		repeatedJust = true;
						 	}
						}
					}
				catch(Exception f) {}
				}
			};
			
			repeatedThread.start();
		
		
    	// The rectangle's anchor is set only when none is active, so a press during a drag keeps
    	// the first corner.
    	if (!md_draw) {	 
    		md_x = (e.getX()); md_y = (e.getY());
    		md_act_x = md_x; md_act_y = md_y;
    		md_draw = true;
    	 }
		
    }


    /**
     * Any drag stops the repeat thread and moves the rectangle's free corner.
     */
    public void mouseDragged(MouseEvent e) {
    	repeatedZoom = false;
    	calActPos(e.getX(), e.getY());
    	md_act_x = e.getX(); md_act_y = e.getY();
    	mustBeRepaintedAll = true;
    	repaint();
    }

    /**
     * Moves each chosen edge inward by num% of the span, e.g. 100 ms for a 10000 ms window with
     * num 1, using the same edge-fixing rule by zone as zoomout. The step is skipped unless both
     * spans stay wider than two steps, which keeps the window from collapsing; digital plots check
     * y too but never change it.
     */
    public void zoomin(int num, int quadr)
    {	
    	long diff = (long) ((disp_end_x - disp_start_x)*(0.01*num));
		float diffy = (float) ((disp_end_y - disp_start_y)*(0.01*num));
		
		
		// Controllo x non far andare zoom=0
		if((disp_end_x > disp_start_x + diff*2) && disp_end_y > disp_start_y + diffy*2) 
		{
			if(quadr % 3 != 0) disp_start_x+=diff;
			
			if((quadr-2) % 3 != 0) disp_end_x-=diff;
			
			if(!graphsDigital)
			{
				if((quadr < 6)) disp_start_y+= diffy;
			
				if(quadr>2) disp_end_y-=diffy;
			}
		
		}
		
		mustBeRepaintedAll = true;
		repaint();
    }
    
    /**
     * Updates the readout position; update writes it into the title.
     */
    public void mouseMoved(MouseEvent e) {
    calActPos(e.getX(), e.getY());
    	 repaint();
    }


    public void keyTyped(KeyEvent e) { }
    public void windowDeactivated(WindowEvent e) { 
    	repaint();
    }
    


    /**
     * All internal repaint calls pass here: the plot bounds follow the frame size (width - 1,
     * height), a change forces a new buffer, and only the plot rectangle is repainted.
     */
    public void repaint()
    {
    	mustBeRepaintedAll = true;
    	Rectangle bounds = getBounds();
    	if(x_end != bounds.width-1 || y_end != bounds.height)
    	{
    		x_end = bounds.width-1;
    		y_end = bounds.height;
    		mustBeRepaintedAll = true;
    		changedSize = true;
    	}
    	super.repaint(0,0,x_end,y_end);
    }
	    
	    
    /**
     * Shifts the y window up by 10% of its height, with no bound check.
     */
    public void su()
    {
        float diff = (disp_end_y - disp_start_y)*0.1f;
            
                disp_start_y += diff;
                disp_end_y += diff;
                
    
        mustBeRepaintedAll = true;
        repaint();
    }
    
    public void paint(Graphics g)
    {
    	// Paints straight through update, which covers the plot area from its buffer.
    	update(g);
    }
    
    /**
     * Builds "HH:MM:SS DD/MM/YYYY" (or MM/DD for dateType 1) in the configured time zone, padding
     * each field except the year to two digits, e.g. hour 9 and minute 5 start "09:05:".
     */
    public String createMyDate(long dat)
    {
       
        String stri_to_mod="";
        String orario="";
        GregorianCalendar tempCal = new GregorianCalendar(TimeZone.getTimeZone(timezone));
        tempCal.setTime(new Date(dat));
        
        
        
        int oraE = tempCal.get(Calendar.HOUR_OF_DAY);
        if(oraE<10) stri_to_mod = "0";
        orario+=stri_to_mod + oraE + ":"; stri_to_mod = "";
        
        int minL = tempCal.get(Calendar.MINUTE);
        if(minL<10) stri_to_mod = "0";
         orario+=stri_to_mod + minL + ":"; stri_to_mod = "";

        int secE = tempCal.get(Calendar.SECOND);
        if(secE<10) stri_to_mod = "0";
        orario+=stri_to_mod + secE+ " "; stri_to_mod = ""; 
        
	        if(dateType == 0)
	        {
		        int dayE = tempCal.get(Calendar.DAY_OF_MONTH);
		        	if(dayE<10) stri_to_mod = "0";
		        orario+=(stri_to_mod + dayE + "/"); stri_to_mod = "";
	
		        // MONTH is zero-based, so padding applies when monE < 9, i.e. month numbers 1 to
		        // 9.
		        int monE = tempCal.get(Calendar.MONTH);
		        	if(monE<9) stri_to_mod = "0";
		        orario+=(stri_to_mod + (monE + 1)+ "/"); stri_to_mod = ""; 
		        
		        int yeaE = tempCal.get(Calendar.YEAR);
		        orario+=(yeaE + ""); stri_to_mod = ""; 
	        }
	        else
	        {
		        int monE = tempCal.get(Calendar.MONTH);
		        if(monE<9) stri_to_mod = "0";
		        orario+=(stri_to_mod + (monE + 1)+ "/"); stri_to_mod = ""; 
		        
		        int dayE = tempCal.get(Calendar.DAY_OF_MONTH);
		        	if(dayE<10) stri_to_mod = "0";
		        orario+=(stri_to_mod + dayE + "/"); stri_to_mod = "";
	
		        
		        
		        int yeaE = tempCal.get(Calendar.YEAR);
		        orario+=(yeaE + ""); stri_to_mod = ""; 
	        }
        
        
        return orario;
    }
    
    
	/**
	 * Losing focus drops the readout and any selection rectangle.
	 */
	public void focusLost(FocusEvent e) {
		focusPresent = false;
		md_draw=false;
    	mustBeRepaintedAll = true;
		setTitle(coTitle);
		repaint();
		
		justGotFocus = false;
    }
    
    public void keyReleased(KeyEvent e) { }
    public void windowClosed(WindowEvent e) { }
   
    
    /**
     * Needs dispName and param_lang already set, as init does before calling it.
     */
    public void init_local()
    {
    	
 
    	tool_menu = new Menu(progStr[1][param_lang]);
    	scale_menu = new Menu(progStr[2][param_lang]);
    	help_menu = new Menu(progStr[20][param_lang]);
    	sync = new CheckboxMenuItem(progStr[3][param_lang]);
    	grid = new CheckboxMenuItem(progStr[4][param_lang], true);
    	
    	resetMenu = new MenuItem(progStr[5][param_lang]);
    	manualMenu = new MenuItem(progStr[6][param_lang]);
    	legendaMenu = new MenuItem(progStr[7][param_lang]);
    	printMenu = new MenuItem(progStr[8][param_lang]);
    	saveMenu = new MenuItem(progStr[9][param_lang]);
    	loadMenu = new MenuItem(progStr[10][param_lang]);
    	bghelpMenu = new MenuItem(progStr[21][param_lang]);
    	
    	// AppTitle starts as whatever title the frame had before the sync suffix is added.
    	AppTitle = getTitle();
    	
    	if(isSynced)
    	{
    		setTitle(dispName + " " + AppTitle + " - Sync ON");
    	}
    	else
    	{
    		setTitle(dispName + " " + AppTitle + " - Sync OFF");
    	}
    	
    	coTitle = getTitle();
    	
    	help_menu.setFont(appfont_bold_big);
    	tool_menu.setFont(appfont_bold_big);
    	tool_menu.add(sync);
    	tool_menu.add(grid);
        
        legendaMenu.setActionCommand("leg");
        legendaMenu.addActionListener(this);
        tool_menu.add(legendaMenu);
        
        loadMenu.setActionCommand("load");
        loadMenu.addActionListener(this);
        tool_menu.add(loadMenu);
        
        saveMenu.setActionCommand("save");
        saveMenu.addActionListener(this);
        tool_menu.add(saveMenu);
        
        printMenu.setActionCommand("pri");
        printMenu.addActionListener(this);
        tool_menu.add(printMenu);
        
        scale_menu.setFont(appfont_bold_big);
        resetMenu.setActionCommand("rst"); 
        resetMenu.addActionListener(this);
        scale_menu.add(resetMenu);
        
       
        
        manualMenu.setActionCommand("man"); 
        manualMenu.addActionListener(this);
        scale_menu.add(manualMenu);
        
        bghelpMenu.setActionCommand("bgh"); 
        bghelpMenu.addActionListener(this);
        help_menu.add(bghelpMenu);

        sync.addItemListener(this);
        grid.addItemListener(this);
        
       	mb.add(coord_view);
        mb.add(tool_menu);
        mb.add(scale_menu);
      	mb.add(help_menu); 
        

        setMenuBar(mb);
    	setBackground(Color.white);
    	
    	// All dialogs open at the frame's top-left corner.
    	Rectangle bounds = getBounds();
    	
    	
    	//Manual Scalling
    	
    	
    	
    	FlowLayout flowlay = new FlowLayout();
    	flowlay.setHgap(0);
    	
    	Container panel = new Panel(flowlay);
    	
    	manualScale = new Dialog(this,progStr[11][param_lang],true);
    	
    	manualScale.setBackground(Color.white);
    	manualScale.setBounds(bounds.x, bounds.y,634,198);
    	// A 5 by 3 grid filled row by row: label, time panel, date panel for each X bound; label,
    	// field, blank for each Y bound; then OK, blank, Cancel, so the add order sets the layout.
    	manualScale.setLayout(new GridLayout(5,3));
    	manualScale.add(new Label(progStr[12][param_lang]));
    		
    		aMinX_h = new TextField(2);
    		panel.add(aMinX_h);
    		panel.add(new Label(":",Label.CENTER));
   		
    		aMinX_m = new TextField(2);
   		panel.add(aMinX_m);
    		panel.add(new Label(":",Label.CENTER));
    		
    		aMinX_s = new TextField(2);
   		panel.add(aMinX_s);
    		
    	manualScale.add(panel);
    	
    	panel = new Panel(flowlay);
    	
    	aMinX_d = new TextField(2);
    	panel.add(aMinX_d);
    	panel.add(new Label("/",Label.CENTER));
    	
    	aMinX_k = new TextField(2);
   		panel.add(aMinX_k);
   		panel.add(new Label("/",Label.CENTER));
    		
   		aMinX_y = new TextField(4);
   		panel.add(aMinX_y);
    	
    	manualScale.add(panel);
    	
    	manualScale.add(new Label(progStr[13][param_lang]));
    	
    	panel = new Panel(flowlay);
    	
    		aMaxX_h = new TextField(2);
    		panel.add(aMaxX_h);
    		panel.add(new Label(":",Label.CENTER));
   		
    		aMaxX_m = new TextField(2);
   		panel.add(aMaxX_m);
    		panel.add(new Label(":",Label.CENTER));
    		
    		aMaxX_s = new TextField(2);
   		panel.add(aMaxX_s);
    		
    	manualScale.add(panel);
    	
    	panel = new Panel(flowlay);
    	
    	aMaxX_d = new TextField(2);
    	panel.add(aMaxX_d);
    	panel.add(new Label("/",Label.CENTER));
    	
    	aMaxX_k = new TextField(2);
   		panel.add(aMaxX_k);
   		panel.add(new Label("/",Label.CENTER));
    		
   		aMaxX_y = new TextField(4);
   		panel.add(aMaxX_y);
    	
    	manualScale.add(panel);
    	
    	manualScale.add(new Label(progStr[14][param_lang]));
    	
    	askMinY = new TextField(16);
    	
    	panel = new Panel();
    	panel.add(askMinY);
    	manualScale.add(panel);
    	
    	panel = new Panel();
    	manualScale.add(panel);
    	
    	manualScale.add(new Label(progStr[15][param_lang]));
    	
    	askMaxY = new TextField(16);
    	
    	panel = new Panel();
    	panel.add(askMaxY);
    	manualScale.add(panel);
    	
    	panel = new Panel();
    	manualScale.add(panel);
    	
    	okMS = new Button("     OK     ");
    	okMS.setActionCommand("okMS");
    	okMS.addActionListener(this);
    	
    	cancelMS = new Button(progStr[16][param_lang]);
    	cancelMS.setActionCommand("cMS");
    	cancelMS.addActionListener(this);
    	
    	panel = new Panel();
    	panel.add(okMS);
    	manualScale.add(panel);
    	
    	panel = new Panel();
    	manualScale.add(panel);
    	
    	panel = new Panel();
    	panel.add(cancelMS);
    	manualScale.add(panel);
    	
    	
    	// myErrorSelect
    	errorScale = new Dialog(this,progStr[11][param_lang],true);
    	errorScale.setBackground(Color.white);
    	errorScale.setBounds(bounds.x, bounds.y,200,100);
    	errorScale.setLayout(new GridLayout(2,1));
    	errorScale.add(new Label(progStr[17][param_lang],Label.CENTER));
    	cancelMSE = new Button(progStr[16][param_lang]);
    	cancelMSE.setActionCommand("cMSE");
    	cancelMSE.addActionListener(this);
    	panel = new Panel();
    	panel.add(cancelMSE);
    	errorScale.add(panel);
    	
    	// myErrorIO
    	errorIO = new Dialog(this,progStr[18][param_lang],true);
    	errorIO.setBackground(Color.white);
    	errorIO.setBounds(bounds.x, bounds.y,200,100);
    	errorIO.setLayout(new GridLayout(2,1));
    	errorIO.add(new Label(progStr[19][param_lang],Label.CENTER));
    	cancelIOE = new Button(progStr[16][param_lang]);
    	cancelIOE.setActionCommand("cIOE");
    	cancelIOE.addActionListener(this);
    	panel = new Panel();
    	panel.add(cancelIOE);
    	errorIO.add(panel);
    	
    	//Background
    	bghelpWin = new Dialog(this,progStr[21][param_lang],true);
    	bghelpWin.setBackground(Color.white);
    	bghelpWin.setBounds(bounds.x, bounds.y,190,160);
    	bghelpWin.setLayout(new GridLayout(4,1));
    	
    	panel = new Panel(new FlowLayout(FlowLayout.LEFT));
    	Label swatch = new Label("    ",Label.LEFT);
    	swatch.setBackground(shadowColor_off);
    	panel.add(swatch);
    	panel.add(new Label(progStr[22][param_lang]));
    	bghelpWin.add(panel);
    	
    	panel = new Panel(new FlowLayout(FlowLayout.LEFT));
    	swatch = new Label("    ",Label.LEFT);
    	swatch.setBackground(shadowColor);
    	panel.add(swatch);
    	panel.add(new Label(progStr[23][param_lang]));
    	bghelpWin.add(panel);
    	
    	panel = new Panel(new FlowLayout(FlowLayout.LEFT));
    	swatch = new Label("    ",Label.LEFT);
    	swatch.setBackground(shadowColor_stop);
    	panel.add(swatch);
    	panel.add(new Label(progStr[24][param_lang]));
    	bghelpWin.add(panel);
    	
    	Button ok_help = new Button(progStr[25][param_lang]);
    	ok_help.setActionCommand("bgc");
    	ok_help.addActionListener(this);
    	panel = new Panel();
    	panel.add(ok_help);
    	bghelpWin.add(panel);
    	
    	// The frame is its own listener for mouse, keys, focus and window events.
    	addMouseListener(this);
    	addMouseMotionListener(this);
    	addKeyListener(this);
        addFocusListener(this);
        addWindowListener(this);
       
    	
	}
    
    /**
     * Inverse of the update mapping, e.g. x_start 0, x_end 400, window 0 to 10000 and e_x 100 give
     * 2500 ms.
     */
    private void calActPos(int e_x,int e_y)
    {
    	act_mouse_x = (e_x - x_start)*(disp_end_x - disp_start_x) / (x_end-x_start) + disp_start_x;
    	act_mouse_y = -1*(((e_y - y_end)*
    			(disp_end_y - disp_start_y)) / 
    			(y_end-y_start) - disp_start_y);
    }
    
    // Function to load data from disk
    public void loadfromdisk(String path, String dispName)
    {
    	try(FileReader fi = new FileReader(path);
    		BufferedReader buffer = new BufferedReader(fi))
    	{
    		
    		String inStr = "";
    		// An empty file gives a null line, and the equals call on it throws into the catch.
    		String versione = buffer.readLine();
    		
    		// V1.0 here
    		if(versione.equals("DIXELL GRAPH DATA FILE V1.0"))
    		{
    			// Version 1.0 has no per-point flags: each point is a time line then a value line.
    			timezone = buffer.readLine();
    			pnt_read = Integer.parseInt(buffer.readLine());
    			valuesDisplayed = Integer.parseInt(buffer.readLine());
    			disp_start_x = Long.parseLong(buffer.readLine());
    			// Loaded window values also become the reset window.
    			orig_sx = disp_start_x;
    			disp_end_x = Long.parseLong(buffer.readLine());
    			orig_ex = disp_end_x;
    			disp_start_y = (Float.valueOf(buffer.readLine())).floatValue();
    			orig_sy = disp_start_y;
    			disp_end_y = (Float.valueOf(buffer.readLine())).floatValue();
    			orig_ey = disp_end_y;
    			inStr = buffer.readLine();
    			// Any text other than "false" selects the digital plot.
    			if(inStr.compareTo("false")==0) graphsDigital = false;
    			else graphsDigital = true;
    			min_x = Long.parseLong(buffer.readLine());
    			max_x = Long.parseLong(buffer.readLine());
    			min_y = (Float.valueOf(buffer.readLine())).floatValue();
    			max_y = (Float.valueOf(buffer.readLine())).floatValue();
    			
    			// Cycle on values
    			for(int z =0;z<valuesDisplayed;z++)
    			{
    				inStr = buffer.readLine();
    				dati_legenda[z] = new Label(inStr);
    				
    				inStr = buffer.readLine();
    				dati_color[z] = new Color(Integer.parseInt(inStr));
    				
    				// Cycle on points
    				for(int y = 0;y<pnt_read;y++)
    				{
    					inStr = buffer.readLine();
    					dati_x[z][y] = Long.parseLong(inStr);
    					inStr = buffer.readLine();
    					dati_y[z][y] = Float.valueOf(inStr);
    				}
    			}
    			
    			buffer.close();	
    		}
    		
    		// V1.1 here
    		else if(versione.equals("DIXELL GRAPH DATA FILE V1.1"))
    		{
    			// Version 1.1 adds a flag line before each point's time and value, matching what
    			// save writes.
    			timezone = buffer.readLine();
    			pnt_read = Integer.parseInt(buffer.readLine());
    			valuesDisplayed = Integer.parseInt(buffer.readLine());
    			disp_start_x = Long.parseLong(buffer.readLine());
    			orig_sx = disp_start_x;
    			disp_end_x = Long.parseLong(buffer.readLine());
    			orig_ex = disp_end_x;
    			disp_start_y = (Float.valueOf(buffer.readLine())).floatValue();
    			orig_sy = disp_start_y;
    			disp_end_y = (Float.valueOf(buffer.readLine())).floatValue();
    			orig_ey = disp_end_y;
    			inStr = buffer.readLine();
    			if(inStr.compareTo("false")==0) graphsDigital = false;
    			else graphsDigital = true;
    			min_x = Long.parseLong(buffer.readLine());
    			max_x = Long.parseLong(buffer.readLine());
    			min_y = (Float.valueOf(buffer.readLine())).floatValue();
    			max_y = (Float.valueOf(buffer.readLine())).floatValue();
    			
    			// Cycle on values
    			for(int z =0;z<valuesDisplayed;z++)
    			{
    				inStr = buffer.readLine();
    				dati_legenda[z] = new Label(inStr);
    				
    				inStr = buffer.readLine();
    				dati_color[z] = new Color(Integer.parseInt(inStr));
    				
    				// Cycle on points
    				for(int y = 0;y<pnt_read;y++)
    				{
    					inStr = buffer.readLine();
    					dati_valid[z][y] = Integer.parseInt(inStr);
    					inStr = buffer.readLine();
    					dati_x[z][y] = Long.parseLong(inStr);
    					inStr = buffer.readLine();
    					dati_y[z][y] = Float.valueOf(inStr);
    				}
    			}
    			
    			buffer.close();
    		}
    		else
    			throw new Exception();
    		
    		Rectangle bounds = getBounds();
        	if(legendaWin!=null) 
        	{
        		legendaWin.setVisible(false);
        		// The old legend stops reporting to this frame before it is replaced.
        		legendaWin.removeWindowListener(this);
        	}
        	
        	legendaWin = new Dialog(this, dispName);
        	legendaWin.setLayout(new GridLayout(valuesDisplayed,1));
        	legendaWin.setBackground(Color.white);
        	for(int i = 0;i<valuesDisplayed;i++)
        	{
        		dati_legenda[i].setAlignment(Label.CENTER);
        		dati_legenda[i].setForeground(dati_color[i]);
        		legendaWin.add(dati_legenda[i]);
        	}
        	// Legend sits near the frame's top-right, 28 px per series plus 32.
        	legendaWin.setBounds(bounds.x + bounds.width - 150, bounds.y + 50, 150, 32+28*valuesDisplayed);
        	legendaWin.setResizable(false);
        	legendaWin.addWindowListener(this);
        	legendaWin.setVisible(true);
    		
    		// The title becomes the file name, without the dispName prefix that init_local adds.
    		AppTitle = dispName;
        	if(isSynced)
        	{
        		setTitle(AppTitle + " - Sync ON");
        	}
        	else
        	{
        		setTitle(AppTitle + " - Sync OFF");
        	}
        	
        	coTitle = getTitle();
    		
    	}
    	
    	catch(Exception e)
    	{
    		errorIO.setVisible(true);
    	}
    }
    
	/**
	 * Each phases entry is one time slot's raw sample string, shared by every series. flag 3000
	 * selects the slash-separated format; other values use fixed positions, and 300 also finds the
	 * value offset from '|' separators. Only variables whose types entry equals var_selected are
	 * plotted.
	 */
	public void init(TextArea comm, MultiGraph.commObject commObj,String[] phases, int phases_max, Color[] data_color, int data_num, int[] var_indexes, boolean digi, int lang_code, String[] names, String[] UM, int[] types, int var_selected, int flag, String timezonal, int paramrif, int[] bitIndexes, String dispName,int orientation, int dateType, int dataLen, String sysname, String sysdesc, int x_page_ratio, int y_page_ratio)
	{
		this.x_page_ratio = x_page_ratio;
		this.y_page_ratio = y_page_ratio;
		
		this.sysname = sysname;
		this.sysdesc = sysdesc;
		
		this.dateType = dateType;
		// Only the English labels change for month/day order.
		if(this.dateType == 1)
		{
			progStr[12][0] = "Min X: (HH:MM:SS MM/DD/YYYY)";
			progStr[13][0] = "Max X: (HH:MM:SS MM/DD/YYYY)";
		}
		
		this.dispName = dispName;
		this.param_lang = paramrif;
		this.commObj = commObj;
		// init_local runs once dispName, param_lang and commObj are set; it takes AppTitle from
		// the current title.
		init_local();
		
		timezone = timezonal;
		
		// These two zone IDs are replaced by another ID before use.
		if((timezone.equals("CET")) || (timezone.equals("CEST")))
			timezone = "ECT";
    	
    	if(TimeZone.getTimeZone(timezone)==null) timezone = TimeZone.getDefault().getID();
    	
    	graphsDigital = digi;
    	
    	this.comm = comm;
    	
    	float temp = 0;
    	int valPosStart = 0;
    	// Last variable or bit index used
    	int indexPos = 0;
    	
    	// Each matching variable z fills the next series row, until MAX_VALUES_DISPLAYED rows are
    	// used.
    	for(int z=0;z<dataLen;z++)
    	{
    		if(valuesDisplayed >= MAX_VALUES_DISPLAYED) break;
    		
    		if(types[z] != var_selected) continue;
    		
    		// Locate the value position from the separators
    		if(flag == 300)
    		{
    			// The value for this variable starts right after separator number
    			// var_indexes[z] + 2. For example, with var_indexes[z] = 1 it starts
    			// after the third '|'. The scan always uses phases[0], and valPosStart keeps its
    			// previous value when there are too few separators.
    			int separatori = 0;
    			for(int h=0;h<phases[0].length();h++)
    			{
    				if(phases[0].charAt(h)=='|')
    				{
    					separatori++;
    					if(separatori == (var_indexes[z] + 2))
    					{
    						valPosStart = h + 1;
    						break;
    					}
    				}
    			}
    		}
    		
    		// Colours come from data_color[z], the variable's own index, not the row index.
    		dati_color[valuesDisplayed] = data_color[z];
    		pnt_read = 0;
			
			for(int x=0;x < phases_max; x++)
			{
				// Null, empty and "LOADOK" slots are skipped, leaving zero times at that index.
				if(phases[x] == null || (phases[x].equals("")) || (phases[x].equals("LOADOK"))) continue;
				
				// Slash separated format
				if(flag == 3000)
				{
					try
					{
						String ultima_cifra = "0";
						
						// First token: seconds since the epoch, times 1000 to get ms; second
						// token: flag characters; digital: the last token is a bit string and
						// bitIndexes[z] picks the character; analogue: var_indexes[z] tokens are
						// skipped and the next is the value.
						StringTokenizer tokenizer = new StringTokenizer(phases[x],"/");
						
						dati_x[valuesDisplayed][x] = Long.parseLong(tokenizer.nextToken())*1000;
				    	
						String ss_fl = tokenizer.nextToken();
						
						if(graphsDigital)
						{
							while(tokenizer.hasMoreTokens())
								ultima_cifra = tokenizer.nextToken();
							
							indexPos = bitIndexes[z];
							
							// Places the point in this series' band, e.g. series 1 gives 3 for bit
							// "1" and 2 otherwise.
							if(ultima_cifra.substring(indexPos,indexPos+1).equals("1"))
								temp = 1 + 2*valuesDisplayed;
					    	else 
					    		temp = 2*valuesDisplayed;
						}
						
						else
						{
							indexPos = z;
							
							for(int fe = 0;fe<var_indexes[z];fe++)
								tokenizer.nextToken();
							
							temp = Float.valueOf(tokenizer.nextToken()).floatValue();
						}
						
						// Reading the flag characters: position 0 marks the previous point as 2
						// (stop colour), when there is one. Position 2 marks this point as 3
						// (off colour). Position 1 marks this point as 1 (grey shadow). Position 0
						// is checked first, then position 2, then position 1.
						dati_valid[valuesDisplayed][x] = 0;
						if(ss_fl.substring(0,1).equals("1"))
						{
							if(x > 0)
							{
								dati_valid[valuesDisplayed][x - 1] = 2;
							}
						}
						else if(ss_fl.substring(2,3).equals("1"))
						{
							dati_valid[valuesDisplayed][x] = 3;
						}
						else if(ss_fl.substring(1,2).equals("1"))
						{
							dati_valid[valuesDisplayed][x] = 1;
						}
					}
					catch(Exception e)
					{
						// A failed parse is printed and the slot still stores the current temp
						// below.
						System.err.println(e);
					}
				}
				
				// Fixed position format
				else
				{
					if(graphsDigital)
					{
			    		if(Integer.parseInt(phases[x].substring(valPosStart,valPosStart + 1),10) != 0)
							temp = 1 + 2*valuesDisplayed;
					   	else
					    	temp = 2*valuesDisplayed;
					}
					else
					{
						// Fixed layout: the first 10 characters are seconds, the value is 6
						// characters (1 for digital) at valPosStart, and the status character
						// follows the first '|': 1 leaves no flag, 2 flags the previous slot 1, 3
						// flags it 2, and 4 flags this slot 3.
						temp = Float.valueOf(phases[x].substring(valPosStart,valPosStart + 6)).floatValue();
					}
					
					dati_x[valuesDisplayed][x] = Long.parseLong(phases[x].substring(0,10))*1000;
					
					int puntauno = (phases[x].indexOf("|")) + 1;
					
					if(phases[x].substring(puntauno,puntauno+1).equals("1")) dati_valid[valuesDisplayed][x] = 0;
					
					else if(phases[x].substring(puntauno,puntauno+1).equals("2"))
					{
						if(x > 0)
						{
							dati_valid[valuesDisplayed][x - 1] = 1;
						}
					}
					
					else if(phases[x].substring(puntauno,puntauno+1).equals("3"))
					{
						if(x > 0)
						{
							dati_valid[valuesDisplayed][x - 1] = 2;
						}
					}
					else if(phases[x].substring(puntauno,puntauno+1).equals("4"))
					{
						dati_valid[valuesDisplayed][x] = 3;
					}
					
				}
				
				dati_y[valuesDisplayed][x] = temp;
	    	 	
	    	 	// The first slot of the first series seeds the y bounds and the unit.
	    	 	if(x == 0 && valuesDisplayed == 0)
	    	 	{
	    	 		min_y = temp;
	    	 		max_y = temp;
	    	 		
	    	 		if(!graphsDigital) graphsUM = UM[z];
	    	 	}
	    	 	
	    	 	// max_x is the maximum over all series; min_x is taken below from the first point
	    	 	// of series 0.
	    	 	if(dati_x[valuesDisplayed][x] > max_x) max_x = dati_x[valuesDisplayed][x];
	    	 	
	    	 	if(dati_y[valuesDisplayed][x] < min_y) min_y = dati_y[valuesDisplayed][x];	
	    	 	
	    	 	if(dati_y[valuesDisplayed][x] > max_y) max_y = dati_y[valuesDisplayed][x];
	    	 	
	    	 	pnt_read++;
	    	 	
			}
			
			valuesDisplayed++;
    	}
    	
    	
    	min_x = dati_x[0][0];
    	disp_start_x = min_x;
    	disp_end_x = max_x;
    	// Digital: 1.5 units of margin below the lowest OFF and above the highest ON level.
    	if(graphsDigital)
    	{
    		disp_start_y = (float)(min_y-1.5);
    		disp_end_y = (float)(max_y+1.5);
    	}
    	else
    	{
    		// Simple range indicator
    		float range = (max_y - min_y);
    		// Analogue: 14% margin per side, e.g. 10 to 20 gives 8.6 to 21.4; flat data uses a
    		// range of 0.3, so a constant 5 gives 4.958 to 5.042.
    		if(range == 0.0f) range = 0.3f;
    		
    		disp_start_y = (float)(min_y-range*0.14);
    		disp_end_y = (float)(max_y+range*0.14);
    	}
    	
    	Rectangle bounds = getBounds();
    	legendaWin = new Dialog(this, AppTitle);
    	legendaWin.setLayout(new GridLayout(valuesDisplayed,1));
    	legendaWin.setBackground(Color.white);
    	
    	// Keep at most MAX_VALUES_DISPLAYED matching variables for the legend
    	int num_values_matching = 0;
    	// Counts matching variables, then lowers ultima until at most MAX_VALUES_DISPLAYED matches
    	// lie in 0..ultima.
    	for(int f = dataLen - 1; f>=0;f--)
    	{
    		if(types[f] != var_selected) continue;
    		num_values_matching++;
		}
    	
    	int ultima = dataLen - 1;
    	while(num_values_matching > MAX_VALUES_DISPLAYED)
    	{
    		num_values_matching = 0;
    		ultima--;
    		for(int f = ultima; f >= 0;f--)
    		{
    			if(types[f] != var_selected) continue;
       			
       			num_values_matching++;
    		}
    	
    	}
    	
    	int value_displayed = 0;
    	// Legend labels are built scanning upward from 0 to ultima, in the order the data rows were
    	// filled, so label i names series i.
    	for(int f = 0; f<=ultima;f++)
    	{
    		if(value_displayed >= MAX_VALUES_DISPLAYED) break;
    		
    		if(types[f] != var_selected) continue;
    		
    		Label label;
    		
    		if(graphsDigital)
    		{
    			label = new Label(names[f]);
    		}
    		else
    		{
    			label = new Label(names[f] + " (" + UM[f] + ")");
    			
    			// Warning unexpected unit
    			if(!(graphsUM.equals(UM[f])))
    				graphsUM = "???";
    		}
    		label.setAlignment(Label.CENTER);
    		label.setForeground(data_color[f]);
    		dati_legenda[value_displayed] = label;
    		value_displayed++;
    		legendaWin.add(label);
    	}
    	legendaWin.setBounds(bounds.x + bounds.width - 150, bounds.y + 50, 150, 32+28*valuesDisplayed);
    	legendaWin.setResizable(false);
    	legendaWin.addWindowListener(this);
    	
    	// The starting window is kept for Reset Size.
    	orig_sx = disp_start_x;
    	orig_ex = disp_end_x;
    	orig_sy = disp_start_y;
    	orig_ey = disp_end_y;
	}

	public void focusGained(FocusEvent e) { 
		// The click that follows focus gain is ignored, and the readout turns on.
		justGotFocus = true;
		focusPresent = true;
		md_draw = false;
		mustBeRepaintedAll = true;
    	
		repaint();
		
	}
	public void windowIconified(WindowEvent e){ }
	    
}
