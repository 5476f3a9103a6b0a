package ixmerix.gfx;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*******************************************************************************
 *  Drawing helpers: a scalable stroke font and text wrapping.
 *
 *  <BR>Provided operations:
 *  <LI>setFontScale(int scale): provides ability to define font scale</LI>
 *  <LI>stringWidth(Graphics g, String str): returns string width</LI>
 *  <LI>drawString(Graphics g, int x, int y, String str):
 *  draws lines for each character in the string</LI>
 *  <BR>Included font data
 *  <LI>glyphs built from line segments, scaled by the font scale</LI>
 *  <LI>digits, parentheses, letters a-z and A-Z, and the characters . : ' space * #</LI>
 ******************************************************************************/

public class GraphicsEx
{
	// constant definitions for the default scaling of the font
	private final static int MATRIX_HEIGHT              = 7;
	/**
	 * Sixteenths, as in setFontScale. The starting value 1 stays in effect until reset or
	 * setFontScale runs.
	 */
	private static int fontScale = 1; // font scale value (for resizing)
	// each glyph: width followed by line segments (x1, y1, x2, y2), in the order
	// of the character lookup string used by stringWidth and drawString
	private final static byte[][] glyphStrokes =
	{
				// Text representation of numerals 0 - 9
			{ 4,  0, 0, 0, 6,  0, 0, 3, 0,  3, 0, 3, 6,  0, 6, 3, 6 },
			{ 3,  0, 1, 1, 0,  1, 0, 1, 6,  0, 6, 2, 6 },
			{ 5,  0, 0, 4, 0,  4, 0, 4, 3,  4, 3, 0, 3,  0, 3, 0, 6,  0, 6, 4, 6 },
			{ 5,  0, 0, 4, 0,  4, 0, 4, 6,  4, 6, 0, 6,  0, 3, 4, 3 },
			{ 5,  0, 0, 0, 4,  0, 4, 4, 4,  2, 2, 2, 6 },
			{ 5,  0, 0, 4, 0,  0, 0, 0, 3,  0, 3, 4, 3,  4, 3, 4, 6,  4, 6, 0, 6, },
			{ 5,  0, 0, 4, 0,  0, 0, 0, 6,  0, 3, 4, 3,  4, 3, 4, 6,  4, 6, 0, 6 },
			{ 5,  0, 0, 4, 0,  4, 0, 2, 6, },
			{ 5,  0, 0, 4, 0,  0, 6, 4, 6,  0, 0, 0, 6,  4, 0, 4, 6,  0, 3, 4, 3 },
			{ 5,  0, 0, 4, 0,  0, 0, 0, 3,  0, 3, 4, 3,  4, 0, 4, 6 },


			// Text representation of special characters ('(') & (')')
			{ 2,  1, 0, 0, 1, 0, 1, 0, 5, 0, 5, 1, 6 },
			{ 2,  0, 0, 1, 1, 1, 1, 1, 5, 1, 5, 0, 6 },
			// Text representation of alphabetic characters [a-z] and [A-Z], begin array index = 12
			{ 4,  0, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 6, 1, 4, 3, 4, 1, 6, 3, 6, 1, 4, 0, 5, 1, 6, 0, 5 },
			{ 5,  0, 0, 0, 6, 0, 2, 3, 2, 0, 6, 3, 6, 3, 2, 4, 3, 3, 6, 4, 5, 4, 3, 4, 5 },
			{ 4,  0, 3, 0, 5, 0, 5, 1, 6, 1, 6, 2, 6, 2, 6, 3, 5, 0, 3, 1, 2, 1, 2, 2, 2, 2, 2, 3, 3 },
			{ 5,  4, 0, 4, 6, 4, 2, 1, 2, 1, 2, 0, 3, 0, 3, 0, 5, 0, 5, 1, 6, 1, 6, 4, 6 },
			{ 4,  0, 4, 3, 4, 3, 4, 3, 3, 3, 3, 2, 2, 2, 2, 1, 2, 1, 2, 0, 3, 0, 3, 0, 5, 0, 5, 1, 6, 1, 6, 3, 6 },
			{ 3,  2, 0, 1, 0, 1, 0, 1, 6, 0, 2, 3, 2 },
			{ 5,  4, 6, 1, 6, 1, 6, 0, 5, 0, 5, 0, 3, 0, 3, 1, 2, 1, 2, 4, 2, 4, 2, 4, 7, 4, 7, 3, 8, 3, 8, 1, 8, 1, 8, 0, 7 },
			{ 5,  0, 0, 0, 6, 0, 2, 3, 2, 3, 2, 4, 3, 4, 3, 4, 6 },
			{ 1,  0, 0, 0, 0, 0, 2, 0, 6 },
			{ 2,  1, 0, 1, 0, 1, 2, 1, 8, 1, 8,  0, 8 },
			{ 4,  0, 0, 0, 6, 0, 4, 2, 4, 2, 4, 2, 3, 2, 3, 3, 2, 2, 4, 3, 5, 3, 5, 3, 6 },
			{ 1,  0, 0, 0, 6 },
			{ 7,  0, 6, 0, 2, 0, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 6, 3, 3, 4, 2, 4, 2, 5, 2, 5, 2, 6, 3, 6, 3, 6, 6 },
			{ 5,  0, 6, 0, 2, 0, 2, 3, 2, 3, 2, 4, 3, 4, 3, 4, 6 },
			{ 5,  1, 2, 3, 2, 3, 2, 4, 3, 4, 3, 4, 5, 4, 5, 3, 6, 3, 6, 1, 6, 1, 6, 0, 5, 0, 5, 0, 3, 0, 3, 1, 2 },
			{ 5,  0, 2, 3, 2, 3, 2, 4, 3, 4, 3, 4, 5, 4, 5, 3, 6, 3, 6, 0, 6, 0, 2, 0, 8 },
			{ 5,  1, 2, 4, 2, 4, 2, 4, 8, 4, 6, 1, 6, 1, 6, 0, 5, 0, 5, 0, 3, 0, 3, 1, 2 },
			{ 3,  0, 2, 2, 2, 0, 2, 0, 6 },
			{ 4,  3, 2, 1, 2, 1, 2, 0, 3, 0, 3, 1, 4, 1, 4, 2, 4, 2, 4, 3, 5, 3, 5, 2,                    6, 2, 6, 0, 6 },
			{ 3,  1, 0, 1, 6, 1, 6, 2, 6, 0, 2, 2, 2 },
			{ 5,  0, 2, 0, 5, 0, 5, 1, 6, 1, 6, 4, 6, 4, 6, 4, 2 },
			{ 3,  0, 2, 0, 5, 0, 5, 1, 6, 1, 6, 2, 5, 2, 5, 2, 2 },
			{ 7,  0, 2, 1, 3, 1, 3, 1, 4, 1, 4, 2, 5, 2, 5, 2, 6, 2, 5, 3, 4, 3, 4, 3,                    2, 3, 4, 4, 5, 4, 5, 4, 6, 4, 5, 5, 4, 5, 4, 5, 3, 5, 3, 6, 2 },
			{ 4,  0, 2, 1, 3, 1, 3, 2, 5, 2, 5, 3, 6, 3, 2, 2, 3, 2, 3, 1, 5, 1, 5, 0, 6 },
			{ 5,  0, 2, 1, 3, 1, 3, 1, 5, 1, 5, 2, 6, 2, 6, 2, 7, 2, 7, 1, 8, 1, 8, 0, 8,                    2, 6, 3, 5, 3, 5, 3, 3, 3, 3, 4, 2 },
			{ 4,  0, 2, 3, 2, 3, 2, 0, 5, 0, 5, 0, 6, 0, 6, 3, 6 },
			{ 5,  2, 0, 1, 1, 1, 1, 1, 4, 1, 4, 0, 5, 0, 5, 0, 6, 2, 0, 3, 1, 3, 1, 3,                    4, 3, 4, 4, 5, 4, 5, 4, 6, 1, 4, 3, 4 },
			{ 5,  0, 0, 3, 0, 3, 0, 4, 1, 4, 1, 4, 2, 4, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4,                    5, 4, 5, 3, 6, 3, 6, 0, 6, 0, 6, 0, 0, 0, 3, 3, 3 },
			{ 5,  4, 1, 3, 0, 3, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 5, 0, 5, 1, 6, 1, 6, 3,                    6, 3, 6, 4, 5 },
			{ 5,  0, 0, 3, 0, 3, 0, 4, 1, 4, 1, 4, 5, 4, 5, 3, 6, 3, 6, 0, 6, 0, 6, 0,                    0 },
			{ 4,  0, 0, 0, 6, 0, 0, 3, 0, 0, 3, 3, 3, 0, 6, 3, 6 },
			{ 4,  0, 0, 0, 6, 0, 0, 3, 0, 0, 3, 3, 3 },
			{ 5,  4, 1, 3, 0, 3, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 5, 0, 5, 1, 6, 1, 6, 3,                    6, 3, 6, 4, 5, 4, 5, 4, 3, 4, 3, 3, 3 },
			{ 5,  0, 0, 0, 6, 4, 0, 4, 6, 0, 3, 4, 3 },
			{ 1,  0, 0, 0, 6 },
			{ 4,  3, 0, 3, 5, 3, 5, 2, 6, 2, 6, 1, 6, 1, 6, 0, 5 },
			{ 5,  0, 0, 0, 6, 4, 0, 1, 3, 1, 3, 0, 3, 2, 2, 3, 3, 3, 3, 3, 4, 3, 4,                    4, 5, 4, 5, 4, 6 },
			{ 4,  0, 0, 0, 6, 0, 6, 4, 6 },
			{ 5,  0, 6, 0, 0, 0, 0, 1, 1, 1, 1, 1, 3, 1, 3, 2, 4, 2, 4, 3, 3, 3, 3, 3,                    1, 3, 1, 4, 0, 4, 0, 4, 6, 2, 4, 2, 6 },
			{ 5,  0, 6, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 1, 2, 3, 4, 3, 4, 3, 5, 3, 5, 4,                    6, 4, 6, 4, 0 },
			{ 5,  1, 0, 3, 0, 3, 0, 4, 1, 4, 1, 4, 5, 4, 5, 3, 6, 3, 6, 1, 6, 1, 6, 0, 5,                    0, 5, 0, 1, 0, 1, 1, 0 },
			{ 4,  0, 6, 0, 0, 0, 0, 2, 0, 2, 0, 3, 1, 3, 1, 3, 2, 3, 2, 2, 3, 2, 3, 0, 3 },
			{ 5,  1, 0, 3, 0, 3, 0, 4, 1, 4, 1, 4, 5, 4, 5, 3, 6, 3, 6, 1, 6, 1, 6, 0, 5,                    0, 5, 0, 1, 0, 1, 1, 0, 2, 4, 3, 5, 3, 5, 3, 6, 3, 6, 4, 7 },
			{ 5,  0, 6, 0, 0, 0, 0, 3, 0, 3, 0, 4, 1, 4, 1, 4, 2, 4, 2, 3, 3, 3, 3, 3,                    5, 3, 5, 4, 6, 3, 3, 0, 3 },
			{ 4,  3, 1, 2, 0, 2, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 2, 0, 2, 1, 3, 1, 3, 2, 3,                    2, 3, 3, 4, 3, 4, 3, 5, 3, 5, 2, 6, 2, 6, 1, 6, 1, 6, 0, 5 },
			{ 5,  0, 0, 4, 0, 2, 0, 2, 6 },
			{ 5,  0, 0, 0, 5, 0, 5, 1, 6, 1, 6, 3, 6, 3, 6, 4, 5, 4, 5, 4, 0 },
			{ 5,  0, 0, 0, 2, 0, 2, 1, 3, 1, 3, 1, 5, 1, 5, 2, 6, 2, 6, 3, 5, 3, 5, 3, 3,                    3, 3, 4, 2, 4, 2, 4, 0 },
			{ 9,  0, 0, 0, 1, 0, 1, 1, 2, 1, 2, 1, 4, 1, 4, 2, 5, 2, 5, 2, 6, 2, 5, 3, 4,                    3, 4, 3, 2, 3, 2, 4, 1, 4, 1, 4, 0, 4, 1, 5, 2, 5, 2, 5, 4, 5, 4, 6, 5, 6,                    5, 6, 6, 6, 5, 7, 4, 7, 4, 7, 2, 7, 2, 8, 1, 8, 1, 8, 0 },
			{ 4,  0, 0, 0, 1, 0, 1, 1, 2, 1, 2, 2, 4, 2, 4, 3, 5, 3, 5, 3, 6, 3, 0, 3, 1,                    3, 1, 2, 2, 2, 2, 1, 4, 1, 4, 0, 5, 0, 5, 0, 6 },
			{ 5,  0, 0, 0, 1, 0, 1, 2, 3, 2, 3, 4, 1, 4, 1, 4, 0, 2, 3, 2, 6 },
			{ 4,  0, 0, 3, 0, 3, 0, 3, 1, 3, 1, 1, 3, 1, 3, 1, 4, 1, 4, 0, 5, 0, 5, 0,                    6, 0, 6, 3, 6 },
			// Text representation of special characters ('.'), (':'), ('\''), (' '), ('*') & ('#')
			{ 1,  0, 6, 0, 6 },
			{ 1,  0, 1, 0, 1, 0, 5, 0, 5 },
			{ 1,  0, 1, 0, 2 },
			{ 1 },
			{ 5,  0, 1, 4, 5, 0, 5, 4, 1, 2, 1, 2, 5 },
			{ 5,  0, 2, 4, 2, 0, 4, 4, 4, 1, 1, 1, 5, 3, 1, 3, 5 }
        };

