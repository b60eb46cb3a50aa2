/*
 * Wraps the sfntly library to load sfnt fonts from files, streams or collections, serialize them
 * to bytes, subset them, strip hints and read font metadata. Each query takes the font as an
 * Object and casts it to Font, so callers only hold the handle that loadFont or subsetFont
 * returned. Most queries then read one table by tag. The metric getters scale font units to 1000
 * per em by dividing by a unitsPerEm value the caller passes in, for example the one from
 * getUnitsPerEm. Name lookups prefer the entry whose language id matches the JVM default locale.
 * All methods share one lazily created FontFactory and the two static cmap preference lists.
 */
package com.solvalio.sfntly;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.math.Fixed1616;
import com.google.typography.font.sfntly.table.core.CMap;
import com.google.typography.font.sfntly.table.core.CMapTable;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;
import com.google.typography.font.sfntly.table.core.MaximumProfileTable;
import com.google.typography.font.sfntly.table.core.NameTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.sfntly.table.core.PostScriptTable;
import com.google.typography.font.sfntly.table.truetype.GlyphTable;
import com.google.typography.font.sfntly.table.truetype.LocaTable;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members and keeps no per-instance state.
 */
public class QSfntly {
	
	// One FontFactory object is sufficient for an application.
	private static FontFactory _fontFactory;
	/**
	 * Cmap ids tried in order by subsetFont for fonts it treats as symbolic; the first id the font
	 * has is kept.
	 */
	private static CMapTable.CMapId[] _symbolMaps;
	/**
	 * Cmap ids tried in order by subsetFont for all other fonts.
	 */
	private static CMapTable.CMapId[] _nonSymbolMaps;
	
	// A null entry stands for the font's first cmap.
	static {
		// The Windows Symbol encoding comes first, so a symbolic font keeps a symbol-encoded cmap
		// whenever it has one.
		_symbolMaps = new CMapTable.CMapId[] {
											  CMapTable.CMapId.getInstance( Font.PlatformId.Windows.value(), Font.WindowsEncodingId.Symbol.value() ),
											  CMapTable.CMapId.WINDOWS_BMP,
											  null
											 };
		// The Windows BMP cmap comes first here, and the Symbol one is only a fallback.
		_nonSymbolMaps = new CMapTable.CMapId[] {
												  CMapTable.CMapId.WINDOWS_BMP,
												  CMapTable.CMapId.getInstance( Font.PlatformId.Windows.value(), Font.WindowsEncodingId.Symbol.value() ),
												  null
												};
	}

	
	/**
	 * Opens the file, delegates to the stream overload and closes the file through
	 * try-with-resources. An IndexOutOfBoundsException raised while parsing is printed to standard
	 * output and turned into a null result, whatever allowFail says. Any other exception, a
	 * missing file included, reaches the caller.
	 */
	public static Font loadFont( String fontFilePath, Integer fontIndex, Boolean allowFail ) throws Exception {
		Font sfnt;
	    try ( FileInputStream fis = new FileInputStream(fontFilePath) ) {
	    	sfnt = loadFont(fis, fontIndex, allowFail );
	    } catch (IndexOutOfBoundsException e1) {
	    	System.out.println("Error in font load:  " + fontFilePath);
	    	sfnt = null;
	    }
	    return sfnt;
	}


	/**
	 * Loads every font the stream holds and picks one. A fontIndex of -1 selects the first font;
	 * any other value is checked against the array length. With fontIndex 2 and three fonts,
	 * fontArray[2] is returned. With only two fonts, the call returns null when allowFail is true
	 * and throws otherwise. An empty load follows the same allowFail rule.
	 */
	public static Font loadFont( InputStream fis, Integer fontIndex, Boolean allowFail ) throws Exception {
		Font   sfnt = null;

	    FontFactory fontFactory = getFontFactory();

	    Font[]  fontArray = fontFactory.loadFonts(fis);
	    if ( fontArray.length == 0 ) {
	      if ( allowFail )
	    	  return null;
	      else
	    	  throw new Exception("Could not load FilePath as TrueType font.");
	    }
	    if ( fontIndex != -1 ) {
	        if ( fontIndex >= fontArray.length ) {
	          if ( allowFail )
	            return null;
	          else
	            throw new Exception("FontIndex not found in loaded font.");
	        }
	        sfnt = fontArray[ fontIndex ];
	    } else {
	        sfnt = fontArray[0];
	    }
	    return sfnt;
	}

	
	/**
	 * Loads every font in the file, such as all members of a collection, and returns null rather
	 * than an empty array when nothing loads; the stream is closed before returning.
	 */
	public static Font[] loadFontColl( String fontCollPath ) throws Exception {
		try ( FileInputStream fis = new FileInputStream(fontCollPath) ) {
		    FontFactory fontFactory = getFontFactory();

		    Font[]  fontArray = fontFactory.loadFonts(fis);
		    if (  fontArray.length == 0 ) {
		      return null;
		    }
		    return fontArray;
		}
	}


