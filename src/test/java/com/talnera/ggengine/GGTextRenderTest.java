/*
 * Checks the rectangles GGTextRender.getStringBounds gives for a text size, width limit and height
 * limit, where a limit of 0 sets no bound. Each expected height is a whole number of lines, and
 * one line is bottom minus top of a size-20 Paint's font metrics.
 */
package com.talnera.ggengine;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;
import android.graphics.Rect;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Robolectric measures text at one pixel a character. */
@RunWith(RobolectricTestRunner.class)
public class GGTextRenderTest {
	private static final String FONT = "fonts/DejaVuSansMono.ttf";
	private int line;

	@Before
	public void setUp() {
		Robolectric.buildActivity(GGActivity.class).setup();
		Paint paint = new Paint();
		paint.setTextSize(20);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		line = metrics.bottom - metrics.top;
	}

	@Test
	public void boundsBreakLinesByWidthAndNewlineAndAreCappedByHeight() {
		assertEquals(new Rect(0, 0, 11, line), GGTextRender.getStringBounds("hello world", FONT, 20, 100, 0));
		assertEquals(new Rect(0, 0, 11, 2 * line), GGTextRender.getStringBounds("hello\nworld", FONT, 20, 0, 0));
		// Two lines at width 8: "one two" is 7 pixels, then "three". The expected width is the
		// limit, 8, not the widest line.
		assertEquals(new Rect(0, 0, 8, 2 * line), GGTextRender.getStringBounds("one two three", FONT, 20, 8, 0));
		assertEquals(new Rect(0, 0, 4, 3 * line), GGTextRender.getStringBounds("abcdefghij", FONT, 20, 4, 0));
		// At width 4 the 13 characters need more than two lines. A height limit of two lines plus
		// 5 pixels keeps two whole lines, and the extra 5 pixels add none.
		assertEquals(new Rect(0, 0, 4, 2 * line), GGTextRender.getStringBounds("one two three", FONT, 20, 4, 2 * line + 5));
		assertEquals(new Rect(0, 0, 13, line), GGTextRender.getStringBounds("one\ntwo\nthree", FONT, 20, 0, line));
	}

	@Test
	public void aCharWiderThanTheWidthGetsALineOfItsOwn() throws Exception {
		// Robolectric's glyphs are one pixel wide, so the text is scaled to make each three pixels.
		Field paint = GGTextRender.class.getDeclaredField("paint");
		paint.setAccessible(true);
		((Paint) paint.get(null)).setTextScaleX(3);
		assertEquals(new Rect(0, 0, 2, 2 * line), GGTextRender.getStringBounds("ab", FONT, 20, 2, 0));
	}
}
