/*
 * Reads spectrum.dat from the Spectrometer's programpath on every repaint, with two numbers per
 * line as x and y, and draws them as a blue polyline scaled to fill the canvas. A red vertical
 * line marks app.refline, and a black axis line is drawn at zero. Drawing works like a pen:
 * setScale fixes the mapping from values to pixels, moveTo places a pixel cursor, and lineTo draws
 * from that cursor and then moves it. g2 is only assigned in paint, so the drawing helpers must
 * run inside a paint call, after setScale.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Plotter extends Canvas
{
	Spectrometer app;

	int    sizeY     = 500;
	int    sizeX     = 500;
	
	double cursorX   = 0;
	double cursorY   = 0;
	
	double rangeX   = 0;
	double rangeY   = 0;
	
	double minX     = 0;
	double minY     = 0;
	double maxX     = 0;
	double maxY     = 0;
	
	double originX = 0;
	double originY = 0;

	Graphics2D g2;
	
	/**
	 * Sets the size of the x and y arrays; plot stops reading once this many points are stored.
	 */
	int MAXPIXELS = 3000;
	
	int numpoints = 0;
	
	double x[] = new double[MAXPIXELS];
	double y[] = new double[MAXPIXELS];

	Plotter(Spectrometer app, int _x, int _y, int _sizeX, int _sizeY) 
	{
		this.app = app;
		sizeX = _sizeX;
		sizeY = _sizeY;
	    setBounds(_x, _y, sizeX, sizeY);
	    setBackground(Color.white);
	    setVisible(true);
	}

	public void paint(Graphics g)
	{
		// The graphics object is stored so the helper methods can draw on the current paint's
		// surface.
		g2 = (Graphics2D)g;
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						    RenderingHints.VALUE_ANTIALIAS_ON);

		plot();
	}

	/**
	 * A value maps to the pixel (value - min) * size / range, so minX 400, maxX 700 and sizeX 500
	 * put x 550 at pixel 250. plot() hands the largest y in as _miny and the smallest as _maxy,
	 * so rangeY is negative and the largest y maps to the top row, the smallest to the bottom.
	 */
	public void setScale(double _minx, double _maxx, double _miny, double _maxy)
	{
		minX = _minx;
		maxX = _maxx;
		minY = _miny;
		maxY = _maxy;

		rangeX = maxX - minX;
		rangeY = maxY - minY;

		// This is the pixel where the value 0 falls; for example, minX -100, maxX 100 and sizeX
		// 500 give originX 250.
		originX = -minX*sizeX/rangeX;
		originY = -minY*sizeY/rangeY;

	}
	
	public void drawAxis()
	{
		// Draws a vertical line at x value 0 and a horizontal line at y value 0; either one lands
		// off the canvas when 0 lies outside its range.
		Line2D.Double xaxis = new Line2D.Double(originX, 0,         originX, sizeY);
		Line2D.Double yaxis = new Line2D.Double(0,       originY,   sizeX,   originY);

		g2.draw(xaxis);		
		g2.draw(yaxis);		
	}

	public void drawGrid()
	{
		g2.setColor(Color.gray); 
		// Grid lines are spaced every 20 pixels, so they do not follow the data scale.
		for(double x = 0; x <= sizeX; x+=20) 
		{
			Line2D.Double xdraw = new Line2D.Double(x, 0, x, sizeY);
			g2.draw(xdraw);
		}
		
		for(double y = 0; y <= sizeY; y+=20) 
		{
			Line2D.Double ydraw = new Line2D.Double(0, y, sizeX, y);
			g2.draw(ydraw);
		}				
	}	
	
	public void moveTo(double _x, double _y)
	{
		// The cursor is kept in pixel coordinates, using the same mapping as setScale.
		cursorX = (_x - minX)*sizeX/rangeX;
		cursorY = (_y - minY)*sizeY/rangeY;				
	}
	
	public void lineTo(double _x, double _y)
	{	
		_x = (_x - minX)*sizeX/rangeX;
		_y = (_y - minY)*sizeY/rangeY;
		
		Line2D line = new Line2D.Double(cursorX, cursorY, _x, _y);
		g2.draw(line); 
		// Moving the cursor to the new end lets successive lineTo calls join into one connected
		// polyline.
		cursorX = _x;
		cursorY = _y;
	}
	
	public void drawPoint()
	{
		// Draws a 6-by-6 square centred on the cursor.
		Rectangle2D.Double point = 
			new Rectangle2D.Double(cursorX-3, cursorY-3, 6, 6);
		g2.draw(point);
	}
	
	public void setColor(Color c) 
	{
		g2.setColor(c);
	}
	
	public void drawText(String s)
	{
		g2.drawString(s, (float)cursorX, (float)cursorY);
	}
	
    public void plot()
    {
		int i = 0;
		
		double minx=1e99;
    	double maxx=-1e99;
    	double miny=1e99;
    	double maxy=-1e99;
    	double average = 0;
		
    	String filename = app.programpath+"/spectrum.dat";
    	
		try {
			// Decodes URL escapes in the path, so %20 becomes a space; UTF-8 is always supported,
			// so the catch never runs.
			filename = URLDecoder.decode(filename, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			;
		}
    	
	    try 
		{
			File f = new File(filename);
			if(!f.exists())
			{
				System.out.println("'"+filename+"' file not found, no spectrum will be plotted.");
				return;
			}
			
	    	FileReader fr = new FileReader(f);
	    	BufferedReader br = new BufferedReader(fr);
	    	String str;
	    	// The count is reset so each repaint reads the file again from the start.
	    	numpoints = 0;
	    	try
	    	{
	        while((str = br.readLine()) != null)
	        {
	        	StringTokenizer st = new StringTokenizer(str);
	        	
	        	// Blank lines have no tokens and are skipped without using an array slot.
	        	if(st.hasMoreTokens())
	        	{
		        	// Returning here draws nothing at all, while the finally block still closes
		        	// the reader.
		        	if(numpoints >= MAXPIXELS)
		        	{
		        		System.out.println("Maximum number of points (MAXPIXELS) exceed in "+filename);
		        		return;
		        	}

		        	// A line without two numbers, such as a header, is skipped.
		        	try
		        	{
		        		x[numpoints] = Double.parseDouble(st.nextToken());
		        		y[numpoints] = Double.parseDouble(st.nextToken());
		        	} catch(NumberFormatException | NoSuchElementException e) {
		        		continue;
		        	}
		        	// These running extremes become the plot's scale once the whole file has been
		        	// read.
		        	if(minx > x[numpoints]) minx = x[numpoints];
		        	if(maxx < x[numpoints]) maxx = x[numpoints];
		        	
		        	if(miny > y[numpoints]) miny = y[numpoints];
		        	if(maxy < y[numpoints]) maxy = y[numpoints];
	
		        	// This sum of y values is later divided by numpoints, and the result is
		        	// truncated to an int, for the average label.
		        	average += y[numpoints];
					numpoints++;
				}
	        }
	    	}
	    	finally
	    	{
	    		br.close();
	    	}
        } catch(IOException e) {
        	System.out.println("Can't read '"+filename+"', no spectrum will be plotted.");
        	return;
        }
        setScale(minx, maxx, maxy, miny);
		setColor(Color.black);				
		moveTo(maxx-200, maxy-100);
		// The label is drawn at fixed pixels near the top right, 200 pixels in from the right
		// edge, and not at the cursor.
		g2.drawString( "Average: "+(int)(average/numpoints)+
					  "         Maximum: "+(int)maxy, sizeX-200, 20);
		setColor(Color.black);	
		drawAxis();
		

		setColor(Color.red);
		// The reference line spans the full y range, from the bottom row of the plot to the top
		// row.
		moveTo(app.refline, miny);
		lineTo(app.refline, maxy);

		setColor(Color.blue);
		// Starting at the first point makes the first lineTo a zero-length segment, so the curve
		// begins exactly there.
		moveTo(x[0], y[0]);

        for(i = 0; i < numpoints; i++)
        {
	    	lineTo(x[i], y[i]);
		}
		System.out.printf(numpoints+" spectrum points shown\n");
    }
}