	/**
	 * Serializes the font into an in-memory stream through the shared factory; the caller reads
	 * the bytes from the returned stream.
	 */
	public static ByteArrayOutputStream saveFontToStream( Object sfnt ) throws IOException {
		Font font = (Font)sfnt;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FontFactory sfntFactory = getFontFactory();
	    sfntFactory.serializeFont(font, os);
		return os;
	}


	/**
	 * Creates the factory on first use and reuses it afterwards, so every load, serialize and
	 * subset call goes through one instance.
	 */
	private static FontFactory getFontFactory() {
	    if ( _fontFactory == null )
	      _fontFactory = FontFactory.getInstance();
	    return _fontFactory;
	}

	
	/**
	 * Builds a map from BMP characters to glyph ids. It tries the Windows BMP cmap first, then
	 * Windows UCS-4, Windows Symbol, and the Unicode-platform BMP, 1.1, 2.0 and ISO 10646
	 * encodings, and stops at the first one present. If the cmap table is missing, or none of
	 * these subtables exists, it throws.
	 */
	public static Map<Character, Integer> getUnicodeCMapTable( Object sfnt ) throws Exception {
	    Font font = (Font)sfnt;
	    CMapTable cmapTable = (CMapTable)font.getTable( Tag.cmap );
	    if ( cmapTable == null )
	      throw new Exception("Font doesn't contain 'cmap' table.");

	    CMap ucCmap = cmapTable.cmap( CMapTable.CMapId.WINDOWS_BMP );
	    if ( ucCmap == null )
	      ucCmap = cmapTable.cmap( CMapTable.CMapId.getInstance(
	                  Font.PlatformId.Windows.value(), Font.WindowsEncodingId.UnicodeUCS4.value()) );
	    if ( ucCmap == null )
	    	ucCmap = cmapTable.cmap( CMapTable.CMapId.getInstance(
	                 Font.PlatformId.Windows.value(), Font.WindowsEncodingId.Symbol.value()) );
	    if ( ucCmap == null )
	      ucCmap = cmapTable.cmap( CMapTable.CMapId.getInstance(
	                  Font.PlatformId.Unicode.value(), Font.UnicodeEncodingId.Unicode2_0_BMP.value()) );
	    if ( ucCmap == null )
	      ucCmap = cmapTable.cmap( CMapTable.CMapId.getInstance(
	                  Font.PlatformId.Unicode.value(), Font.UnicodeEncodingId.Unicode1_1.value()) );
	    if ( ucCmap == null )
	      ucCmap = cmapTable.cmap( CMapTable.CMapId.getInstance(
	                  Font.PlatformId.Unicode.value(), Font.UnicodeEncodingId.Unicode2_0.value()) );
	    if ( ucCmap == null )
	      ucCmap = cmapTable.cmap( CMapTable.CMapId.getInstance(
	                  Font.PlatformId.Unicode.value(), Font.UnicodeEncodingId.ISO10646.value()) );

	    if ( ucCmap == null )
	      throw new Exception("\tCould not find Unicode 'cmap' table in font.");

	    Map<Character, Integer> gidMap = new HashMap<Character, Integer>();
	    // Looks up only code points 0 through 0xFFFC, so supplementary characters are never
	    // queried, even from a UCS-4 cmap. Characters that map to glyph 0 are left out: a font
	    // mapping only 'A' to glyph 36 yields the single entry 'A' -> 36.
	    for (int chVal = 0; chVal <= 0xFFFC; chVal++) {
	      Integer gid = ucCmap.glyphId( chVal );
	      if ( gid != 0 )
	        gidMap.put( new Character((char)chVal), gid );
	    }
	    return gidMap;
	}


