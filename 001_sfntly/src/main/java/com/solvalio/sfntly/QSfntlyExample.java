/*
 * Loads one font from a file or a collection, prints its names, metrics and style flags, and looks
 * up the glyph of each character of the given text. It then writes a subset that keeps just those
 * characters and drops the hinting. Every query and the subset start from the one Font that
 * loading returns. The subset is built in memory and then copied to the output file in one step.
 */
package com.solvalio.sfntly;

import com.google.typography.font.sfntly.Font;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Prints what QSfntly reads from a font, then writes a hint-stripped subset of it for a text.
 * Arguments: font path, index into a .ttc (-1 for the first font), text, output path.
 */
public class QSfntlyExample {

	public static void main( String[] args ) throws Exception {
		if ( args.length != 4 ) {
			System.out.println( "Usage: QSfntlyExample <font file> <index, -1 for the first> <text> <output file>" );
			System.exit( 2 );
		}
		Font font = QSfntly.loadFont( args[ 0 ], Integer.valueOf( args[ 1 ] ), false );
		if ( font == null )
			throw new Exception( "Could not load " + args[ 0 ] );
		// Read once, then passed to each metric call that asks for it.
		int unitsPerEm = QSfntly.getUnitsPerEm( font );
		System.out.println( "Full name:       " + QSfntly.getFullName( font, true ) );
		System.out.println( "Family name:     " + QSfntly.getFamilyName( font, true ) );
		System.out.println( "PostScript name: " + QSfntly.getPSName( font, true ) );
		System.out.println( "Units per em:    " + unitsPerEm );
		System.out.println( "Font bbox:       " + QSfntly.getFontBBox( font ) );
		System.out.println( "Ascender:        " + QSfntly.getHheaAscender( font, unitsPerEm ) );
		System.out.println( "Descender:       " + QSfntly.getHheaDescender( font, unitsPerEm ) );
		System.out.println( "Italic angle:    " + QSfntly.getItalicAngle( font ) );
		System.out.println( "Weight:          " + QSfntly.getFontWeight( font ) );
		System.out.println( "Bold:            " + QSfntly.isBold( font ) );
		System.out.println( "Italic:          " + QSfntly.isItalic( font ) );

		Map<Character, Integer> cmap = QSfntly.getUnicodeCMapTable( font );
		// LinkedHashSet drops repeated characters and keeps the order in which they first appear,
		// so "abca" becomes the subset a, b, c.
		Set<Character> chars = new LinkedHashSet<Character>();
		// toCharArray yields UTF-16 units, so a character outside the Basic Multilingual Plane
		// arrives as two surrogates, each looked up on its own. An unmapped character prints null.
		for ( char ch : args[ 2 ].toCharArray() ) {
			System.out.println( "Glyph of '" + ch + "':    " + cmap.get( ch ) );
			chars.add( ch );
		}

		Font subset = QSfntly.subsetFont( font, true, chars );
		// The whole font is serialized to memory first, so size() below is the exact number of
		// bytes written.
		ByteArrayOutputStream os = QSfntly.saveFontToStream( subset );
		FileOutputStream fos = new FileOutputStream( args[ 3 ] );
		os.writeTo( fos );
		fos.close();
		System.out.println( "Wrote " + os.size() + " bytes to " + args[ 3 ] );
		System.out.println( "Subset glyphs:   " + QSfntly.getNumGlyphs( subset ) );
	}
}