    //---------------------------------------------------------------------------
    // Method Name: wrapText
    // Description:
    //  get arrays of lines containing words that are wrapped by pixels and carriage
    // return
    // Parameters:  <LI>font used to measure the text</LI>
    //              <LI>text to wrap</LI>
    //              <LI>maximum line width in pixels</LI>
    // Returns:     a Vector of the wrapped lines
    //---------------------------------------------------------------------------
    public static Vector wrapText(Font f,String s, int maxWidthInPixel)
    {
        // An empty string gives an empty Vector, since the loop never runs.
        Vector vector  = new Vector();

        // At the top of each pass, unprinted and printfrom both mark the start of the next line;
        // they differ only within a pass.
        int unprinted  = 0;
        int printfrom  = 0;
        int sl;

        int breakWord;

        int slength    = s.length();

        while( unprinted<slength )
        {
            sl = unprinted;
            breakWord  = -1;

            // Each test measures [unprinted, sl) before looking at charAt(sl). On a width exit,
            // the character at sl - 1 is the one that made the text too wide.
            for(; sl<slength && f.stringWidth(s.substring(unprinted, sl)) <= maxWidthInPixel ; ++sl)
            {
                if(s.charAt(sl) == ' ')
                {
                    breakWord = sl;
                }

                else if(s.charAt(sl) == '\n')
                {
                    breakWord = sl;
                    break;
                }
            }

            // The loop stops at sl == slength before measuring the final character, so the whole
            // remainder is measured again here. When no break is found, the cut falls at sl - 1,
            // the longest prefix measured to fit. A single character wider than the limit is still
            // taken alone, so every pass advances.
            if(sl == slength && f.stringWidth(s.substring(unprinted)) <= maxWidthInPixel)
            {
                // end of line, end of string
                unprinted = sl;
            }

            else if(breakWord == unprinted)
            {
                // the line starts at a break character, skip it
                ++unprinted;
            }

            else if(breakWord < unprinted)
            {
                // no break found: the word is very long, break it forcefully
                unprinted = sl - 1 > unprinted ? sl - 1 : sl;
            }

            else
            {
                // Cut at the last space that fits, or at the newline. The character itself is
                // dropped by the skip below.
                unprinted = breakWord;
            }

            // printfrom - unprinted gives you the string
            String line = s.substring(printfrom, unprinted);

            printfrom = unprinted;

            // skip the space or line break that ended this line
            if( slength > printfrom
                    && ( s.charAt(printfrom) == ' '
                      || s.charAt(printfrom) == '\n')
                    )
            {
                 // Both positions skip exactly one break character, so it lands in neither line. A
                 // second space or newline starts the next pass at a break and comes back as a
                 // one-character line; a blank line between two newlines is returned as "\n".
                 unprinted++;
                 printfrom++;
            }

            vector.addElement(line);

        }

        return vector;

    }// end of wrapText