	/**
	 * Returns the font reduced to the glyphs the given characters need, with hinting optionally
	 * removed. It runs up to two rebuild passes in a fixed order: subsetting first, then hint
	 * stripping on that result. When subset is null and stripHints is false, the input Font object
	 * itself is returned.
	 */
	public static Font subsetFont( Object sfnt, Boolean stripHints, Set<Character> subset ) throws IOException {
		Font font = (Font)sfnt;
		Font newFont = font;
		FontFactory sfntFactory = QSfntly.getFontFactory();
		boolean symbol = false;
		
		OS2Table os2Table = (OS2Table)font.getTable( Tag.OS_2 );
		// The font counts as symbolic when it has an OS/2 table whose first PANOSE byte is 5. This
		// only decides which preference list picks the cmap to keep.
		if ( os2Table != null && os2Table.panose()[ 0 ] == 5  )
			symbol = true;
	
		// Keep just the (3,0) or (3,1) cmap; if the font has neither, keep its first cmap.
	    CMapTable cmapTable = (CMapTable)font.getTable( Tag.cmap );
	    List<CMapTable.CMapId> cmapIds = new ArrayList<CMapTable.CMapId>();
	    // Walks the preference list and stops at the first id the font has. A null entry adds the
	    // id of the font's first cmap, and since null is last this happens only when neither
	    // Windows cmap exists. Either way exactly one id ends up in the list. For example, a
	    // non-symbolic font with only a Windows Symbol cmap skips WINDOWS_BMP, matches the Symbol
	    // id and breaks.
	    if ( symbol ) {
			for ( int i = 0; i < _symbolMaps.length; i++ ) {
				CMapTable.CMapId targetMapId = _symbolMaps[ i ];
				if ( targetMapId == null )
					cmapIds.add( cmapTable.cmap( 0 ).cmapId() );
				else {
					int idx = cmapTable.getCmapIndex( targetMapId );
					if ( idx >= 0 ) {
						cmapIds.add( targetMapId );
						break;
					}
				}
			}
		} else {
			// Same walk as above, using the non-symbolic order.
			for ( int i = 0; i < _nonSymbolMaps.length; i++ ) {
				CMapTable.CMapId targetMapId = _nonSymbolMaps[ i ];
				if ( targetMapId == null )
					cmapIds.add( cmapTable.cmap( 0 ).cmapId() );
				else {
					int idx = cmapTable.getCmapIndex( targetMapId );
					if ( idx >= 0 ) {
						cmapIds.add( targetMapId );
						break;
					}
				}
			}
	    }

	    LocaTable locaTable = (LocaTable)font.getTable( Tag.loca );
	    GlyphTable glyfTable = (GlyphTable)font.getTable( Tag.glyf );
		// Only fonts with both glyf and loca tables are processed. Any other font is returned
		// unchanged: no subsetting, and no hint stripping even when it was requested.
		if ( locaTable == null || glyfTable == null ) {
			System.out.println( "subsetFont() - only works for TrueType curve fonts.");
			return newFont;
		}
		
		if ( subset != null ) {			  
			  // Builds the subset from the original font through the shared factory, handing over
			  // the chosen cmap id list with a count of 1.
			  Subsetter subsetter = new RenumberingSubsetter( newFont, sfntFactory );
			  subsetter.setCMaps( cmapIds, 1 );
	  	
			  // Joins the characters into one string for GlyphCoverage, which works out the glyph
			  // ids that string needs; an empty set gives an empty string.
			  String subsetString = "";
			  for ( Character ch : subset )
				  subsetString += ch;
			  List<Integer> subsetGlyphIds = GlyphCoverage.getGlyphCoverage(font, subsetString);
			  subsetter.setGlyphs( subsetGlyphIds );
	
			  // Tables named here are passed as tables to remove: naming, PostScript, PCLT,
			  // signature, OpenType layout and justification, LTSH, VDMX, embedded bitmap, hdmx,
			  // kerning and the AAT morph tables.
			  Set<Integer> removeTables = new HashSet<Integer>();
			  removeTables.add( new Integer( Tag.name ) );
			  removeTables.add( new Integer( Tag.post ) );
			  removeTables.add( new Integer( Tag.PCLT ) );
			  removeTables.add( new Integer( Tag.DSIG ) );
			  removeTables.add( new Integer( Tag.GDEF ) );
			  removeTables.add( new Integer( Tag.GPOS ) );
			  removeTables.add( new Integer( Tag.GSUB ) );
			  removeTables.add( new Integer( Tag.JSTF ) );
			  removeTables.add( new Integer( Tag.LTSH ) );
			  removeTables.add( new Integer( Tag.VDMX ) );
			  removeTables.add( new Integer( Tag.EBDT ) );
			  removeTables.add( new Integer( Tag.EBLC ) );
			  removeTables.add( new Integer( Tag.EBSC ) );
			  removeTables.add( new Integer( Tag.hdmx ) );
			  removeTables.add( new Integer( Tag.kern ) );
			  // There is no Tag constant for the AAT table 'mort', so its tag is built from the four
			  // letters.
			  removeTables.add( new Integer( Tag.intValue(new byte[]{'m','o','r','t'})));
			  removeTables.add( new Integer( Tag.morx ) );
			  subsetter.setRemoveTables( removeTables );
	
			  // subset() yields a builder, and build() produces the new Font that the hint pass
			  // below starts from.
			  newFont = subsetter.subset().build();
		}
		
		// Works on the subset result when one was made, otherwise on the original font. The
		// removal set covers the fpgm, prep and cvt instruction tables plus hdmx, VDMX, LTSH and
		// DSIG.
		if ( stripHints ) {
			Subsetter hintStripper = new HintStripper( newFont, sfntFactory );
			Set<Integer> removeTables = new HashSet<Integer>();
			removeTables.add( new Integer( Tag.fpgm ) );
			removeTables.add( new Integer( Tag.prep ) );
			removeTables.add( new Integer( Tag.cvt  ) );
			removeTables.add( new Integer( Tag.hdmx ) );
			removeTables.add( new Integer( Tag.VDMX ) );
			removeTables.add( new Integer( Tag.LTSH ) );
			removeTables.add( new Integer( Tag.DSIG ) );
			hintStripper.setRemoveTables( removeTables );
			newFont = hintStripper.subset().build();
		}

	    return newFont;
	}

	
	/**
	 * Returns true whenever a 'head' table is present; no other table is checked.
	 */
	public static Boolean isOutlineFont( Object sfnt ) {
		Font font = (Font)sfnt;
	    FontHeaderTable head = (FontHeaderTable)font.getTable( Tag.head );
	    if ( head == null )
	      return false;
	    return true;
	}
	

