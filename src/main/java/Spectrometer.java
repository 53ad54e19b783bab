/*
 * A Swing window drives a spectrometer through the OmniDriver Wrapper and keeps its settings in
 * small text files next to the program. The constructor reads font, zoom, mode, exposure,
 * reference line and wavelength offset from cfg files, then builds controls at absolute positions
 * scaled by zoom. The Start button saves the parameters and starts a thread whose run calls
 * StartMeasurement. That method loads hot-pixel and calibration tables, optionally records a dark
 * spectrum, and then keeps rewriting spectrum.dat and spectrum_cal.dat and repainting the Plotter
 * until thread_stop_required is set; run then copies both files to time-stamped names. The event
 * thread and the measurement thread share the two volatile flags, and the measurement reads mode,
 * expo_time and offset, which the event thread writes.
 */
import com.oceanoptics.omnidriver.api.wrapper.Wrapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.sound.sampled.LineUnavailableException;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class Spectrometer extends JFrame implements ActionListener, Runnable{
  
	/**
	 * The single window that main creates and shows.
	 */
	static Spectrometer okno;
	Font myFont;
	/**
	 * Scale factor for every layout coordinate, where 1.0 means 100 percent; it comes from the
	 * percent value on the fourth line of appsize.cfg divided by 100.
	 */
	double zoom;
	
	/**
	 * System.out is redirected before the window is built, so every later println diagnostic goes
	 * to logfile.txt in the working directory; if the file can't be created, setOut never runs and
	 * the failure message still reaches the console.
	 */
	public static void main(String[] args)
  {
  	//Redirection of console output to a file
   	try {
      PrintStream fileOut = new PrintStream("logfile.txt");
      System.setOut(fileOut);
    } catch (IOException e) {
   		System.out.println("File logfile.txt cannot be created...");
   	}
    
  	okno = new Spectrometer();
  	okno.setVisible(true);
	}	
	
	/**
	 * Font size divided by zoom; for example, a size 13 font at zoom 1.3 stores 10.0.
	 */
	double fontrelativesize = 1.0d;
	/**
	 * Base window size at zoom 1.0; resizeWindow multiplies it by zoom.
	 */
	int winsizex=700; //700x550 pixelu
	int winsizey=550;
	/**
	 * borderx is the margin around the plotter and bordery is its top edge, which leaves room for
	 * the controls above it; at zoom 1.0 the plotter height is 550-180-10 = 360.
	 */
	int borderx=10; //ramecek plotteru 10
	int bordery=180;
	/**
	 * The starting value is replaced by the third line of appmode.cfg and by whatever is entered
	 * in text1.
	 */
	double refline = 550.0d; //reference line in plotter
	/**
	 * Added only to the wavelengths written to spectrum_cal.dat, never to spectrum.dat.
	 */
	double offset = 0.0d; //wavelength offset (in nanometers)
	/**
	 * The cfg and dat files are all resolved against this directory, not against the working
	 * directory.
	 */
	File programpath;
	String programpathname;
	JButton button1,button2,button3,button4;
	JLabel label1,label2,label3;
	JTextField text1;
	JRadioButton radiobutton1,radiobutton2,radiobutton3;
	ButtonGroup buttongroup;
	Plotter plotter;
	JComboBox<String> combobox1;
	/**
	 * Number of combobox entries; expo_name and expo_value both hold 15 items, and the same index
	 * picks the label and its microsecond value.
	 */
	int nummodes=15;
	
	String expo_name[]={"3 ms", 
                      "5 ms", 
                      "10 ms", 
                      "20 ms", 
                      "50 ms", 
                      "100 ms", 
                      "200 ms", 
                      "500 ms", 
                      "1 s", 
                      "2 s", 
                      "5 s", 
                      "10 s", 
                      "20 s", 
                      "30 s", 
                      "50 s"};
	long expo_value[]={3000L, 		//expo in us
                     5000L, 
                     10000L, 
                     20000L, 
                     50000L, 
                     100000L, 
                     200000L, 
                     500000L, 
                     1000000L, 
                     2000000L, 
                     5000000L, 
                     10000000L, 
                     20000000L, 
                     30000000L, 
                     50000000L};
  /**
   * The default matches index 0 of expo_value, so expo_time and expo_index agree before any cfg
   * file is read.
   */
  long expo_time=3000L; //exposure time in us
  int expo_index=0; //index of exposure time in combobox
  	
  Sound sound;
  
	/**
	 * 0 finds the most intense spectrum, 1 shows the current one and 2 averages over a long time;
	 * the numbers follow the radio button order and are stored as the first line of appmode.cfg.
	 */
	int mode=0;
	Thread th; //mame tu thread
	/**
	 * Both flags are volatile because the event thread and the measurement thread each write one
	 * and read the other.
	 */
	volatile boolean thread_is_running; //thread is still running or not
	/**
	 * StartMeasurement checks this once per loop pass, so a stop takes effect only after the
	 * current acquisition and file write finish.
	 */
	volatile boolean thread_stop_required; //stopping the thread required
	
	public Spectrometer()
  {
  	super("Spectrometer");
  	
  	zoom = 1.0d;
  	
  	//updates 'programpath' directory
  	programpathname = Spectrometer.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		//project is in the Spectrometer.jar file, strip the jar filename from the path
		programpathname = programpathname.replace("/Spectrometer.jar","");
		programpath = new File(programpathname);
  	
  	// Temporary size; resizeWindow sets the final one at the end of the constructor.
  	setSize((int)(winsizex*zoom),(int)(winsizey*zoom));
  	addWindowListener(new WindowClosingAdapter(true));  	
  	// With no layout manager, each component gets its place only from setBounds in
  	// resizeApplication.
  	getContentPane().setLayout(null); //kdyz layout=null, tak se snim na nic neberu
   	String cfgfilename2=programpath+"/appsize.cfg";
    // If decoding fails, the still-encoded name is used as it is.
    try {
      cfgfilename2=URLDecoder.decode(cfgfilename2,"UTF-8");
     } catch (UnsupportedEncodingException e) {} //invalid filename
        
    // appsize.cfg holds four lines: font name, integer style, integer size and zoom in percent, so
    // a value of 125 gives zoom 1.25.
    try {
    	{
      	File cfgfile2 = new File(cfgfilename2);
      	FileReader fr =  new FileReader(cfgfile2);
    		BufferedReader br = new BufferedReader(fr);
    		
    		System.out.println("Reading 'appsize.cfg' file:");
  			String fontname=br.readLine().trim();
  			System.out.println("Font name: "+fontname);
  			int fontstyle=Integer.parseInt(br.readLine().trim());
  			System.out.println("Font style: "+fontstyle);
  			int fontsize=Integer.parseInt(br.readLine().trim());
  			System.out.println("Font size: "+fontsize);
  			zoom=Integer.parseInt(br.readLine().trim())/100.0d;
  			System.out.println("Zoom: "+zoom);
  			br.close();
  			
  			myFont=new Font(fontname,fontstyle,fontsize);
  			fontrelativesize=fontsize/zoom;
    	}
    } catch (IOException ex) {
    	myFont=new Font("default",Font.BOLD,11); //implicitni velikost pisma
    	zoom=1.0d;
    	fontrelativesize=11.0d; //fontrelativesize is stored for 100% font size
    	System.out.println("File "+cfgfilename2+" not found, default font and size used.");
    }
    
    //program cfg settings
    String cfgfilename=programpath+"/appmode.cfg";
    try {
      cfgfilename=URLDecoder.decode(cfgfilename,"UTF-8");
     } catch (UnsupportedEncodingException e) {} //invalid filename        
    // appmode.cfg holds three lines: mode, exposure index and reference line in nm; expo_time is
    // derived from the index so the two stay paired.
    try {
    	{
      	File cfgfile = new File(cfgfilename);
      	FileReader fr =  new FileReader(cfgfile);
    		BufferedReader br = new BufferedReader(fr);
    		
    		System.out.println("Reading 'appmode.cfg' file:");
  			mode=Integer.parseInt(br.readLine().trim());
  			System.out.println("Measurement mode: "+mode);
  			expo_index=Integer.parseInt(br.readLine().trim());
  			System.out.println("Exposure time: "+expo_name[expo_index]);
  			expo_time=expo_value[expo_index];
  			refline=Double.parseDouble(br.readLine().trim());
  			System.out.println("Reference line (nm): "+refline);
  			br.close();
    	}
    } catch (IOException ex) {
    	// The fields keep their initial values (mode 0, 3 ms, 550 nm) when the file is absent.
    	System.out.println("File "+cfgfilename+" not found, default parameters used.");
    }

    //wavelength offset
    String offsetfilename=programpath+"/offset.cfg";
    try {
      offsetfilename=URLDecoder.decode(offsetfilename,"UTF-8");
     } catch (UnsupportedEncodingException e) {} //invalid filename        
    // The first line of offset.cfg is skipped and the second holds the offset in nanometres.
    try {
    	{
      	File offsetfile = new File(offsetfilename);
      	FileReader fr =  new FileReader(offsetfile);
    		BufferedReader br = new BufferedReader(fr);
    		
    		System.out.println("Reading 'offset.cfg' file:");
  			br.readLine();
  			offset=Double.parseDouble(br.readLine().trim());
  			System.out.println("Wavelenght offset: "+offset);
  			br.close();
    	}
    } catch (IOException ex) {
    	System.out.println("File "+offsetfilename+" not found, no wavelength offset applied.");
    }
    
  	button1=new JButton("Tlacitko1");
  	button1.setText("<HTML>Start measurement</HTML>"); //<HTML></HTML> tagy kvuli zalamovani textu
  	getContentPane().add(button1);
    button1.addActionListener(this); //nutne!!!
  	// The action command, not the button text, is what actionPerformed tests, so the label can
  	// change freely while the button runs.
  	button1.setActionCommand("Start");
  	
    button2=new JButton("Tlacitko2");
  	button2.setText("<HTML>Set application size...</HTML>");
  	getContentPane().add(button2);  	
    button2.addActionListener(this); //nutne!!!
  	button2.setActionCommand("Font");
    
  	label1=new JLabel("Mode:");
  	getContentPane().add(label1);
  	
  	// The three buttons must stay in this order, because setRadioButtons and
  	// getSelectedRadioButton map them to modes 0, 1 and 2 by position.
  	radiobutton1=new JRadioButton("<HTML>Find most intense spectrum (with dark spectrum substraction)</HTML>");
  	getContentPane().add(radiobutton1);
  	radiobutton2=new JRadioButton("<HTML>Show current spectrum (with dark spectrum substraction)</HTML>");
  	getContentPane().add(radiobutton2);
  	radiobutton3=new JRadioButton("<HTML>Long time averaged spectrum (no dark spectrum substraction)</HTML>");
  	getContentPane().add(radiobutton3);
  	
  	//Group the radio buttons.
  	buttongroup = new ButtonGroup();
  	buttongroup.add(radiobutton1);
  	buttongroup.add(radiobutton2);
  	buttongroup.add(radiobutton3);

  	label2=new JLabel("Exposure time:");
  	getContentPane().add(label2);

  	combobox1=new JComboBox<String>();
		// Filling from expo_name keeps combobox indices aligned with expo_value, and
		// setSelectedIndex restores the saved choice.
		for (int i=0;i<nummodes;i++) {
			combobox1.addItem(expo_name[i]);
		}
  	getContentPane().add(combobox1);
  	combobox1.setSelectedIndex(expo_index);

  	text1=new JTextField();
  	text1.setText(Double.toString(refline));
  	// Pressing Enter in the field fires the "Wavel" command.
  	text1.addActionListener(this);
  	text1.setActionCommand("Wavel");
  	getContentPane().add(text1);
  	label3=new JLabel("nm   reference line");
  	getContentPane().add(label3);

  	// At zoom 1.0 these bounds put the plotter at (10,180) with size 680x360; resizeApplication
  	// recomputes the same numbers.
  	plotter=new Plotter(this,(int)(zoom*borderx),(int)(zoom*bordery),(int)(zoom*(winsizex-2*borderx)),(int)(zoom*(winsizey-bordery-borderx)));
  	plotter.setBackground(Color.WHITE);
  	getContentPane().add(plotter);
  	
 		// Order matters here: resizeApplication clears the radio group, so setRadioButtons must
 		// run after it to show the saved mode.
 		setFont();
 	
 		resizeWindow();
 		resizeApplication();
 		setRadioButtons();
  }
	
//------------------------------------------------------------------------------------------------------------//
	
  public void actionPerformed(ActionEvent e) {
  	// All three commands come through this one handler, told apart by their action command
  	// strings.
  	String source_name = e.getActionCommand();
  	
  	if (source_name.equals("Start")) { //Start button has been clicked
  		
  		// A second click while measuring only asks the thread to stop and saves the parameters;
  		// the thread itself puts the "Start" label back when it ends.
  		if (thread_is_running == true) {
  			button1.setText("Finishing the measurement...");  		
  			saveParam();
  			thread_stop_required=true;
  			return;
  		} else {
  			if (thread_is_running==false) button1.setText("Stop");
  		}
  		
  		// The flag has to be cleared before a new thread starts, or the new loop would exit at
  		// once because of the previous stop.
  		thread_stop_required=false;
  		
  		mode=getSelectedRadioButton();  	
  		expo_index=combobox1.getSelectedIndex();		
  		expo_time=expo_value[expo_index];
  		
			// A non-numeric entry throws NumberFormatException here, before any parameters are
			// saved or a thread is started.
			refline=Double.parseDouble(text1.getText());
  		
  		System.out.println("------------------------------------------------------------------------------"); 
  		System.out.println("Saving the parameters (mode: "+mode+", exposure time: "+expo_name[expo_index]+")");
  		saveParam();
  		
  		System.out.println("Starting the measurement");
			
			//Thread with StartMeasurement();
			thread_is_running=true;
     	th = new Thread(this);
      th.start();	  		
  	}

    if (source_name.equals("Font")) { //Font button has been clicked
  		// The dialog receives the current font and zoom in percent, and its result field and
  		// getters are read after it closes.
  		FontChooser fontchooser = new FontChooser(this, myFont, (int)(100*zoom)); //"this" je kvuli tomu, aby on to predal vysledek
  		fontchooser.setLocationRelativeTo(this); //aby se zobrazilo ve stejnem miste co hlavni okno 		
  		fontchooser.setVisible(true);// zobrazeni dialogu a cekani, dokud se to nezavre
          	
  		Font vybranyfont=fontchooser.getSelectedFont(); //vyzvednuti vybraneho fontu a vysledku (co zamacknul uzivatel)
  		if (fontchooser.result == JOptionPane.OK_OPTION) { //nastavi nove pismo
  		  	// The mode is read from the buttons first because resizeApplication below clears the
  		  	// group, and setRadioButtons then restores the mode from this value.
  		  	mode=getSelectedRadioButton();
        myFont=vybranyfont;
        zoom=fontchooser.getZoom()/100.0d;
        // For example, size 13 with zoom 1.3 gives 10.0.
        fontrelativesize=myFont.getSize()/zoom;
        setFont();
        
        System.out.println("New font selected: "+myFont);
        System.out.println("New zoom value: "+zoom*100.0d+"%");
        // setRadioButtons has to come after resizeApplication, which deselects every radio button.
        resizeApplication();
        resizeWindow();
        saveSize();
        setRadioButtons();
      }
  		fontchooser.dispose(); //zbaveni se okna, uvolneni pameti
  	}
    if (source_name.equals("Wavel")) { //reference line has been entered
			// The new value is only repainted here and is written to appmode.cfg at the next
			// saveParam call.
			refline=Double.parseDouble(text1.getText());
      plotter.repaint();
  	}
  }
 
  /**
   * A mode outside 0 to 2, such as the -1 from getSelectedRadioButton, leaves no button selected.
   */
  public void setRadioButtons() {
		buttongroup.clearSelection();
		switch (mode) {
			case 0: radiobutton1.setSelected(true);
							break;
			case 1: radiobutton2.setSelected(true);
							break;
			case 2: radiobutton3.setSelected(true);
							break;
		}
  }

  /**
   * Returns -1 when no button is selected, which can happen right after the group is cleared.
   */
  public int getSelectedRadioButton() {
		if (radiobutton1.isSelected()) return 0;
		if (radiobutton2.isSelected()) return 1;
		if (radiobutton3.isSelected()) return 2;
		return -1;
	}
	
	/**
	 * Maps whichever radio button became selected to its mode number, using the same 0 to 2 order
	 * as the other mode methods.
	 */
	public void itemStateChanged(ItemEvent e) {
  	if (e.getStateChange() == ItemEvent.SELECTED) {
  		if (e.getItem() == radiobutton1) mode=0;
  		if (e.getItem() == radiobutton2) mode=1;
  		if (e.getItem() == radiobutton3) mode=2;
  	}  	
  }
 
  /**
   * Empty handlers for window component events.
   */
  public void componentResized(ComponentEvent e) {
  }
  public void componentMoved(ComponentEvent e) {
  }
  public void componentShown(ComponentEvent e) {
  }
  public void componentHidden(ComponentEvent e) {
  }

  /**
   * Writes the same four-line format the constructor reads; zoom is stored as a whole percent,
   * truncated, so 1.255 is saved as 125.
   */
  public void saveSize() {
   	String cfgfilename=programpath+"/appsize.cfg";
    try {
      cfgfilename=URLDecoder.decode(cfgfilename,"UTF-8");
     } catch (UnsupportedEncodingException e) {} //invalid filename
    try {
    	{
      	File cfgfile = new File(cfgfilename);
      	FileWriter fw = new FileWriter(cfgfile);
      	BufferedWriter bw = new BufferedWriter(fw);
  			bw.write(myFont.getName());
  			bw.newLine();
  			bw.write(myFont.getStyle()+"");
  			bw.newLine();
  			bw.write(myFont.getSize()+"");
  			bw.newLine();
  			bw.write((int)(100*zoom)+"");
  			bw.newLine();
  			bw.close();
    	}
    } catch (IOException ex) {
    	System.out.println("File 'appsize.cfg' can not be created. New default font can not be stored.");
    }
	}

  /**
   * Writes mode, exposure index and reference line in the order the constructor parses them, with
   * refline written in Double form such as 550.0.
   */
  public void saveParam() {
   	String cfgfilename=programpath+"/appmode.cfg";
    try {
      cfgfilename=URLDecoder.decode(cfgfilename,"UTF-8");
     } catch (UnsupportedEncodingException e) {} //invalid filename
    try {
    	{
      	File cfgfile = new File(cfgfilename);
      	FileWriter fw = new FileWriter(cfgfile);
      	BufferedWriter bw = new BufferedWriter(fw);
  			bw.write(mode+"");
  			bw.newLine();
  			bw.write(expo_index+"");
  			bw.newLine();
  			bw.write(refline+"");
  			bw.newLine();
  			bw.close();
    	}
    } catch (IOException ex) {
    	System.out.println("File 'appmode.cfg' can not be created. Parameters can not be stored.");
    }
	}
  
  /**
   * Only these controls get myFont; text1 and label3 keep their default font.
   */
  public void setFont() {
  	button1.setFont(myFont);
  	button2.setFont(myFont);
   	label1.setFont(myFont);
   	label2.setFont(myFont);
  	combobox1.setFont(myFont);
  	radiobutton1.setFont(myFont);
  	radiobutton2.setFont(myFont);
  	radiobutton3.setFont(myFont);
	}
  
  /**
   * At zoom 1.0 this gives 720x590; the border terms are added without scaling.
   */
  public void resizeWindow() {  	
  	this.setSize((int)(winsizex*zoom+2*borderx),(int)(winsizey*zoom+4*borderx));
	}
    
  /**
   * Every control position is a base coordinate at 100 percent multiplied by zoom, and the plotter
   * gets the same scaled size both in its sizeX and sizeY fields and in its bounds.
   */
  public void resizeApplication() {
  	int plottersx,plottersy;
  	
  	plottersx=(int)((winsizex-2*borderx)*zoom);
  	plottersy=(int)((winsizey-borderx-bordery)*zoom);
  	plotter.sizeX=plottersx;
  	plotter.sizeY=plottersy;
  	plotter.setBounds((int)(borderx*zoom),(int)(bordery*zoom),plottersx,plottersy);
  	
  	// Registering the font with UIManager makes the JOptionPane dialogs shown later, including
  	// those from StartMeasurement, use the chosen font.
  	UIManager.put("OptionPane.messageFont",myFont);
  	UIManager.put("OptionPane.buttonFont",myFont);

  	button1.setBounds((int)(450.0d*zoom),(int)(50.0d*zoom),(int)(220.0d*zoom),(int)(25.0d*zoom));
  	button2.setBounds((int)(200.0d*zoom),(int)(125.0d*zoom),(int)(220.0d*zoom),(int)(25.0d*zoom));
  	radiobutton1.setBounds((int)(10.0d*zoom),(int)(35.0d*zoom),(int)(415.0d*zoom),(int)(25.0d*zoom));
  	radiobutton2.setBounds((int)(10.0d*zoom),(int)(55.0d*zoom),(int)(415.0d*zoom),(int)(25.0d*zoom));
  	radiobutton3.setBounds((int)(10.0d*zoom),(int)(75.0d*zoom),(int)(415.0d*zoom),(int)(25.0d*zoom));
   	label1.setBounds((int)(10.0d*zoom),(int)(15.0d*zoom),(int)(100.0d*zoom),(int)(25.0d*zoom));
    label2.setBounds((int)(10.0d*zoom),(int)(105.0d*zoom),(int)(100.0d*zoom),(int)(25.0d*zoom));  	
    combobox1.setBounds((int)(10.0d*zoom),(int)(125.0d*zoom),(int)(150.0d*zoom),(int)(25.0d*zoom));  
  	text1.setBounds((int)(10.0d*zoom),(int)(155.0d*zoom),(int)(50.0d*zoom),(int)(25.0d*zoom));  	
  	label3.setBounds((int)(65.0d*zoom),(int)(155.0d*zoom),(int)(150.0d*zoom),(int)(25.0d*zoom));
  	
  	new Tools();

  	// The group is cleared here, so every caller has to call setRadioButtons afterwards to show
  	// the current mode again.
  	buttongroup.clearSelection();
		Tools.scaleRadioButtonIcon(radiobutton1);
		Tools.scaleRadioButtonIcon(radiobutton2);
		Tools.scaleRadioButtonIcon(radiobutton3);
  }

  /**
   * Body of the measurement thread: it runs StartMeasurement and, only when that returns true,
   * copies the two result files to names stamped with the time.
   */
  public void run() {
		try {
			thread_is_running=true;
			// On false, no files are copied and the button and flag are reset so a new measurement
			// can start.
			if (StartMeasurement()==false) {
				System.out.println("No spectrum to save is available.");
				thread_is_running=false;
				button1.setText("Start");
				return;
			};

			//save "spectrum.dat", "spectrum_cal.dat" with the name extended with the time stamp
			//i.e. getting spectrum_yyyy_MM_dd_HH_mm_ss.dat
			//spectrum.dat contains spectrum measured by the spectrometer (wavelength = intensity)
			//spectrum_cal.dat contains spectrum corrected by the calibration coefficients (wavelength = intensity)
			
			//saving spectrum.dat to spectrum_yyyy_mm_dd_hh_mm_ss.dat
			{
				try {
					String spectrum_dat=URLDecoder.decode(programpath+"/spectrum.dat","UTF-8");
			
					// The pattern gives names such as
					// spectrum_<year>_<month>_<day>_<hour>_<minute>_<second>.dat.
					DateFormat dataformat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
					Date date_now = new Date();
					String spectrum_dat_save=URLDecoder.decode(programpath+"/spectrum_"+dataformat.format(date_now)+".dat","UTF-8");
			
					Path source = Paths.get(spectrum_dat);
					Path destination = Paths.get(spectrum_dat_save);
		
					System.out.println("Saving 'spectrum.dat' to '"+URLDecoder.decode("spectrum_"+dataformat.format(date_now)+".dat","UTF-8")+"'");
					try {			
						// REPLACE_EXISTING overwrites a copy made within the same second.
						Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						System.out.println("Can't save '"+spectrum_dat+"' to '"+spectrum_dat_save);
					}
				} catch (UnsupportedEncodingException e) {
					System.out.println("Problem with decoding the filename");
				}
			}
			
			//saving spectrum_cal.dat to spectrum_yyyy_mm_dd_hh_mm_ss_cal.dat
			{
				try {
					String spectrum_cal_dat=URLDecoder.decode(programpath+"/spectrum_cal.dat","UTF-8");
					
					DateFormat dataformat2 = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
					// A new Date is taken here, so if the clock passes a second boundary between
					// the two copies, the _cal file carries a stamp one second later than its
					// partner.
					Date date_now2 = new Date();
					String spectrum_cal_dat_save=URLDecoder.decode(programpath+"/spectrum_"+dataformat2.format(date_now2)+"_cal.dat","UTF-8");
					
					Path source2 = Paths.get(spectrum_cal_dat);
					Path destination2 = Paths.get(spectrum_cal_dat_save);
					
					System.out.println("Saving 'spectrum_cal.dat' to '"+URLDecoder.decode("spectrum_"+dataformat2.format(date_now2)+"_cal.dat","UTF-8")+"'");
					try {			
						Files.copy(source2, destination2, StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						System.out.println("Can't save '"+spectrum_cal_dat+"' to '"+spectrum_cal_dat_save);
					}
				} catch (UnsupportedEncodingException e) {					
					System.out.println("Problem with decoding the filename");
				}
			}	
			
      thread_is_running=false;
    	button1.setText("Start");
		} catch (LineUnavailableException er) {
			System.out.println("No sound device available.");
			thread_is_running=false;
			button1.setText("Start");
		}
  }
  
  /**
   * Runs on the measurement thread. Returns false when no spectrometer is found, when a pixel
   * index in a cfg file reaches MAXPIXELS or the file can't be read, or when the dark spectrum
   * is invalid. Otherwise it loops until a stop is requested and returns true.
   */
  public boolean StartMeasurement() throws LineUnavailableException {
	
  	//this method is executed from the measurement thread
  	
  	Wrapper spectrometer = new Wrapper();
  	// Upper bound for pixel indices read from hotpixels.cfg and calibration.cfg, and the size of
  	// the per-pixel work arrays.
  	int MAXPIXELS=4100;
  	int iSerialNumberIndex = 0;
  	int iIntegrationTime = 0;  //[us]
  	int iScansToAverage = 1;
  	int iCorrectForDetectorNonlinearity = 1; //0: not active, 1: active
  	int iCorrectForElectricalDark = 1; //0: not active, 1: active
  	int iBoxcarSmoothingWidth = 0;
  	double[] afTargetSpectrum = null;
  	int iNumberOfPixels = 0;

    //Initialize the synth
    Sound.initialize(5000,3,1.0d);
      	
  	// A result below 1 means no device was opened; index 0 then selects the first spectrometer.
  	int openSpectrometersReturnValue = spectrometer.openAllSpectrometers();
		if (openSpectrometersReturnValue < 1)  {
			System.out.println("There are no spectrometers attached to the computer");
			JOptionPane.showMessageDialog(this, "There are no spectrometers attached to the computer", "Warning", JOptionPane.INFORMATION_MESSAGE);	
 			return false;
		}		
		String serialNumberString = spectrometer.getSerialNumber(iSerialNumberIndex);				
		System.out.println("Serial Number: " + serialNumberString);
		
		//detection of, and compensation for "hot" pixels
		int hotpixels=0;
		// Flag per pixel, 1 for a pixel that GetValidValue must replace with its neighbours.
		int[] hotpixel = new int[MAXPIXELS]; //hot pixels: either 0 or 1
		double[] spec_averaged = new double[MAXPIXELS];

  	for (int i=0;i<MAXPIXELS;i++) {
  		spec_averaged[i]=0.0d;
  	}

    String hotpixelfilename=programpath+"/hotpixels.cfg";
    try {
    	hotpixelfilename=URLDecoder.decode(hotpixelfilename,"UTF-8");
    } catch (UnsupportedEncodingException e) {} //invalid filename

	  try {
			File hotpixelfile=new File(hotpixelfilename);
			if (! hotpixelfile.exists()) {
  			System.out.println("'"+hotpixelfilename+"' file not found, no 'hot' pixels will be corrected.");			
  			hotpixels=0;
			} else {		
				FileReader fr =  new FileReader(hotpixelfile);
    		BufferedReader br = new BufferedReader(fr);
				// The first line is read and thrown away as a header; the calibration file is
				// handled the same way.
				String line=br.readLine();
				int numlines=0;
				int pixel=0;
			
				for (pixel=0;pixel<MAXPIXELS;pixel++) {
					hotpixel[pixel]=0;
				}
			
				// Each following line starts with a pixel index. Blank lines are skipped, and a
				// repeated index sets the same flag again but still increments hotpixels.
				while ((line = br.readLine()) !=null) {
    			StringTokenizer st = new StringTokenizer(line);
    			if (st.hasMoreTokens()) {
		    		pixel=Integer.parseInt(st.nextToken());
        		    		
		    		if (pixel>=MAXPIXELS) {
		    			System.out.println("Maximum number of 'hot' pixels (MAXPIXELS) exceed in hotpixels.txt.");
		    			br.close();
		    			return false;
		    		}

		    		hotpixel[pixel]=1;
		    		hotpixels++;
	    		}
    			numlines++;
				}
				br.close();
 			}
			} catch (IOException ex) {
				System.out.println("Can't read '"+hotpixelfilename+"'.");
				// A read failure ends the whole measurement with false and no spectrum taken.
				return false;
			}
	    System.out.printf(hotpixels+" 'hot' pixels read\n");    
		
		//detection of, and compensation for wavelength-dependent detector response, i.e. calibration
		int calibrations=0;
		// Pixels that calibration.cfg doesn't mention keep factor 1.0 and so pass through
		// unchanged.
		double[] calibration = new double[MAXPIXELS];
		for (int i=0;i<MAXPIXELS;i++) {
    	calibration[i]=1.0d;
    }

    String calibrationfilename=programpath+"/calibration.cfg";
    try {
    	calibrationfilename=URLDecoder.decode(calibrationfilename,"UTF-8");
    } catch (UnsupportedEncodingException e) {} //invalid filename

	  try {
			File calibrationfile=new File(calibrationfilename);
			if (! calibrationfile.exists()) {
  			System.out.println("'"+calibrationfilename+"' file not found, no correction will be made.");						
			} else {		
				FileReader fr =  new FileReader(calibrationfile);
    		BufferedReader br = new BufferedReader(fr);
				String line=br.readLine();
					
				int pixel=0;			
				while ((line = br.readLine()) !=null) {
    			StringTokenizer st = new StringTokenizer(line);
    			if (st.hasMoreTokens()) {
		    		// Each line holds a pixel index followed by its coefficient.
		    		pixel=Integer.parseInt(st.nextToken());       		    		
		    		if (pixel>=MAXPIXELS) {
		    			System.out.println("Maximum number of pixels (MAXPIXELS) exceed in calibration.txt.");
		    			br.close();
		    			return false;
		    		}
		    		calibration[pixel]=Double.parseDouble(st.nextToken());	    		
	    		}
    			// Counts every line after the header, blank ones included.
    			calibrations++;
				}
				br.close();
 			}
			} catch (IOException ex) {
				System.out.println("Can't read '"+calibrationfilename+"'.");
				return false;
			}
  	System.out.printf(calibrations+" calibration coefficients read\n");
		
		iIntegrationTime = (int)expo_time;
		// The number of scans shrinks as exposure grows: 3000 us gives 1000/54 = 18 scans, 1 s
		// gives 1000/1000 = 1, and 50 s gives 1000/7071 = 0, which is then raised to 1.
		iScansToAverage=1000/(int)Math.sqrt(expo_time);
		if (iScansToAverage<1) iScansToAverage=1;
		
		
		double darkAverage = 0.0d;
		
		spectrometer.setIntegrationTime(iSerialNumberIndex, iIntegrationTime);
		spectrometer.setBoxcarWidth(iSerialNumberIndex, iBoxcarSmoothingWidth);
		spectrometer.setScansToAverage(iSerialNumberIndex, iScansToAverage);
		spectrometer.setCorrectForDetectorNonlinearity(iSerialNumberIndex, iCorrectForDetectorNonlinearity);
		spectrometer.setCorrectForElectricalDark(iSerialNumberIndex,	iCorrectForElectricalDark);
		
	    // One wavelength per pixel; both output files are written from this array.
	    double[] wavelengths = spectrometer.getWavelengths(iSerialNumberIndex);
	    iNumberOfPixels = spectrometer.getNumberOfPixels(iSerialNumberIndex);

		double[] darkSpectrum = new double[iNumberOfPixels];
		// Modes 0 and 1 record a dark spectrum while the user keeps the sensor covered; the modal
		// dialog blocks this thread until OK is pressed.
		if ((mode==0) || (mode==1)) {
			//cover the spectrometer and get dark spectrum
			System.out.println("Covering the spectrometer to get dark spectrum...");
			JOptionPane.showMessageDialog(this, "Cover the spectrometer and press OK to get dark spectrum...", "User input needed", JOptionPane.INFORMATION_MESSAGE);	
		
			afTargetSpectrum = spectrometer.getSpectrum(iSerialNumberIndex);
			iNumberOfPixels = spectrometer.getNumberOfPixels(iSerialNumberIndex);
			if (!spectrometer.isSpectrumValid(iSerialNumberIndex)) {
				System.out.println("Spectrum is invalid!");
				return false;
			}

			//save target spectrum values for substraction
			for (int i=0;i<iNumberOfPixels;i++) {
				darkSpectrum[i]=afTargetSpectrum[i];	
				darkAverage=darkAverage+afTargetSpectrum[i];
			}

			// The mean dark level is subtracted from each later spectrum's mean to rank spectra in
			// mode 0.
			darkAverage=darkAverage/iNumberOfPixels;
			System.out.println("Darkspectrum taken, average = "+darkAverage);
		} else { //no darkspectrum substraction
			// In mode 2, darkSpectrum is all zeros and darkAverage stays 0.0, so nothing is
			// subtracted.
			for (int i=0;i<iNumberOfPixels;i++) {
				darkSpectrum[i]=0.0d;
			}
		}		
		
		//uncover the spectrometer and get measured spectrum
		System.out.println("Uncovering the spectrometer to get spectrum...");
		JOptionPane.showMessageDialog(this, "Uncover the spectrometer and press OK to get spectrum...", "User input needed", JOptionPane.INFORMATION_MESSAGE);	

		String spectrum_dat=programpath+"/spectrum.dat";
		String spectrum_cal_dat=programpath+"/spectrum_cal.dat";

    try {
			spectrum_dat=URLDecoder.decode(spectrum_dat,"UTF-8");
			spectrum_cal_dat=URLDecoder.decode(spectrum_cal_dat,"UTF-8");
    } catch (UnsupportedEncodingException e) {}
		
		System.out.println("Aquired spectra (average value):");
		
		int averagenum=0;
		double sum=0.0d;
		double max=0.0d;
		
		while (!thread_stop_required) { //run loop (i.e. job of the thread)

			afTargetSpectrum = spectrometer.getSpectrum(iSerialNumberIndex);
			iNumberOfPixels = spectrometer.getNumberOfPixels(iSerialNumberIndex);
			// An invalid spectrum is retried at once, without touching the files.
			if (!spectrometer.isSpectrumValid(iSerialNumberIndex)) {
				System.out.println("Spectrum is invalid!");
				continue;
			}

			sum=0.0d;
			for (int i=0;i<iNumberOfPixels;i++) {
				sum=sum+afTargetSpectrum[i];
			}
			
			// The per-spectrum score is its mean minus the dark mean.
			sum=sum/iNumberOfPixels;
			sum=sum-darkAverage;
			
			// In mode 0 a spectrum is kept only if its score is at least the best so far; max
			// starts at 0.0, so scores of 5, 3 and 8 write files on 5 and 8 and skip 3, and
			// negative scores are skipped until one reaches 0.
			if ((sum < max) && (mode==0)) {
				continue;
			}
			
			// In modes 1 and 2, max just follows the most recent score.
			max=sum;
			System.out.println(max); 
			
			if (mode==2) {
				for (int i=0;i<iNumberOfPixels;i++) {
					// Running mean of the raw spectra with no dark subtraction: with an old value
					// of 10 after 1 spectrum and a new value of 20, the result is (10*1+20)/2 =
					// 15.
					spec_averaged[i]=(spec_averaged[i]*averagenum+afTargetSpectrum[i])/(averagenum+1);
				}
				averagenum++;
			}

			//voice the spectrometer averaging on soundcard
			if (mode!=1) {
	    	Sound.tone();
	    	try {
	      	Thread.sleep(10);
	     	} catch (InterruptedException e) {}
	     }

			//saving spectrum minus dark spectrum into spectrum.dat and spectrum_cal.dat, and then updating the screen
			try {	
				// Both files are rewritten from scratch for each accepted spectrum, so they always
				// hold only the latest kept result.
				File spectrum_dat_file = new File(spectrum_dat);
	      FileWriter fw = new FileWriter(spectrum_dat_file);
	      BufferedWriter bw = new BufferedWriter(fw);

	      File spectrum_cal_dat_file = new File(spectrum_cal_dat);
	      FileWriter fw2 = new FileWriter(spectrum_cal_dat_file);
	      BufferedWriter bw2 = new BufferedWriter(fw2);
	      
				for (int i=0;i< iNumberOfPixels;i++) {
					double usedvalue=0.0d;
					if (mode==2) { //longtime averaging
						usedvalue=GetValidValue(spec_averaged,hotpixel,null,i,iNumberOfPixels);
					} else {
						// Hot-pixel replacement is applied to the measured and dark spectra
						// separately before subtracting.
						usedvalue=GetValidValue(afTargetSpectrum,hotpixel,null,i,iNumberOfPixels)-GetValidValue(darkSpectrum,hotpixel,null,i,iNumberOfPixels);
					} 
						
					bw.write(wavelengths[i]+"\t"+ //wavelength
									 usedvalue);
	      	bw.newLine(); //new line
	      	
					if (mode==2) { //longtime averaging
						usedvalue=GetValidValue(spec_averaged,hotpixel,calibration,i,iNumberOfPixels);
					} else {					
						usedvalue=GetValidValue(afTargetSpectrum,hotpixel,calibration,i,iNumberOfPixels)-GetValidValue(darkSpectrum,hotpixel,calibration,i,iNumberOfPixels);
					}

					// Addition runs left to right, so offset is added to the wavelength
					// numerically before the tab is appended.
					bw2.write(wavelengths[i]+offset+"\t"+ //wavelength
					          usedvalue);
					bw2.newLine(); //new line

				}			
				bw.close();
				bw2.close();
				// Repaint comes after both writers are closed, so the plotter is redrawn only once
				// both files are complete.
				plotter.repaint();
			} catch (IOException e) {
				System.out.printf("Can't write into '"+spectrum_dat+"'/'"+spectrum_cal_dat+"' file");
			}
		}
		
		//summary of the measurement
		if (mode==0) System.out.println("Maximum found: "+max);
		if (mode==2) System.out.println("Number of averaged spectra: "+averagenum);
		return true;
	}
  
	//this method corrects "hot" pixels by taking average of left&right neighbors
	double GetValidValue(double[] specptr,int hotpixel[],double calibration[],int pos,int pixels) {
		if (hotpixel[pos]==0) {
			//return a valid value and ensure calibration is not null
			if (calibration==null) return specptr[pos];
			return specptr[pos]*calibration[pos];
		}
		//average adjacent pixels
		double valueleft=specptr[0];
		double valueright=specptr[pixels-1];
		for (int i=pos-1;i>=0;i--) {
			if (hotpixel[i]==0) {
				valueleft=specptr[i];
				break;
			}
		}
		for (int i=pos+1;i<pixels;i++) {
			if (hotpixel[i]==0) {
				valueright=specptr[i];
				break;
			}
		}
		if (calibration==null) return (valueleft+valueright)/2.0d;
		return ((valueleft+valueright)/2.0d)*calibration[pos];
	}

}
