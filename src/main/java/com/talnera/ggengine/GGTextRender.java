package com.talnera.ggengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.FloatMath;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders text with the shared static Paint and bitmap and uploads the result into the bound GL
 * texture. All state is static, so calls must come from one thread that has a current GL context.
 */
class GGTextRender {
	// Tag for LogCat
	private static String TAG = "GGTextRender";

	// Some standard alignments
	private static final int kGGAlignTop		= 0x80000000;
	/**
	 * Alignment flags live in the top bits so they can be ORed with a pixel margin held in the low
	 * 20 bits.
	 */
	private static final int kGGAlignLeft		= 0x10000000;
	private static final int kGGAlignCenter		= 0x20000000;
	private static final int kGGAlignRight		= 0x40000000;
	private static final int kGGAlignBottom		= 0x01000000;
	
	// Absolute pixels in "inset" in unused zones
	private static final int kGGAlignMarginMask	= 0x000FFFFF;
	
	/**
	 * Sits just above the margin bits, so it never overlaps a margin value.
	 */
	private static final int kGGNoTextAdjust	= 0x00100000;
	
	// Reference to the main application context
	private static Context mainContext = null;
	
	// Size of the shared text buffer, computed lazily from the GPU max texture size
	private static int BUFFER_WIDTH = 0;
	private static int BUFFER_HEIGHT = 0;
	/**
	 * Buffer height is width divided by this, e.g. a 2048 max texture gives a 2048x256 buffer.
	 */
	private static int BUFFER_WIDTH_TO_HEIGHT = 8;
	
	// The main text rendering object
	private static Paint paint = null;
	private static Bitmap bitmap = null;
	private static Canvas canvas = null;
	private static int[] pixels = null;
	
	/**
	 * Cache of fonts by asset path, so each font file is loaded only once per run.
	 */
	private static Map<String, Typeface> typeFaces = new HashMap<String, Typeface>();

	// Some member that must be filled by a call of getStringBounds to avoid multiple calculation of string width
	private static String[] lastLines = null;

	/**
	 * Must run before any static method, since they all use the paint and context set here.
	 */
	public GGTextRender(Context newContext) {
		mainContext = newContext;
		
		paint = new Paint();
		paint.setAntiAlias(true);
	}
	
	// Call this when OpenGL ES shuts down
	public void onDestroy() {
		for (Typeface typeFace : typeFaces.values()) {
			// Nothing to do anymore
		}
		
		typeFaces.clear();
		if (bitmap != null) bitmap.recycle();
	}
	
	private static final Typeface getTypeface(String theFontName) {
		// First look for the font in cache
		Typeface tf = typeFaces.get(theFontName);
		// If doesn't exists create it
		if (tf == null) {
			tf = Typeface.createFromAsset(mainContext.getAssets(), theFontName);
			typeFaces.put(theFontName, tf);
		}
		
		return tf;
	}
	
	/**
	 * Greedily breaks one line into pieces no wider than width. It prefers the last space after
	 * the current start and breaks mid-word only when the piece has no space.
	 */
	private static LinkedList<String> divideStringWidth(String theString, int width) {
		final int charLength = theString.length();
		int start = 0; 
		LinkedList<String> strList = new LinkedList<String>();
		
		for (int i = 1; i <= charLength; ++i) {
			final int tempWidth = (int) FloatMath.ceil(paint.measureText(theString, start, i));
			
			// Width is measured from the current start, so each check covers only the piece being
			// built.
			if (tempWidth >= width) {
				// Search for a previous "space" to break the line so we don't break words in half
				int lastIndexOfSpace = theString.substring(0, i).lastIndexOf(" ");
				
				// Check if we need to update the index i so the chain always get shorter
				if (lastIndexOfSpace != -1 && lastIndexOfSpace > start) {
					strList.add(theString.substring(start, lastIndexOfSpace));
					// Resume just after the space; the space itself is dropped.
					i = lastIndexOfSpace + 1;
				} else { // If there are no spaces before (also if we haven't found any space in the chain) we must break the word
					
					// Drop the last char if it already overflows the width, unless it is the piece's only char
					if (tempWidth > width && i - 1 > start) {
						strList.add(theString.substring(start, i - 1));
						// The char that pushed the piece past width is kept for the next piece.
						--i;
					} else {
						strList.add(theString.substring(start, i));
					}
				}
				
				// Update the buffer start 
				// Also move 'i' counter if it is pointing to a space so we don't put the string in half pixel by pixel
				for (; i < charLength && theString.charAt(i) == ' '; ++i) { /* Do nothing */ }
				start = i;
			}
		}
		
		// Remainder that never reached the width.
		if (start < charLength) strList.add(theString.substring(start));
		
		return strList;
	}
	