	/**
	 * Takes the glyph count from 'maxp' and throws, rather than returning a default, when that
	 * table is missing.
	 */
	public static Integer getNumGlyphs( Object sfnt ) throws Exception {
		Font font = (Font)sfnt;
	    MaximumProfileTable maxpTable = (MaximumProfileTable)font.getTable( Tag.maxp );
	    if ( maxpTable == null )
	      throw new Exception( "Font missing 'maxp' table" );

	    return maxpTable.numGlyphs();
	}


	/**
	 * Reads the Italic bit of the macStyle field in 'head'.
	 */
	public static Boolean isItalic( Object sfnt ) {
		Font font = (Font)sfnt;
	    FontHeaderTable head = (FontHeaderTable)font.getTable( Tag.head );
	    return head.macStyle().contains( FontHeaderTable.MacStyle.Italic );
	}


	/**
	 * Reads the Bold bit of the macStyle field in 'head'.
	 */
	public static Boolean isBold( Object sfnt ) {
		Font font = (Font)sfnt;
	    FontHeaderTable head = (FontHeaderTable)font.getTable( Tag.head );
	    return head.macStyle().contains( FontHeaderTable.MacStyle.Bold );
	}
	
	
	/**
	 * Returns the OS/2 fsType field as an int, or 0 when the font has no OS/2 table.
	 */
	public static Integer getEmbedFlags( Object sfnt ) {
		Font font = (Font)sfnt;
	    OS2Table os2Table = (OS2Table)font.getTable( Tag.OS_2 );
	    if ( os2Table != null )
	    	return os2Table.fsTypeAsInt();
	    return 0;
	}