    /***************************************************************************
     *  Method Name: reset()
     *  Description: Resets the font scale.
     **************************************************************************/
    public static void reset()
    {
        // 16 is one in the sixteenths used by every >> 4 below.
        fontScale = 1 << 4;
    }


    /***************************************************************************
     *  Method Name: setFontScale(int scale)
     *  Description: Sets the font scale
     *
     *  Parameters:  <LI>scale - the scale value to set
     **************************************************************************/
    public static void setFontScale(int scale)
    {
        // The scale is in sixteenths: 16 draws the matrix at one pixel per unit, 32 doubles it and
        // 8 halves it. Each width and coordinate is multiplied and then shifted right by 4, so
        // fractions truncate per value; at 24 a glyph width of 3 becomes 72 >> 4 = 4.
        fontScale = scale;
    }


    /***************************************************************************
     *  Method Name: getFontHeight()
     *  Description: Gets the font height for the current font scale.
     *
     *  Returns:     The height of the font in pixels.
     **************************************************************************/
    public static int getFontHeight()
    {
        // 7 * 16 >> 4 = 7 at the default scale, 14 at 32. Strokes of g, j, p, q and y reach row 8,
        // below this height.
        return (MATRIX_HEIGHT * fontScale) >> 4;
    }


    //---------------------------------------------------------------------------
    // Method Name: stringWidth | numberWidth
    // Description: Determines the pixel width of a string or number.
    //
    // Parameters:  <LI>string to evaluate</LI>
    //              <LI>number to evaluate</LI>
    //
    // Returns:     a number representing the pixel width of the text
    //---------------------------------------------------------------------------
    public static int stringWidth(Graphics g, String str)
    {
        int result = 0;
    	int textLength = str.length();

    	for(int j = 0; j < textLength; j++)
        {
			// The spacer is added only once some width has been counted, so no gap follows the
			// last glyph and a leading character without a glyph adds nothing.
			if(result != 0) { result += 1; } // include a spacer

			// indexOf gives the glyphStrokes row; a character outside the lookup string gives -1
			// and adds no glyph width.
			int glyphIndex;

			// strip the glyph width and apply to total width of the string
			if((glyphIndex = "0123456789()abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.:' *#".indexOf( str.charAt(j) )) != -1)
			{ result += (glyphStrokes[glyphIndex][0] * fontScale) >> 4; }
		}

        return result;
    }