	// For starters we don't limit the number of chars to render, only the width and height to render
	// Note that a width or height of 0 doesn't use these margins to split the strings, instead it splits using \n
	private static String[] splitString(String theString, int width, int height, int lineHeight) {
		// maxLines is 0 when height is smaller than one line (e.g. height 100, line 30 gives 3;
		// height 0 gives 0), and 0 means no limit.
		String[] retString = theString.split("\\n");
		final int maxLines = height / lineHeight;
		
		if (width > 0) {
			LinkedList<String> strList = new LinkedList<String>();
			
			for (String str : retString) {
				final int lineWidth = (int) FloatMath.ceil(paint.measureText(str));
				
				if (lineWidth > width) {
					strList.addAll(divideStringWidth(str, width));
				} else {
					strList.add(str);
				}
				
				// Stop early once the limit is reached, since one long source line can add several
				// pieces.
				if (maxLines > 0 && strList.size() >= maxLines) break;
			}
			
			// Trim pieces that overshot the limit when the last source line was divided.
			if (maxLines > 0 && strList.size() > maxLines) {
				while (strList.size() > maxLines) {
					strList.removeLast();
				}
			}
			
			retString = new String[strList.size()];
			strList.toArray(retString);
		} else if (maxLines > 0 && retString.length > maxLines) {
			LinkedList<String> strList = new LinkedList<String>();
					
			for (int i=0; i<maxLines; ++i) {
				strList.add(retString[i]);
			}
			
			retString = new String[strList.size()];
			strList.toArray(retString);
		}
		
		return retString;
	}
	
	// Initialize the text buffer size
	private static void initTextBuffer() {
		// Runs once; later calls reuse the sizes and bitmap.
		if (BUFFER_WIDTH == 0) {
			EGL10 egl = (EGL10) EGLContext.getEGL();
	        GL10 gl = (GL10)egl.eglGetCurrentContext().getGL();
	        
	        // Get the max GPU texture size, this will be the width of the text buffer
			int[] maxTextureSize = new int[1];
			gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
			BUFFER_WIDTH = maxTextureSize[0];
			BUFFER_HEIGHT = BUFFER_WIDTH / BUFFER_WIDTH_TO_HEIGHT;
			
			// Ask for the max amount of memory the app can have (avoid make the bitmap size bigger than Java heap)
	        Runtime rt = Runtime.getRuntime();
	        long maxMemory = rt.maxMemory();
	        // 32bpc pixel bitmap will store at most in 4 bytes per pixel
	        long pixelBufferSize = BUFFER_WIDTH * BUFFER_HEIGHT;
	        		
	        // The heap is compared in pixels of 4 bytes, so each halving of both sides cuts the
	        // pixel count by four.
	        maxMemory /= 4;
	        
	        // Halve the buffer until it fits in the available memory
	        while (pixelBufferSize > maxMemory) {
	        	BUFFER_WIDTH /= 2;
	        	BUFFER_HEIGHT /= 2;
		        pixelBufferSize = BUFFER_WIDTH * BUFFER_HEIGHT;	        	
	        }
	        
	        bitmap = Bitmap.createBitmap(BUFFER_WIDTH, BUFFER_HEIGHT, Bitmap.Config.ARGB_8888);
	        canvas = new Canvas(bitmap);
	        pixels = new int[(int)pixelBufferSize];
		}
	}
	