	/**
	 * Maps the JVM default locale to a Windows name-table language id. Each handled language has a
	 * fallback for countries it does not list: English falls back to United States, Chinese to
	 * PRC, French to France, German to Germany and Italian to Italy. Japanese and Korean ignore
	 * the country, and every other language yields English (United States). For example, fr_BE
	 * yields the French (France) id.
	 */
	private static int getWindowsLangID() {
	    String country = Locale.getDefault().getCountry();
	    String lang    = Locale.getDefault().getLanguage();
	    if ( lang.equals( Locale.ENGLISH.getLanguage() ) ) {
	      if ( country.equals( Locale.US.getCountry() ) )
	        return NameTable.WindowsLanguageId.English_UnitedStates.value();
	      else if ( country.equals( Locale.UK.getCountry() ) )
	        return NameTable.WindowsLanguageId.English_UnitedKingdom.value();
	      else if ( country.equals( Locale.CANADA.getCountry() ) )
	          return NameTable.WindowsLanguageId.English_Canada.value();
	      else
	    	  return NameTable.WindowsLanguageId.English_UnitedStates.value();
	    } else if ( lang.equals( Locale.CHINESE.getLanguage() ) ) {
	      // Taiwan is the only country given its own Chinese id; CN and every other country map to
	      // the PRC id.
	      if ( country.equals( Locale.CHINA.getCountry() ) )
	        return NameTable.WindowsLanguageId.Chinese_PeoplesRepublicOfChina.value();
	      else if ( country.equals( Locale.TAIWAN.getCountry() ) )
	        return NameTable.WindowsLanguageId.Chinese_Taiwan.value();
	      else if ( country.equals( Locale.PRC.getCountry() ) )
	          return NameTable.WindowsLanguageId.Chinese_PeoplesRepublicOfChina.value();
	      else
	    	  return NameTable.WindowsLanguageId.Chinese_PeoplesRepublicOfChina.value();
	    } else if ( lang.equals( Locale.FRENCH.getLanguage() ) ) {
	      if ( country.equals( Locale.CANADA.getCountry() ) )
	        return NameTable.WindowsLanguageId.French_Canada.value();
	      else if ( country.equals( Locale.FRANCE.getCountry() ) )
	        return NameTable.WindowsLanguageId.French_France.value();
	      else if ( country.equals( "CH") )
	          return NameTable.WindowsLanguageId.French_Switzerland.value();
	      else
	    	  return NameTable.WindowsLanguageId.French_France.value();
	    } else if ( lang.equals( Locale.GERMAN.getLanguage() ) ) {
	      if ( country.equals( Locale.GERMANY.getCountry() ) )
	        return NameTable.WindowsLanguageId.German_Germany.value();
	      else if ( country.equals( "CH") )
	          return NameTable.WindowsLanguageId.German_Switzerland.value();
	      else
	    	  return NameTable.WindowsLanguageId.German_Germany.value();
	    } else if ( lang.equals( Locale.ITALIAN.getLanguage() ) ) {
	      if ( country.equals( Locale.ITALY.getCountry() ) )
	        return NameTable.WindowsLanguageId.Italian_Italy.value();
	      else if ( country.equals( "CH") )
	          return NameTable.WindowsLanguageId.Italian_Switzerland.value();
	      else
	    	  return NameTable.WindowsLanguageId.Italian_Italy.value();
	    } else if ( lang.equals( Locale.JAPANESE.getLanguage() ) ) {
	    	return NameTable.WindowsLanguageId.Japanese_Japan.value();
	    } else if ( lang.equals( Locale.KOREAN.getLanguage() ) ) {
	    	return NameTable.WindowsLanguageId.Korean_Korea.value();
	    } else
	    	return NameTable.WindowsLanguageId.English_UnitedStates.value();
	}


	/**
	 * Returns the first full-name entry whose language id matches the current locale. Failing
	 * that, it returns the first full-name entry in table order, and otherwise null. Entries whose
	 * string is null are skipped, and the language id is compared by number alone, without
	 * checking the entry's platform. Example: with en-US "Arial Bold" listed before de-DE "Arial
	 * Fett", a German locale gets "Arial Fett", while a Japanese locale gets "Arial Bold".
	 */
	public static String getFullName( Object sfnt, Boolean allowFail ) throws Exception {
		Font font = (Font)sfnt;
	    NameTable nameTable = (NameTable)font.getTable( Tag.name );
	    if ( nameTable == null ) {
	      if ( allowFail )
	        return null;
	      throw new Exception("Font doesn't have 'name' table.");
	    }
	    int langID = getWindowsLangID();
	    String langName = null;
	    String anyName  = null;
	    for (Iterator<NameTable.NameEntry> nameItr = nameTable.iterator(); nameItr.hasNext();) {
	      NameTable.NameEntry entry = nameItr.next();
	      NameTable.NameId nameId = NameTable.NameId.valueOf(entry.nameId());
	      if ( nameId != NameTable.NameId.FullFontName )
	    	  continue;
		  String nameString = entry.name();
		  if ( nameString != null ) {
			  if ( anyName == null )
				  anyName = nameString;
			  if ( langName == null && entry.languageId() == langID ) {
				  langName = nameString;
			  }
		  }
	    }
	    if ( langName != null )
	    	return langName;
	    if ( anyName != null )
	    	return anyName;
	    return null;
	}

	
	/**
	 * Uses the same selection rule as getFullName, applied to the family-name entries.
	 */
	public static String getFamilyName( Object sfnt, Boolean allowFail ) throws Exception {
		Font font = (Font)sfnt;
	    NameTable nameTable = (NameTable)font.getTable( Tag.name );
	    if ( nameTable == null ) {
	      if ( allowFail )
	        return null;
	      throw new Exception("Font doesn't have 'name' table.");
	    }
	    int langID = getWindowsLangID();
	    String langName = null;
	    String anyName  = null;
	    for (Iterator<NameTable.NameEntry> nameItr = nameTable.iterator(); nameItr.hasNext();) {
	      NameTable.NameEntry entry = nameItr.next();
	      NameTable.NameId nameId = NameTable.NameId.valueOf(entry.nameId());
	      if (nameId != NameTable.NameId.FontFamilyName )
	    	  continue;
		  String nameString = entry.name();
		  if ( nameString != null ) {
			  if ( anyName == null )
				  anyName = nameString;
			  if ( langName == null && entry.languageId() == langID )
				  langName = nameString;
		  }
	    }
	    if ( langName != null )
	      return langName;
	    if ( anyName != null )
	    	return anyName;
	    return null;
	}

	
	/**
	 * Uses the same selection rule as getFullName, applied to the PostScript-name entries.
	 */
	public static String getPSName( Object sfnt, Boolean allowFail ) throws Exception {
		Font font = (Font)sfnt;
	    NameTable nameTable = (NameTable)font.getTable( Tag.name );
	    if ( nameTable == null ) {
	      if ( allowFail )
	        return null;
	      throw new Exception("Font doesn't have 'name' table.");
	    }
	    int langID = getWindowsLangID();
	    String langName = null;
	    String anyName  = null;
	    for (Iterator<NameTable.NameEntry> nameItr = nameTable.iterator(); nameItr.hasNext();) {
	    	NameTable.NameEntry entry = nameItr.next();
	    	NameTable.NameId nameId = NameTable.NameId.valueOf(entry.nameId());
	    	if ( nameId != NameTable.NameId.PostscriptName )
	    		continue;
		    String nameString = entry.name();
		    if ( nameString != null ) {
		    	if ( anyName == null )
		    		anyName = nameString;
		    	if ( langName == null && entry.languageId() == langID )
		    		langName = nameString;
		    }
	    }
	    if ( langName != null )
	    	return langName;
	    if ( anyName != null )
	    	return anyName;
	    return null;
	}


