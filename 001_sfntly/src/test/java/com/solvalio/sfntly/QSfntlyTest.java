/*
 * Checks the QSfntly helpers against fonts installed at fixed system paths. They cover loading by
 * path, by stream or by collection index, saving and reloading, cmap lookup, subsetting, hint
 * stripping, name lookup, scaled metrics, italic angle and style flags. Each test loads its own
 * Font, so tests share no state except the JVM default locale, which one test changes and
 * restores. The failure paths also check, through Linux /proc, that no file descriptor stays open
 * on the font afterwards.
 */
package com.solvalio.sfntly;

import static org.junit.Assert.*;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.core.HorizontalHeaderTable;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/**
 * Reads the fonts of Debian's fonts-dejavu-core, fonts-dejavu-extra and fonts-wqy-microhei.
 */
public class QSfntlyTest {

	private static final String DEJAVU  = "/usr/share/fonts/truetype/dejavu/";
	private static final String REGULAR = DEJAVU + "DejaVuSans.ttf";
	private static final String BOLD    = DEJAVU + "DejaVuSans-Bold.ttf";
	private static final String OBLIQUE = DEJAVU + "DejaVuSans-Oblique.ttf";
	private static final String WQY     = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc";

	/**
	 * Index -1 picks the first font, so a .ttc yields its font 0. With false, a load failure
	 * throws instead of returning null, as the index tests below show.
	 */
	private static Font load( String path ) throws Exception {
		return QSfntly.loadFont( path, -1, false );
	}

	/**
	 * Passes false for hint stripping so that only glyph subsetting is tested. The varargs become
	 * a set, so a repeated character counts once.
	 */
	private static Font subsetOf( Font font, Character... chars ) throws Exception {
		return QSfntly.subsetFont( font, false, new HashSet<Character>( Arrays.asList( chars ) ) );
	}

	// Counts the file descriptors of this process that are open on the file (Linux /proc).
	private static int openHandles( String path ) throws Exception {
		int count = 0;
		// Each entry of /proc/self/fd is a symbolic link to the file its descriptor has open.
		// toRealPath resolves the argument to that same form so that the two can match.
		for ( File fd : new File( "/proc/self/fd" ).listFiles() ) {
			try {
				if ( Files.readSymbolicLink( fd.toPath() ).equals( Paths.get( path ).toRealPath() ) )
					count++;
			} catch ( IOException e ) {
				// the descriptor was closed while listing
			}
		}
		return count;
	}

	@Test
	public void loadsFontByPathAndByStream() throws Exception {
		assertEquals( "DejaVuSans", QSfntly.getPSName( load( REGULAR ), false ) );
		FileInputStream fis = new FileInputStream( REGULAR );
		// The stream is closed on the next line and the glyph count is queried after that, so
		// loading must already have read all it needs.
		Font font = QSfntly.loadFont( fis, -1, false );
		fis.close();
		assertEquals( Integer.valueOf( 6253 ), QSfntly.getNumGlyphs( font ) );
	}

	@Test
	public void loadsCollectionAndFontByIndex() throws Exception {
		// The collection holds two fonts, so 0 and 1 are the valid indices. Loading index 1 on its
		// own must give the same font as the second array entry.
		Font[] fonts = QSfntly.loadFontColl( WQY );
		assertEquals( 2, fonts.length );
		assertEquals( "WenQuanYiMicroHeiMono", QSfntly.getPSName( fonts[ 1 ], false ) );
		assertEquals( "WenQuanYiMicroHeiMono", QSfntly.getPSName( QSfntly.loadFont( WQY, 1, false ), false ) );
	}

	@Test
	public void indexPastTheEndFailsOrGivesNull() throws Exception {
		// Index 2 is one past the last font. With the flag true the result is null; with false the
		// message below is expected word for word.
		assertNull( QSfntly.loadFont( WQY, 2, true ) );
		try {
			QSfntly.loadFont( WQY, 2, false );
			fail();
		} catch ( Exception e ) {
			assertEquals( "FontIndex not found in loaded font.", e.getMessage() );
		}
		// Both failed loads must have released the file.
		assertEquals( 0, openHandles( WQY ) );
	}

	@Test
	public void truncatedCollectionFailsAndIsClosed() throws Exception {
		Path broken = Files.createTempFile( "broken", ".ttc" );
		// Keeps only the first 1000 bytes of the collection, so parsing is expected to run past
		// the end of the data.
		Files.write( broken, Arrays.copyOf( Files.readAllBytes( Paths.get( WQY ) ), 1000 ) );
		try {
			QSfntly.loadFontColl( broken.toString() );
			fail();
		} catch ( IndexOutOfBoundsException e ) {
			// Checked inside the catch while the temp file still exists, because toRealPath needs
			// the file and the finally block deletes it.
			assertEquals( 0, openHandles( broken.toString() ) );
		} finally {
			Files.delete( broken );
		}
	}