    public static int numberWidth(Graphics g, int number)
    {
        int result = 0;

        // The do-while gives 0 one digit. A negative number gives a negative remainder, which is
        // not a valid row of glyphStrokes.
        do
        {
            // Each digit adds its width plus a one-pixel spacer: 12 at scale 16 gives (5 + 1) + (3
            // + 1) = 10.
            result += ((glyphStrokes[number % 10][0] * fontScale) >> 4) + 1;
            number /= 10;
        }
        while(0 != number);

        // Drop the spacer after the last digit, so 12 measures 9, matching stringWidth("12").
        return result - 1;
    }


    //---------------------------------------------------------------------------
    // Method Name: drawNumber | drawString
    // Description: Draws a number or string.
    //
    // Parameters:  <LI>graphics context</LI>
    //              <LI>start location on the screen to draw</LI>
    //              <LI>number or string to draw</LI>
    //---------------------------------------------------------------------------
    public static void drawNumber(Graphics g, short x, short y, int sint)
    {
        // Digits come out of % 10 ones first, so drawing starts at the right edge and moves left.
        // The most significant digit starts back at the original x, the same span drawString gives
        // the decimal text: 12 at scale 16 places '2' at x + 4 and '1' at x.
        int textLength = numberWidth(g, sint);
    	// draw the characters right justified so that we get to draw the ones column last
        x += textLength;

        do
        {
            int glyphIndex = sint % 10;
			sint /= 10;

            byte[] curGlyph = glyphStrokes[glyphIndex];
            x -= (curGlyph[0] * fontScale) >> 4; // need to account for each glyph width
            short startIndex = x;

            // startIndex holds this digit's left edge while x moves on.
            for(int j =  1, jEnd = curGlyph.length; j < jEnd; j += 4)
            {
				g.drawLine(startIndex + ((curGlyph[j  ] * fontScale) >> 4),
						   y          + ((curGlyph[j+1] * fontScale) >> 4),
						   startIndex + ((curGlyph[j+2] * fontScale) >> 4),
						   y          + ((curGlyph[j+3] * fontScale) >> 4));
            }

			// One-pixel spacer, the same +1 per digit counted in numberWidth.
			--x; // move on to the next glyph
        }
        while(0 != sint);
    }

    public static void drawString(Graphics g, int x, int y, String str)
    {
        int textLength = str.length();

        for(int j = 0; j < textLength; j++)
        {
			int glyphIndex;

			// draw the characters with a space between each character if they exist
			if((glyphIndex = "0123456789()abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.:' *#".indexOf( str.charAt(j))) != -1)
			{
				byte[] curGlyph = glyphStrokes[glyphIndex];
				// Strokes are groups of four bytes from index 1. A stroke with equal endpoints
				// marks a single point, as in '.', and the space row holds only its width.
				for(int k =  1, kEnd = curGlyph.length; k < kEnd; k += 4)
				{
					g.drawLine(x + (( curGlyph[k  ] * fontScale) >> 4),
							   y + ((curGlyph[k+1] * fontScale) >> 4),
							   x + ((curGlyph[k+2] * fontScale) >> 4),
							   y + ((curGlyph[k+3] * fontScale) >> 4));
				}

				x += (curGlyph[0] * fontScale) >> 4; // need to account for each glyph width
			}

			// The advance also happens for characters without a glyph, so each one leaves a
			// one-pixel gap.
			++x; // move on to the next glyph
        }
    }
}