	// Collects the distinct full, family and PostScript names in name table order.
	// Returns null only if the 'name' table is missing and allowFail is set.
	public static List<String> getNameList( Object sfnt, Boolean allowFail ) throws Exception {
		Font font = (Font)sfnt;
	    NameTable nameTable = (NameTable)font.getTable( Tag.name );
	    if ( nameTable == null ) {
	    	if ( allowFail )
	    		return null;
	    	throw new Exception( "Font doesn't have 'name' table." );
	    }
	    List<String> nameList = new ArrayList<String>();
	    for (Iterator<NameTable.NameEntry> nameItr = nameTable.iterator(); nameItr.hasNext();) {
	    	NameTable.NameEntry entry = nameItr.next();
	    	NameTable.NameId nameId = NameTable.NameId.valueOf(entry.nameId());
	    	if ( nameId != NameTable.NameId.FullFontName &&
	    	     nameId != NameTable.NameId.FontFamilyName &&
	    	     nameId != NameTable.NameId.PostscriptName )
	    		continue;
	    	String nameString = entry.name();
	    	// Removes duplicates with a linear contains check, so the first occurrence keeps its
	    	// place. The list is empty when the table has none of the three name kinds.
	    	if ( nameString != null && !nameList.contains(nameString) )
	    		nameList.add( nameString );
	    }
	    return nameList;
	}

	
	/**
	 * Returns the em size from 'head', the divisor the caller is expected to pass to the scaled
	 * metric getters below.
	 */
	public static Integer getUnitsPerEm( Object sfnt ) throws Exception {
		Font font = (Font)sfnt;
	    FontHeaderTable head = (FontHeaderTable)font.getTable( Tag.head );
	    if ( head == null ) {
	      throw new Exception("Font missing 'head' table");
	    }
	    return head.unitsPerEm();
	}


