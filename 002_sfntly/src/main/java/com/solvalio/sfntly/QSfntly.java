/*
 * Static helpers over the sfntly library that load fonts from a file or stream, serialize them to
 * an in-memory buffer, subset and strip hints, and read names and metrics. A single FontFactory,
 * created on first use, is shared by loading, saving and subsetting. Fonts are passed around as
 * Object and cast to Font on entry. Most metric getters scale font units to a 1000-unit em as
 * round(1000 * value / unitsPerEm), and several take unitsPerEm from the caller, which
 * getUnitsPerEm can supply. A missing table either throws, yields null when allowFail is set, or
 * yields a sentinel such as 0 or -1, depending on the method.
 */
package com.solvalio.sfntly;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.Font.PlatformId;
import com.google.typography.font.sfntly.Font.UnicodeEncodingId;
import com.google.typography.font.sfntly.Font.WindowsEncodingId;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.math.Fixed1616;
import com.google.typography.font.sfntly.table.core.CMap;
import com.google.typography.font.sfntly.table.core.CMapTable;
import com.google.typography.font.sfntly.table.core.CMapTable.CMapId;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;
import com.google.typography.font.sfntly.table.core.MaximumProfileTable;
import com.google.typography.font.sfntly.table.core.NameTable;
import com.google.typography.font.sfntly.table.core.NameTable.NameEntry;
import com.google.typography.font.sfntly.table.core.NameTable.NameId;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.sfntly.table.core.PostScriptTable;
import com.google.typography.font.tools.sfnttool.GlyphCoverage;
import com.google.typography.font.tools.subsetter.HintStripper;
import com.google.typography.font.tools.subsetter.RenumberingSubsetter;
import com.google.typography.font.tools.subsetter.Subsetter;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QSfntly {
	/**
	 * Created on first use by getFontFactory and then reused by every load, save and subset call.
	 */
	private static FontFactory _fontFactory;
	
	/**
	 * The try-with-resources block closes the file after loading, including when loading throws.
	 */
	public static Font loadFont (String fontFilePath, Integer fontIndex, Boolean allowFail) throws Exception {
		try (FileInputStream fis = new FileInputStream (fontFilePath)) {
			return loadFont (fis, fontIndex, allowFail);
		}
	}
	
	/**
	 * A fontIndex of -1 picks the first font; any other index selects that font in a collection.
	 * For a collection of 3 fonts, index 2 returns the third font, while index 3 returns null when
	 * allowFail is true and otherwise throws.
	 */
	public static Font loadFont (InputStream fis, Integer fontIndex, Boolean allowFail) throws Exception {
		FontFactory fontFactory = getFontFactory ();
		
		Font [] fontArray = fontFactory.loadFonts (fis);
		Font sfnt = null;
		
		if (fontArray.length == 0) {
			if (allowFail == true)
				return null;
			
			throw new Exception ("Could not load FilePath as TrueType font.");
		}
		
		if (fontIndex != -1) {
			if (fontIndex >= fontArray.length) {
				if (allowFail == true)
					return null;
				
				throw new Exception ("FontIndex not found in loaded font.");
			}
			
			sfnt = fontArray [fontIndex];
		} else
			sfnt = fontArray [0];
	
		return sfnt;
	}
	
	/**
	 * Loads every font in a file, returning null rather than an empty array when none load; errors
	 * from opening the file still propagate.
	 */
	public static Font [] loadFontColl (String fontCollPath) throws Exception {
		try (FileInputStream fis = new FileInputStream (fontCollPath)) {
			FontFactory fontFactory = getFontFactory ();
			
			Font [] fontArray = fontFactory.loadFonts (fis);
			
			if (fontArray.length == 0) {
				return null;
			}
			
			return fontArray;
		}
	}
	
	/**
	 * Serializes the whole font into a memory buffer, so the caller can take the bytes with
	 * toByteArray.
	 */
	public static ByteArrayOutputStream saveFontToStream (Object sfnt1) throws IOException {
		Font sfnt = (Font) sfnt1;
		ByteArrayOutputStream os = new ByteArrayOutputStream ();
		FontFactory fontFactory = getFontFactory ();
		
		fontFactory.serializeFont (sfnt, os);	
		return os;
	}
	
	private static FontFactory getFontFactory () {
		if (_fontFactory == null) {
			_fontFactory = FontFactory.getInstance ();
		}
		
		return _fontFactory;
	}
	
	/**
	 * Looks up cmaps in the order Windows BMP, Windows Symbol, then Unicode 2.0 BMP, and uses the
	 * first one present.
	 */
	public static Map<Character, Integer> getUnicodeCMapTable (Object sfnt1) throws Exception {
		Font sfnt = (Font) sfnt1;	
		CMapTable cmapTable = (CMapTable) sfnt.getTable (Tag.cmap);
		
		if (cmapTable == null)
			throw new Exception ("Font doesn't contain 'cmap' table.");
		
		CMap ucCmap = cmapTable.cmap (CMapId.WINDOWS_BMP);
		
		if (ucCmap == null)
			ucCmap = cmapTable.cmap (CMapId.getInstance (PlatformId.Windows.value (), WindowsEncodingId.Symbol.value ()));
		
		if (ucCmap == null)
			ucCmap = cmapTable.cmap (CMapId.getInstance (PlatformId.Unicode.value (), UnicodeEncodingId.Unicode2_0_BMP.value ()));
		
		if (ucCmap == null)
			throw new Exception ("Could not find Unicode 'cmap' table in font.");
		
		Map<Character, Integer> gidMap = new HashMap<Character, Integer> ();
		// The counter is an int because the bound 0xFFFF is inclusive: a char counter would wrap
		// to 0 and never stop. Only BMP code points are probed, 65536 lookups per call.
		for (int chVal=0; chVal <= 0xFFFF; chVal++) {
			Integer gid = ucCmap.glyphId (chVal);
			
			// Glyph 0 is the missing-glyph slot, so the map holds only characters the font
			// actually maps.
			if (gid != 0) {
				gidMap.put (new Character ((char) chVal), gid);
			}
		}
		
		return gidMap;
	}
	
	/**
	 * Glyph subsetting runs first when a subset is given, and hint stripping then runs on that
	 * result, so the two steps compose in that order.
	 */
	public static Font subsetFont (Object sfnt1, Boolean stripHints, Set<Character> subset) throws IOException {
		Font sfnt = (Font) sfnt1;
		// If subset is null and stripHints is false, the input font object itself is returned.
		Font newFont = sfnt;
		FontFactory sfntFactory = getFontFactory ();
		
		boolean symbol = false;		
		OS2Table os2Table = (OS2Table) sfnt.getTable(Tag.OS_2);
		
		if (os2Table != null) {
			// A first PANOSE byte of 5 selects the Windows Symbol cmap for the output; any other
			// value, or a missing OS/2 table, selects Windows BMP.
			if (os2Table.panose()[0] == 5) {
				symbol = true;
			}
		}
		
		List<CMapId> cmapIds = new ArrayList<CMapId>();
		if (symbol) {
			cmapIds.add(CMapId.getInstance(PlatformId.Windows.value (), WindowsEncodingId.Symbol.value ()));
		} else {
			cmapIds.add(CMapId.WINDOWS_BMP);
		}
		
		// A null subset skips glyph subsetting entirely, leaving only the optional hint stripping.
		if (subset != null) {
			Subsetter subsetter = new RenumberingSubsetter(newFont, sfntFactory);
			subsetter.setCMaps(cmapIds, 1);
						
			String subsetString = "";
			// GlyphCoverage takes a string, so the set's characters are concatenated; their order
			// does not matter for coverage.
			for (Character ch : subset)
				subsetString += ch;			
			List<Integer> subsetGlyphIds = GlyphCoverage.getGlyphCoverage(sfnt, subsetString);
			subsetter.setGlyphs(subsetGlyphIds);	
					
			// The subset lacks all of these tables, including 'name' and 'post', so the name
			// getters on the result return null or throw, and getItalicAngle can only use 'hhea'.
			Set<Integer> removeTables = new HashSet<Integer>();
			removeTables.add(new Integer(Tag.name));
			removeTables.add(new Integer(Tag.post));
			removeTables.add(new Integer(Tag.PCLT));
			removeTables.add(new Integer(Tag.DSIG));
			removeTables.add(new Integer(Tag.GDEF));
			removeTables.add(new Integer(Tag.GPOS));
			removeTables.add(new Integer(Tag.GSUB));
			removeTables.add(new Integer(Tag.JSTF));
			removeTables.add(new Integer(Tag.LTSH));
			removeTables.add(new Integer(Tag.VDMX));
			removeTables.add(new Integer(Tag.hdmx));
			removeTables.add(new Integer(Tag.kern));
			// 'mort' has no Tag constant, so its tag is built from its four ASCII bytes.
			removeTables.add(new Integer(Tag.intValue(new byte[]{'m','o','r','t'})));
			removeTables.add(new Integer(Tag.morx));
			
			subsetter.setRemoveTables(removeTables);	
			// subset() yields a builder; build() produces the new font that hint stripping, if
			// requested, then works on.
			newFont = subsetter.subset().build();	
		}
				
		if (stripHints) {
			Subsetter hintStripper = new HintStripper(newFont, sfntFactory);
			
			Set<Integer> removeTables = new HashSet<Integer>();
			removeTables.add(new Integer(Tag.fpgm));
			removeTables.add(new Integer(Tag.prep));
			// Removes the TrueType instruction tables together with 'hdmx', 'VDMX', 'LTSH' and
			// 'DSIG'; overlap with the subset list above is harmless because each is a set.
			removeTables.add(new Integer(Tag.cvt));
			removeTables.add(new Integer(Tag.hdmx));
			removeTables.add(new Integer(Tag.VDMX));
			removeTables.add(new Integer(Tag.LTSH));
			removeTables.add(new Integer(Tag.DSIG));
			
			hintStripper.setRemoveTables(removeTables);
			newFont = hintStripper.subset().build();
		}
		
		return newFont;
	}

	/**
	 * The glyph count from 'maxp' is the natural numGlyphs argument for getHWidths.
	 */
	public static Integer getNumGlyphs (Object sfnt1) throws Exception {
		Font sfnt = (Font) sfnt1;			
		MaximumProfileTable maxpTable = (MaximumProfileTable) sfnt.getTable (Tag.maxp);
		
		if (maxpTable == null)
			throw new Exception ("Font missing 'maxp' table");
		
		return maxpTable.numGlyphs();
	}
	
	/**
	 * Only the macStyle bits in 'head' are consulted; OS/2 style flags are not read.
	 */
	public static Boolean isItalic (Object sfnt1) {
		Font sfnt = (Font) sfnt1;
		FontHeaderTable head = (FontHeaderTable) sfnt.getTable (Tag.head);
		
		return head.macStyle().contains (FontHeaderTable.MacStyle.Italic);
	}

	public static Boolean isBold (Object sfnt1) {
		Font sfnt = (Font) sfnt1;
		FontHeaderTable head = (FontHeaderTable) sfnt.getTable (Tag.head);
		
		return head.macStyle().contains (FontHeaderTable.MacStyle.Bold);
	}

	/**
	 * Returns the OS/2 fsType embedding flags, or 0 when OS/2 is absent, which matches an fsType
	 * with no restriction bits set.
	 */
	public static Integer getEmbedFlags (Object sfnt1) {
		Font sfnt = (Font) sfnt1;						
		OS2Table os2Table = (OS2Table) sfnt.getTable (Tag.OS_2);
		
		if (os2Table != null)
			return os2Table.fsTypeAsInt ();
		
		return 0;
	}
	
	/**
	 * Returns the first name-ID 4 entry in table order whose decoded string is non-null, with no
	 * platform preference. Null is returned when no such entry exists, even when allowFail is
	 * false.
	 */
	public static String getFullName (Object sfnt1, Boolean allowFail) throws Exception {
		Font sfnt = (Font) sfnt1;
		NameTable nameTable = (NameTable) sfnt.getTable (Tag.name);
		
		if (nameTable == null) {
			if (allowFail == true)
				return null;
			
			throw new Exception ("Font doesn't have 'name' table.");
		}
		
		Iterator<NameEntry> nameItr = nameTable.iterator ();
		
		while (nameItr.hasNext ()) {
			NameEntry entry = nameItr.next ();
			NameId nameId = NameId.valueOf (entry.nameId ());
			
			if (nameId != NameTable.NameId.FullFontName)
				continue;
			
			String nameString = entry.name ();
			
			if (nameString != null)
				return nameString;
		}
		
		return null;
	}
	
	/**
	 * Same search as getFullName, for name ID 1.
	 */
	public static String getFamilyName (Object sfnt1, Boolean allowFail) throws Exception {
		Font sfnt = (Font) sfnt1;
		NameTable nameTable = (NameTable) sfnt.getTable (Tag.name);
		
		if (nameTable == null) {
			if (allowFail == true)
				return null;
			
			throw new Exception ("Font doesn't have 'name' table.");
		}
		
		Iterator<NameEntry> nameItr = nameTable.iterator ();
		
		while (nameItr.hasNext ()) {
			NameEntry entry = nameItr.next ();
			NameId nameId = NameId.valueOf (entry.nameId ());
			
			if (nameId != NameTable.NameId.FontFamilyName)
				continue;
			
			String nameString = entry.name ();
			
			if (nameString != null)
				return nameString;
		}
		
		return null;
	}
	
	/**
	 * Same search as getFullName, for name ID 6.
	 */
	public static String getPSName (Object sfnt1, Boolean allowFail) throws Exception {
		Font sfnt = (Font) sfnt1;
		NameTable nameTable = (NameTable) sfnt.getTable (Tag.name);
		
		if (nameTable == null) {
			if (allowFail == true)
				return null;
			
			throw new Exception ("Font doesn't have 'name' table.");
		}
		
		Iterator<NameEntry> nameItr = nameTable.iterator ();
		
		while (nameItr.hasNext ()) {
			NameEntry entry = nameItr.next ();
			NameId nameId = NameId.valueOf (entry.nameId ());
			
			if (nameId != NameTable.NameId.PostscriptName)
				continue;
			
			String nameString = entry.name ();
			
			if (nameString != null)
				return nameString;
		}
		
		return null;
	}
	
	/**
	 * Collects the distinct strings of name IDs 1, 4 and 6 in table order. A family name stored on
	 * both the Mac and Windows platforms, for example, appears once.
	 */
	public static List<String> getNameList (Object sfnt1, Boolean allowFail) throws Exception {
		Font sfnt = (Font) sfnt1;
		NameTable nameTable = (NameTable) sfnt.getTable (Tag.name);
		
		if (nameTable == null) {
			if (allowFail == true)
				return null;
			
			throw new Exception ("Font doesn't have 'name' table.");
		}
		
		List<String> nameList = new ArrayList<String> ();
		
		Iterator<NameEntry> nameItr = nameTable.iterator ();
		while (nameItr.hasNext ()) {
			NameEntry entry = nameItr.next ();
			NameId nameId = NameId.valueOf (entry.nameId ());
			
			if (nameId != NameTable.NameId.FullFontName && nameId != NameTable.NameId.FontFamilyName && nameId != NameTable.NameId.PostscriptName)
				continue;
			
			String nameString = entry.name ();			
			if (nameString == null || nameList.contains (nameString))
				continue;
			
			nameList.add (nameString);
		}
		
		return nameList;
	}
	
	/**
	 * Unlike the scaled getters, this returns raw font units from 'head'.
	 */
	public static Integer getUnitsPerEm (Object sfnt1) throws Exception {
		Font sfnt = (Font) sfnt1;
		FontHeaderTable head = (FontHeaderTable) sfnt.getTable (Tag.head);
		
		if (head == null)
			throw new Exception ("Font missing 'head' table");
		
		return head.unitsPerEm();
	}
	
	/**
	 * For example, with unitsPerEm 2048 and xMin -1361: 1000 * -1361 / 2048 = -664.55, which
	 * rounds to -665. The Rectangle's y is the bottom edge (yMin), and width and height come from
	 * the rounded corners, so it does not follow AWT's top-left convention.
	 */
	public static Rectangle getFontBBox (Object sfnt1) throws Exception {
		Font sfnt = (Font) sfnt1;
		FontHeaderTable head = (FontHeaderTable) sfnt.getTable (Tag.head);
		
		if (head == null)
			throw new Exception ("Font missing 'head' table");
			
		int unitsPerEm = head.unitsPerEm();
		int xMin = Math.round (1000f * head.xMin() / unitsPerEm);
		int yMin = Math.round (1000f * head.yMin() / unitsPerEm);
		int xMax = Math.round (1000f * head.xMax() / unitsPerEm);
		int yMax = Math.round (1000f * head.yMax() / unitsPerEm);
		
		return new Rectangle (xMin, yMin, xMax - xMin, yMax - yMin);
	}
	
	/**
	 * The caller's unitsPerEm is used as given. A value of 0 makes the float division infinite or
	 * NaN, which Math.round turns into Integer.MAX_VALUE or MIN_VALUE, or 0 for NaN.
	 */
	public static Integer getAscent (Object sfnt1, Integer unitsPerEm) throws Exception {
		Font sfnt = (Font) sfnt1;
		HorizontalHeaderTable hhea = (HorizontalHeaderTable) sfnt.getTable(Tag.hhea);
		
		if (hhea == null)
			throw new Exception ("Font missing 'hhea' table");
		
		return Math.round (1000f * hhea.ascender() / unitsPerEm);
	}
	
	/**
	 * The descender is normally negative and stays negative after scaling: -434 at 2048 units
	 * gives -211.9, which rounds to -212.
	 */
	public static Integer getDescent (Object sfnt1, Integer unitsPerEm) throws Exception {
		Font sfnt = (Font) sfnt1;
		HorizontalHeaderTable hhea = (HorizontalHeaderTable) sfnt.getTable(Tag.hhea);
		
		if (hhea == null)
			throw new Exception ("Font missing 'hhea' table");
		
		return Math.round (1000f * hhea.descender() / unitsPerEm);
	}
	
	/**
	 * Scales advanceWidthMax from 'hhea', the widest advance in the font.
	 */
	public static Integer getMaxWidth (Object sfnt1, Integer unitsPerEm) throws Exception {
		Font sfnt = (Font) sfnt1;
		HorizontalHeaderTable hhea = (HorizontalHeaderTable) sfnt.getTable(Tag.hhea);
		
		if (hhea == null)
			throw new Exception ("Font missing 'hhea' table");
		
		return Math.round (1000f * hhea.advanceWidthMax() / unitsPerEm);
	}
	
	/**
	 * Uses the advance of glyph 0, the missing glyph, as the width for unmapped characters.
	 */
	public static Integer getMissingWidth (Object sfnt1, Integer unitsPerEm) throws Exception {
		Font sfnt = (Font) sfnt1;
		HorizontalMetricsTable hmtx = (HorizontalMetricsTable) sfnt.getTable (Tag.hmtx);
		
		if (hmtx == null)
			throw new Exception ("Font missing 'hmtx' table");
		
		return Math.round (1000f * hmtx.hMetricAdvanceWidth(0) / unitsPerEm);
	}	
	
	/**
	 * Index g of the result is the scaled advance of glyph g, for glyph IDs 0 to numGlyphs-1. For
	 * example, 1229 at 2048 gives 600.1, which rounds to 600.
	 */
	public static ArrayList<Integer> getHWidths (Object sfnt1, Integer unitsPerEm, Integer numGlyphs) throws Exception {
		Font sfnt = (Font) sfnt1;
		HorizontalMetricsTable hmtx = (HorizontalMetricsTable) sfnt.getTable(Tag.hmtx);
		
		if (hmtx == null)
			throw new Exception ("Font missing 'hmtx' table");
		
		ArrayList<Integer> widths = new ArrayList<Integer>();
		
		for (int g=0; g < numGlyphs; g++) {
			int glyphWid = hmtx.advanceWidth(g);			
			int width = Math.round (1000f * glyphWid / unitsPerEm);			
			widths.add(new Integer (width));
		}
		
		return widths;
	}
	
	// Derives the angle from the caret slope in 'hhea', falling back to 'post'
	public static Double getItalicAngle (Object sfnt1) {
		Font sfnt = (Font) sfnt1;
		double italicAngle = 0;
		
		HorizontalHeaderTable hhea = (HorizontalHeaderTable) sfnt.getTable(Tag.hhea);		
		// An upright caret has run 0, which skips this branch. With rise 1000 and run 212, atan2
		// gives about 78.03 degrees, and subtracting 90 yields about -11.97, a negative angle for
		// a rightward slant.
		if (hhea != null && hhea.caretSlopeRun() != 0) {
			double angRad = Math.atan2(hhea.caretSlopeRise(), hhea.caretSlopeRun()); 
			italicAngle = Math.toDegrees(angRad) - 90;
		} else {
			PostScriptTable post = (PostScriptTable) sfnt.getTable(Tag.post);
			// The 'post' angle is stored as 16.16 fixed point and converted to a double; a zero
			// angle, or no 'hhea' slant and no 'post' table, leaves the result at 0.
			if (post != null && post.italicAngle() != 0) {
				italicAngle = Fixed1616.doubleValue (post.italicAngle());
			}
		}		
		
		return italicAngle;
	}
	
	/**
	 * Returns OS/2 usWeightClass, for example 400 for regular or 700 for bold, and 0 when the
	 * table is missing.
	 */
	public static Integer getFontWeight (Object sfnt1) {
		Font sfnt = (Font) sfnt1;
		OS2Table os2Table = (OS2Table) sfnt.getTable (Tag.OS_2);
		if (os2Table == null)
			return 0;
		
		return os2Table.usWeightClass();
	}
	
	public static Integer getCapHeight (Object sfnt1, Integer unitsPerEm) {
		Font sfnt = (Font) sfnt1;
		OS2Table os2Table = (OS2Table) sfnt.getTable (Tag.OS_2);
		if (os2Table == null)
			return -1;
		
		// sCapHeight only exists from OS/2 version 2, so older tables return the -1 sentinel, as a
		// missing table does. For example, 1467 at 2048 units gives 716.3, which rounds to 716.
		if (os2Table.tableVersion() < 2)
			return -1;
		
		return Math.round (1000f * os2Table.sCapHeight() / unitsPerEm);		
	}
	
	public static Integer getXHeight (Object sfnt1, Integer unitsPerEm) {
		Font sfnt = (Font) sfnt1;
		OS2Table os2Table = (OS2Table) sfnt.getTable (Tag.OS_2);
		if (os2Table == null)
			return -1;
		
		// sxHeight likewise needs OS/2 version 2 or later; otherwise -1 is returned.
		if (os2Table.tableVersion() < 2)
			return -1;
		
		return Math.round (1000f * os2Table.sxHeight() / unitsPerEm);		
	}
}