	// Renders the string and uploads it into the currently bound GL texture
	public static void createWithString(String theString, String theFontName, int theSize, int theAlign, int width, int height, int textureWidth, int textureHeight, 
			int dropOffsetX, int dropOffsetY, float dropBlur, int dropAlpha, int dropRed, int dropGreen, int dropBlue) {
		EGL10 egl = (EGL10) EGLContext.getEGL();
        GL10 gl = (GL10)egl.eglGetCurrentContext().getGL();
        // Lines come from lastLines if getStringBounds just filled them, otherwise from a fresh
        // split. The cached lines win even if the arguments differ, so both calls need the same
        // string, font, size, width and height.
        initTextBuffer();
		int xPos = 0;

        // Clamp texture sizes
        if (textureWidth > BUFFER_WIDTH) {
        	textureWidth = BUFFER_WIDTH;
        }
        if (textureHeight > BUFFER_HEIGHT) {
        	textureHeight = BUFFER_HEIGHT;
        }
		
		Typeface tf = getTypeface(theFontName);		
				
		paint.setTextSize(theSize);
		paint.setTypeface(tf);
		
		// With no horizontal flag, x stays 0 and the paint keeps the alignment from the previous
		// call.
		if ((theAlign & kGGAlignLeft) != 0) {
			paint.setTextAlign(Paint.Align.LEFT);
		} else if ((theAlign & kGGAlignCenter) != 0) {
			paint.setTextAlign(Paint.Align.CENTER);
			xPos = width / 2;
		} else if ((theAlign & kGGAlignRight) != 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
			xPos = width;
		}
		
		Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();

		final int heightPerLine = (int) Math.ceil(fontMetricsInt.bottom - fontMetricsInt.top);
		
		// Check if we must split the strings
		if (lastLines == null) {
			lastLines = splitString(theString, width, height, heightPerLine);
		}
		
		// Once we have the string array, set if the align must be in top, bottom or center
		final int numLines = lastLines.length;
		
		int yPos;
		if ((theAlign & kGGAlignTop) != 0) {
			// FontMetrics top is negative, so -top puts the first baseline so that the tallest
			// glyph starts at y 0.
			yPos = -fontMetricsInt.top;
		} else if ((theAlign & kGGAlignBottom) != 0) {
			yPos = -fontMetricsInt.top + height - numLines * heightPerLine;
		} else {
			// Centers the block, e.g. top -20, height 100, 3 lines of 25: 20 + 50 - 37.5 = 32.
			yPos = (int) ((-fontMetricsInt.top + height / 2.0f) - numLines * heightPerLine / 2.0f);
		}
		
		// Erase the entire buffer
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));						
		// REPLACE clip limits both the clear and the text to the region that is uploaded.
		canvas.clipRect(0, 0, textureWidth, textureHeight, Region.Op.REPLACE);
		canvas.drawPaint(paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		// Text is drawn white. Equal R, G and B hide any red/blue swap between ARGB ints and
		// GL_RGBA bytes, leaving only alpha meaningful.
		paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
		
		// Draw the text (drop shadow parameters are not used)
		for (String str : lastLines) {
			canvas.drawText(str, xPos, yPos, paint);
			yPos += heightPerLine;
		}

	    // Filling texture data
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        // Must get all bitmap pixel data first, and the put it into the texture
	    bitmap.getPixels(pixels, 0, textureWidth, 0, 0, textureWidth, textureHeight);
	    // getPixels used textureWidth as the stride, so the rows are packed tightly as this upload
	    // expects.
	    gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth, textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
		
	    // Clearing the cache makes the next call split again unless getStringBounds runs first.
	    lastLines = null;
	}
	
	public static final Rect getStringBounds(String theString, String theFontName, int theSize, int width, int height) {
		Typeface tf = getTypeface(theFontName);
		
		Rect textBounds = new Rect();
		textBounds.top = 0;
		textBounds.left = 0;
				
		paint.setTextSize(theSize);
		paint.setTypeface(tf);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		
		// Check if the text is longer than the boudary width
		final int lineWidth = (int) FloatMath.ceil(paint.measureText(theString));
		final int lineHeight = (int) Math.ceil(fm.bottom - fm.top);
		final int numLines;

		// Only a string wider than width is split. Otherwise right is the width of the whole
		// string measured as one run.
		if (width == 0 || lineWidth <= width) {
			// If not set the right value and ask for the number of lines splitting by \n only
			lastLines = theString.split("\\n");
			numLines = lastLines.length;			
			textBounds.right = lineWidth;
		} else {
			// If yes update the lastLines variable for a future use by createWithString
			lastLines = splitString(theString, width, height, lineHeight);
			numLines = lastLines.length;
						
			textBounds.right = width;
		}

		final int totalHeight = lineHeight * numLines;
		
		// A nonzero height caps the bounds, matching the lines splitString keeps.
		if (height != 0 && totalHeight > height) {
			textBounds.bottom = height;
		} else {
			textBounds.bottom = totalHeight;
		}
		
		return textBounds;
	}
	
	public static int getTextBufferWidth()  {
		initTextBuffer();
		return BUFFER_WIDTH;
	}
	public static int getTextBufferHeight() {
		initTextBuffer();
		return BUFFER_HEIGHT;
	}
}