	// Returns FontBBox in PDF units (1000/em)
	public static Rectangle getFontBBox( Object sfnt ) throws Exception {
		Font font = (Font)sfnt;
	    FontHeaderTable head = (FontHeaderTable)font.getTable( Tag.head );
	    if ( head == null ) {
	      throw new Exception("Font missing 'head' table");
	    }
	    // Scales each edge on its own as round(1000 * value / unitsPerEm) before width and height
	    // are formed. With unitsPerEm 2048, xMin -200 becomes -97.66, rounded to -98, and xMax
	    // 1800 becomes 878.9, rounded to 879, giving x -98 and width 977. The rectangle's y holds
	    // yMin, in y-up font coordinates.
	    int unitsPerEm = head.unitsPerEm();
	    int xMin = Math.round(1000f * head.xMin()/unitsPerEm);
	    int yMin = Math.round(1000f * head.yMin()/unitsPerEm);
	    int xMax = Math.round(1000f * head.xMax()/unitsPerEm);
	    int yMax = Math.round(1000f * head.yMax()/unitsPerEm);
	    return new Rectangle( xMin, yMin, xMax - xMin, yMax - yMin );
	}

	
	/**
	 * Scales the hhea ascender in float arithmetic with the caller's unitsPerEm: 1854 units at
	 * 2048 per em gives 905.27, rounded to 905. A missing hhea table throws.
	 */
	public static Integer getHheaAscender( Object sfnt, Integer unitsPerEm ) throws Exception {
		Font font = (Font)sfnt;
	    HorizontalHeaderTable hhea = (HorizontalHeaderTable)font.getTable( Tag.hhea );
	    if ( hhea == null )
	      throw new Exception("Font missing 'hhea' table");
	    return Math.round(1000f * hhea.ascender()/unitsPerEm);
	}

	
	/**
	 * The descender is usually negative, and Math.round rounds halves toward positive infinity.
	 * For example, -434 units at 2048 per em gives -211.9, rounded to -212.
	 */
	public static Integer getHheaDescender( Object sfnt, Integer unitsPerEm ) throws Exception {
		Font font = (Font)sfnt;
	    HorizontalHeaderTable hhea = (HorizontalHeaderTable)font.getTable( Tag.hhea );
	    if ( hhea == null )
	      throw new Exception("Font missing 'hhea' table");
	    return Math.round(1000f * hhea.descender()/unitsPerEm);
	}

	
	/**
	 * Scales the hhea line gap the same way as the ascender.
	 */
	public static Integer getHheaLineGap( Object sfnt, Integer unitsPerEm ) throws Exception {
		Font font = (Font)sfnt;
	    HorizontalHeaderTable hhea = (HorizontalHeaderTable)font.getTable( Tag.hhea );
	    if ( hhea == null )
	      throw new Exception("Font missing 'hhea' table");
	    return Math.round(1000f * hhea.lineGap()/unitsPerEm);
	}


	/**
	 * Scales the largest advance width recorded in hhea.
	 */
	public static Integer getHheaMaxWidth( Object sfnt, Integer unitsPerEm ) throws Exception {
		Font font = (Font)sfnt;
	    HorizontalHeaderTable hhea = (HorizontalHeaderTable)font.getTable( Tag.hhea );
	    if ( hhea == null )
	      throw new Exception("Font missing 'hhea' table");
	    return Math.round(1000f * hhea.advanceWidthMax()/unitsPerEm);
	}


	/**
	 * Uses the advance of the first hMetric record, which belongs to glyph 0, scaled to 1000 per
	 * em.
	 */
	public static Integer getMissingWidth( Object sfnt, Integer unitsPerEm ) throws Exception {
		Font font = (Font)sfnt;
	    HorizontalMetricsTable hmtx = (HorizontalMetricsTable)font.getTable( Tag.hmtx );
	    if ( hmtx == null )
	      throw new Exception("Font missing 'hmtx' table");

	    return Math.round(1000f * hmtx.hMetricAdvanceWidth(0)/unitsPerEm);
	}

	
	/**
	 * Returns one scaled advance for each glyph id from 0 to numGlyphs - 1, so a list index equals
	 * a glyph id. numGlyphs comes from the caller, for example from getNumGlyphs, and 0 gives an
	 * empty list.
	 */
	public static ArrayList<Integer> getHWidths( Object sfnt, Integer unitsPerEm, Integer numGlyphs ) throws Exception {
		Font font = (Font)sfnt;
	    HorizontalMetricsTable hmtx = (HorizontalMetricsTable)font.getTable( Tag.hmtx );
	    if ( hmtx == null )
	      throw new Exception("Font missing 'hmtx' table");

	    ArrayList<Integer> widths = new ArrayList<Integer>();
	    for (int g = 0; g < numGlyphs; g++) {
	    	int glyphWid = hmtx.advanceWidth(g);
	    	int width =  Math.round(1000f * glyphWid/unitsPerEm);
	    	widths.add( new Integer( width ) );
	    }

	    return widths;
	}

	
	/**
	 * Derives the italic angle in degrees from the hhea caret slope. For rise 1000 and run 200,
	 * atan2 gives 78.69 degrees, and subtracting 90 gives -11.31. An upright caret has run 0 and
	 * falls through to the post italicAngle, a 16.16 fixed-point value converted to double. When
	 * neither source is usable, 0 is returned.
	 */
	public static Double getItalicAngle( Object sfnt ) {
		Font font = (Font)sfnt;
	    double italicAngle = 0;
	    HorizontalHeaderTable hhea = (HorizontalHeaderTable)font.getTable( Tag.hhea );
	    if ( hhea != null && hhea.caretSlopeRun() != 0 ) {
	      double angRad = Math.atan2( hhea.caretSlopeRise(), hhea.caretSlopeRun() );
	      italicAngle = Math.toDegrees( angRad ) - 90;
	    } else {
	      PostScriptTable post = (PostScriptTable)font.getTable( Tag.post );
	      if ( post != null && post.italicAngle() != 0 )
	        italicAngle = Fixed1616.doubleValue( post.italicAngle() );
	    }
	    return italicAngle;
	}