	@Test
	public void savedFontLoadsBack() throws Exception {
		Font font = load( REGULAR );
		// Round trip: the saved bytes are parsed again, and both the glyph count and the whole
		// Unicode map must match the original.
		byte[] bytes = QSfntly.saveFontToStream( font ).toByteArray();
		Font back = QSfntly.loadFont( new ByteArrayInputStream( bytes ), -1, false );
		assertEquals( QSfntly.getNumGlyphs( font ), QSfntly.getNumGlyphs( back ) );
		assertEquals( QSfntly.getUnicodeCMapTable( font ), QSfntly.getUnicodeCMapTable( back ) );
	}

	@Test
	public void unicodeCMapHoldsOnlyMappedCharacters() throws Exception {
		Map<Character, Integer> cmap = QSfntly.getUnicodeCMapTable( load( REGULAR ) );
		// 36 is the glyph id of 'A' here. A character the font lacks is absent from the map, not
		// mapped to some glyph.
		assertEquals( Integer.valueOf( 36 ), cmap.get( 'A' ) );
		assertFalse( cmap.containsKey( '\u4E2D' ) );
	}

	@Test
	public void subsetKeepsGivenCharactersAndDropsNames() throws Exception {
		Font subset = subsetOf( load( REGULAR ), 'A', 'b' );
		// Two characters give three glyphs, so the subset keeps one glyph besides those requested,
		// yet the map lists only the two characters.
		assertEquals( Integer.valueOf( 3 ), QSfntly.getNumGlyphs( subset ) );
		assertEquals( new HashSet<Character>( Arrays.asList( 'A', 'b' ) ),
		              QSfntly.getUnicodeCMapTable( subset ).keySet() );
		// The missing 'name' table is what the name-failure test below relies on.
		assertNull( subset.getTable( Tag.name ) );
	}

	@Test
	public void stripHintsAloneDropsInstructionTables() throws Exception {
		Font font = load( REGULAR );
		assertNotNull( font.getTable( Tag.fpgm ) );
		// A null character set with stripping on keeps every glyph and drops only the instruction
		// tables fpgm, prep and cvt.
		Font stripped = QSfntly.subsetFont( font, true, null );
		assertNull( stripped.getTable( Tag.fpgm ) );
		assertNull( stripped.getTable( Tag.prep ) );
		assertNull( stripped.getTable( Tag.cvt ) );
		assertEquals( QSfntly.getNumGlyphs( font ), QSfntly.getNumGlyphs( stripped ) );
		// With nothing to strip and no characters given, the same Font object comes back, not a
		// copy.
		assertSame( font, QSfntly.subsetFont( font, false, null ) );
	}

	@Test
	public void readsNames() throws Exception {
		Font font = load( BOLD );
		assertEquals( "DejaVu Sans Bold", QSfntly.getFullName( font, false ) );
		assertEquals( "DejaVu Sans", QSfntly.getFamilyName( font, false ) );
		assertEquals( "DejaVuSans-Bold", QSfntly.getPSName( font, false ) );
		// Expected in the order family, full name, PostScript name.
		assertEquals( Arrays.asList( "DejaVu Sans", "DejaVu Sans Bold", "DejaVuSans-Bold" ),
		              QSfntly.getNameList( font, false ) );
	}

	@Test
	public void fontWithoutNameTableGivesNullOrFails() throws Exception {
		Font subset = subsetOf( load( REGULAR ), 'A' );
		// With the flag true, a missing 'name' table gives null for both the single name and the
		// list; with false the lookup throws.
		assertNull( QSfntly.getFullName( subset, true ) );
		assertNull( QSfntly.getNameList( subset, true ) );
		try {
			QSfntly.getPSName( subset, false );
			fail();
		} catch ( Exception e ) {
			assertEquals( "Font doesn't have 'name' table.", e.getMessage() );
		}
	}