	/**
	 * Returns usWeightClass from OS/2, or 0 when the table is missing.
	 */
	public static Integer getFontWeight( Object sfnt ) {
		Font font = (Font)sfnt;
	    OS2Table os2Table = (OS2Table)font.getTable( Tag.OS_2 );
	    if ( os2Table == null )
	    	return 0;
	    return os2Table.usWeightClass();
	}


	/**
	 * All the OS/2 metric getters return -1 when the table is missing; otherwise they scale the
	 * field to 1000 per em with the caller's unitsPerEm.
	 */
	public static Integer getOs2TypoAscender( Object sfnt, Integer unitsPerEm ) {
		Font font = (Font)sfnt;
	    OS2Table os2Table = (OS2Table)font.getTable( Tag.OS_2 );
	    if ( os2Table == null )
	      return -1;
	    return Math.round(1000f * os2Table.sTypoAscender()/unitsPerEm);
	}

	
	/**
	 * Scales sTypoDescender, which is normally negative, like the hhea descender.
	 */
	public static Integer getOs2TypoDescender( Object sfnt, Integer unitsPerEm ) {
		Font font = (Font)sfnt;
	    OS2Table os2Table = (OS2Table)font.getTable( Tag.OS_2 );
	    if ( os2Table == null )
	      return -1;
	    return Math.round(1000f * os2Table.sTypoDescender()/unitsPerEm);
	}

	
	public static Integer getOs2TypoLineGap( Object sfnt, Integer unitsPerEm ) {
		Font font = (Font)sfnt;
	    OS2Table os2Table = (OS2Table)font.getTable( Tag.OS_2 );
	    if ( os2Table == null )
	      return -1;
	    return Math.round(1000f * os2Table.sTypoLineGap()/unitsPerEm);
	}


	/**
	 * Scales usWinAscent, an unsigned field, so the result is not negative.
	 */
	public static Integer getOs2WinAscent( Object sfnt, Integer unitsPerEm ) {
		Font font = (Font)sfnt;
	    OS2Table os2Table = (OS2Table)font.getTable( Tag.OS_2 );
	    if ( os2Table == null )
	      return -1;
	    return Math.round(1000f * os2Table.usWinAscent()/unitsPerEm);
	}


	/**
	 * Scales usWinDescent, which OS/2 stores as a positive distance below the baseline, unlike
	 * sTypoDescender.
	 */
	public static Integer getOs2WinDescent( Object sfnt, Integer unitsPerEm ) {
		Font font = (Font)sfnt;
	    OS2Table os2Table = (OS2Table)font.getTable( Tag.OS_2 );
	    if ( os2Table == null )
	      return -1;
	    return Math.round(1000f * os2Table.usWinDescent()/unitsPerEm);
	}


	public static Integer getOs2XHeight( Object sfnt, Integer unitsPerEm ) {
		Font font = (Font)sfnt;
	    OS2Table os2Table = (OS2Table)font.getTable( Tag.OS_2 );
	    if ( os2Table == null )
	      return -1;
	    // sxHeight and sCapHeight exist only from OS/2 table version 2 onward, so older tables
	    // give -1 instead of a field value.
	    if ( os2Table.tableVersion() < 2 )
	      return -1;
	    return Math.round(1000f * os2Table.sxHeight()/unitsPerEm);
	}


	public static Integer getOs2CapHeight( Object sfnt, Integer unitsPerEm ) {
		Font font = (Font)sfnt;
	    OS2Table os2Table = (OS2Table)font.getTable( Tag.OS_2 );
	    if ( os2Table == null )
	      return -1;
	    // Applies the same version-2 requirement as the x-height getter above.
	    if ( os2Table.tableVersion() < 2 )
	      return -1;
	    return Math.round(1000f * os2Table.sCapHeight()/unitsPerEm);
	}

}