	@Test
	public void prefersNameInDefaultLocaleLanguage() throws Exception {
		Font font = load( WQY );
		// The default locale is JVM-wide, so it is restored in finally to keep other tests from
		// running under CHINA.
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault( Locale.CHINA );
			// Under this locale, the full name must be the record in the locale's language rather
			// than the English one.
			assertEquals( "\u6587\u6CC9\u9A7F\u5FAE\u7C73\u9ED1", QSfntly.getFullName( font, false ) );
		} finally {
			Locale.setDefault( saved );
		}
	}

	@Test
	public void readsMetricsAt1000UnitsPerEm() throws Exception {
		Font font = load( REGULAR );
		int unitsPerEm = QSfntly.getUnitsPerEm( font );
		// The metrics below are reported per 1000 units, so a full em of 2048 font units would
		// read as 1000.
		assertEquals( 2048, unitsPerEm );
		// Rectangle takes x, y, width and height, so the box spans x from -1021 to 1793 and y from
		// -463 to 1232.
		assertEquals( new Rectangle( -1021, -463, 2814, 1695 ), QSfntly.getFontBBox( font ) );
		assertEquals( Integer.valueOf( 928 ), QSfntly.getHheaAscender( font, unitsPerEm ) );
		// The hhea descender keeps its negative sign, while the OS/2 win descent below comes back
		// as a positive 236.
		assertEquals( Integer.valueOf( -236 ), QSfntly.getHheaDescender( font, unitsPerEm ) );
		assertEquals( Integer.valueOf( 0 ), QSfntly.getHheaLineGap( font, unitsPerEm ) );
		assertEquals( Integer.valueOf( 1874 ), QSfntly.getHheaMaxWidth( font, unitsPerEm ) );
		assertEquals( Integer.valueOf( 600 ), QSfntly.getMissingWidth( font, unitsPerEm ) );
		// The first four advance widths. The first of them equals the missing width of 600.
		assertEquals( Arrays.asList( 600, 0, 333, 318 ), QSfntly.getHWidths( font, unitsPerEm, 4 ) );
		assertEquals( Integer.valueOf( 400 ), QSfntly.getFontWeight( font ) );
		assertEquals( Integer.valueOf( 760 ), QSfntly.getOs2TypoAscender( font, unitsPerEm ) );
		assertEquals( Integer.valueOf( -240 ), QSfntly.getOs2TypoDescender( font, unitsPerEm ) );
		assertEquals( Integer.valueOf( 200 ), QSfntly.getOs2TypoLineGap( font, unitsPerEm ) );
		assertEquals( Integer.valueOf( 928 ), QSfntly.getOs2WinAscent( font, unitsPerEm ) );
		assertEquals( Integer.valueOf( 236 ), QSfntly.getOs2WinDescent( font, unitsPerEm ) );
	}

	@Test
	public void xAndCapHeightNeedOs2Version2() throws Exception {
		// DejaVu's OS/2 table is version 1, wqy-microhei's version 3.
		assertEquals( Integer.valueOf( -1 ), QSfntly.getOs2XHeight( load( REGULAR ), 2048 ) );
		// Below OS/2 version 2 these fields do not exist, so -1 is returned, and 2048 is passed
		// directly as the units per em.
		assertEquals( Integer.valueOf( -1 ), QSfntly.getOs2CapHeight( load( REGULAR ), 2048 ) );
		Font font = load( WQY );
		// Read from the font rather than hard-coded, since it comes from a different file.
		int unitsPerEm = QSfntly.getUnitsPerEm( font );
		assertEquals( Integer.valueOf( 536 ), QSfntly.getOs2XHeight( font, unitsPerEm ) );
		assertEquals( Integer.valueOf( 714 ), QSfntly.getOs2CapHeight( font, unitsPerEm ) );
	}

	/**
	 * atan(19/100) ≈ 0.18776 rad ≈ 10.758 degrees. The result is negative for a rightward lean,
	 * and the tolerance is 0.001.
	 */
	@Test
	public void italicAngleFollowsHheaCaret() throws Exception {
		// Caret rise 100 and run 19 lean right by 10.76 degrees.
		assertEquals( -10.758, QSfntly.getItalicAngle( load( OBLIQUE ) ), 0.001 );
	}

	@Test
	public void italicAngleFromPostIsFixedPointDegrees() throws Exception {
		// With an upright caret the angle comes from 'post', which holds -11 degrees as 16.16 Fixed.
		FileInputStream fis = new FileInputStream( OBLIQUE );
		// A builder is used so that the hhea caret can be edited before a Font is built from it.
		Font.Builder builder = FontFactory.getInstance().loadFontsForBuilding( fis )[ 0 ];
		fis.close();
		HorizontalHeaderTable.Builder hhea = (HorizontalHeaderTable.Builder)builder.getTableBuilder( Tag.hhea );
		hhea.setCaretSlopeRun( 0 );
		hhea.setCaretSlopeRise( 1 );
		// -11 stored as 16.16 Fixed is -11 × 65536 = -720896, and dividing by 65536 gives exactly
		// -11, hence the zero tolerance.
		assertEquals( -11.0, QSfntly.getItalicAngle( builder.build() ), 0.0 );
	}

	@Test
	public void readsStyleFlags() throws Exception {
		Font regular = load( REGULAR );
		Font bold = load( BOLD );
		Font oblique = load( OBLIQUE );
		assertFalse( QSfntly.isBold( regular ) );
		assertFalse( QSfntly.isItalic( regular ) );
		assertTrue( QSfntly.isBold( bold ) );
		assertFalse( QSfntly.isItalic( bold ) );
		assertTrue( QSfntly.isItalic( oblique ) );
		assertFalse( QSfntly.isBold( oblique ) );
		assertTrue( QSfntly.isOutlineFont( regular ) );
		// wqy-microhei allows editable embedding (fsType bit 3).
		assertEquals( Integer.valueOf( 8 ), QSfntly.getEmbedFlags( load( WQY ) ) );
	}
}
