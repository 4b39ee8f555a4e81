/*
 * Static helpers that append receipt sections as encoded bytes to a shared ByteArrayOutputStream:
 * identity and configured header lines, a free-form additional header or footer, UID/PKP/OKP lines
 * with a QR code, right-aligned values and packed fields. Each line goes through
 * Printer.replaceEsc, is encoded in the printer's charset and ends with the printer's CRLF
 * sequence. Each generating method takes the current row count, adds one for every line it writes
 * and returns the new count, so callers pass the returned row into the next call. After every
 * counted line, addInvalidText may insert the localized invalid-receipt notice. All methods except
 * printField turn an IOException from writing into EKasaException 13.
 */
package sk.renbelix.ekasask.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKKSetup;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.localization.Localization;

public class Printer1
{

    /**
     * Writes the localized invalid notice plus CRLF only when invalid is set and row is even, for
     * example after rows 2, 4 and 6. The notice line is not added to row, and row is returned
     * unchanged.
     */
    public static int addInvalidText( final AbstractPrinter printer, final PPEKKSetup configuration, final ByteArrayOutputStream baos, final int row, final boolean invalid ) throws EKasaException
    {
    	try
    	{
	        if ( !invalid || row % 2 != 0 ) return row;
	
	    	baos.write( Localization.getString( "paragon.invalid" ).getBytes( printer.getCharset() ) );
	        baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
	    	
	    	return row;
    	}
    	catch (IOException e)
    	{
    		throw new EKasaException( 13L );
    	}
    }

    public static int generHeader( final AbstractPrinter printer, final PPEKKSetup configuration, final long deviceId, final ByteArrayOutputStream baos, int row, final boolean invalid ) throws EKasaException
    {
    	try
    	{
	        // A missing identity object or inner identity aborts with EKasaException 28 before
	        // anything is written.
	        if ( configuration.getIdentity() == null || configuration.getIdentity().getIdentity() == null ) throw new EKasaException( 28L );
	
	        List<String> list = configuration.getIdentity().getIdentity().getHeader( printer.getCharPerRow(), deviceId );
	        for ( String text : list )
	        {
	            List<String> lines = new ArrayList<String>();
	            // Each identity header entry is wrapped to the printer width, and every wrapped
	            // line counts as one row.
	            Printer.splitText( lines, text, printer.getCharPerRow(), true );
	            for ( String line : lines )
	            {
	            	baos.write( Printer.replaceEsc( printer, line ).getBytes( printer.getCharset() ) );
	                baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
	                row++;
	                addInvalidText( printer, configuration, baos, row, invalid );
	            }
	        }
	
	        String[] header = configuration.getConfiguration().getHeader();
	        // Scans backwards for the last non-null, non-empty entry. With {"A", "", "B", ""} the
	        // scan stops at index 2 and entries 0 to 2 are printed, so empty entries in between
	        // are kept and trailing ones are dropped. If every entry is empty, nothing is printed.
	        int i = header.length;
	        while ( i > 0 )
	        {
	            if ( header[--i ] != null && !header[ i ].equals( "" ) )
	            {
	                for ( int j = 0; j < i + 1; j++ )
	                {
	                    List<String> lines = new ArrayList<String>();
	                    Printer.splitText( lines, header[ j ], printer.getCharPerRow(), true );
	                    for ( String line : lines )
	                    {
	                    	baos.write( Printer.replaceEsc( printer, line ).getBytes( printer.getCharset() ) );
	                        baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
	                        row++;
	                        addInvalidText( printer, configuration, baos, row, invalid );
	                    }
	                }
	                // One pass suffices once the last filled entry has been printed up to.
	                break;
	            }
	        }
	        return row;
    	}
    	catch ( IOException e )
    	{
    		throw new EKasaException( 13L );
    	}
    }

    /**
     * Writes one printed line per ~0D-separated piece of the additional header, or a single blank
     * line when it is null. The section always closes with the printer's single separator line.
     */
    public static int generAdditionalHeader( final AbstractPrinter printer, final PPEKKSetup configuration, final ByteArrayOutputStream baos, int row, final boolean invalid, final String additionalHeader ) throws EKasaException
    {
    	try
    	{
	        if ( additionalHeader != null )
	        {
	            // The text is split on the literal marker ~0D. A trailing or leading ~0A on each
	            // piece is dropped, so ~0A~0D and ~0D~0A each count as one line break.
	            String[] h = additionalHeader.split( "(~0D)" );
	            for ( int i = 0; i < h.length; i++ )
	            {
	                String line = h[ i ].endsWith( "~0A" ) ? h[ i ].substring( 0, h[ i ].length() - 3 ) : h[ i ];
	                line = line.startsWith( "~0A" ) ? line.substring( 3 ) : line;
	                baos.write( Printer.replaceEsc( printer, line ).getBytes( printer.getCharset() ) );
	                baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
	                row++;
	                addInvalidText( printer, configuration, baos, row, invalid );
	            }
	        }
	        else
	        {
	            baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
	            row++;
	            addInvalidText( printer, configuration, baos, row, invalid );
	        }
	
	        baos.write( Printer.replaceEsc( printer, printer.getSingleSeparator() ).getBytes( printer.getCharset() ) );
	        baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
	        row++;
	        addInvalidText( printer, configuration, baos, row, invalid );
	
	        return row;
    	}
    	catch (IOException e)
    	{
    		throw new EKasaException( 13L );
    	}
    }
    

    /**
     * Prints the full QR block, including its text lines.
     */
    public static int generQRCode( final AbstractPrinter printer, final PPEKKSetup configuration, final ByteArrayOutputStream baos, int row, final boolean invalid, final String uid, final String pkp, final String okp, final String qrCode ) throws EKasaException
    {
    	return generQRCode(printer, configuration, baos, row, invalid, uid, pkp, okp, qrCode, false);
    }
    
    public static int generQRCode( final AbstractPrinter printer, final PPEKKSetup configuration, final ByteArrayOutputStream baos, int row, final boolean invalid, final String uid, final String pkp, final String okp, final String qrCode, final boolean onlyQrCode ) throws EKasaException
    {
    	try
    	{
	        int chars = printer.getCharPerRow();
	        QR_CODE_TYPE qrCodeType;
	        StringBuilder sb = new StringBuilder();
	        // A non-empty uid selects V3_CLM and prints the UID line; otherwise V5_CLM is used and
	        // the PKP line is printed instead, so only one of the two identifiers appears.
	        if ( uid != null && !uid.equals( "" ) )
	        {
	            qrCodeType = QR_CODE_TYPE.V3_CLM;
	            if ( !onlyQrCode )
	            {
		            sb.setLength( 0 );
		            sb.append( Localization.getString( "paragon.uid" ) );
		            sb.append( ":" );
		            sb.append( uid );
		            List<String> lines = new ArrayList<String>();
		            Printer.splitText( lines, sb.toString(), chars );
		            for ( String line : lines )
		            {
		            	baos.write(Printer.replaceEsc( printer, line).getBytes( printer.getCharset() ) );
		                baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
		                row++;
		                addInvalidText( printer, configuration, baos, row, invalid );
		            }
	            }
	        }
	        else
	        {
	            qrCodeType = QR_CODE_TYPE.V5_CLM;
	            if ( !onlyQrCode )
	            {
		            sb.setLength( 0 );
		            sb.append( Localization.getString( "paragon.pkp" ) );
		            sb.append( ":" );
		            sb.append( pkp );
		            List<String> lines = new ArrayList<String>();
		            Printer.splitText( lines, sb.toString(), chars );
		            for ( String line : lines )
		            {
		            	baos.write( Printer.replaceEsc( printer, line ).getBytes( printer.getCharset() ) );
		                baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
		                row++;
		                addInvalidText( printer, configuration, baos, row, invalid );
		            }
	            }
	        }
	
	        // The OKP line follows in both cases.
	        if ( !onlyQrCode )
	        {	        
		        sb.setLength( 0 );
		        sb.append( Localization.getString( "paragon.okp" ) );
		        sb.append( ":" );
		        sb.append( okp );
		        List<String> lines = new ArrayList<String>();
		        Printer.splitText( lines, sb.toString(), chars );
		        for ( String line : lines )
		        {
		            baos.write( Printer.replaceEsc( printer, line ).getBytes( printer.getCharset() ) );
		            baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
		            row++;
		            addInvalidText( printer, configuration, baos, row, invalid );
		        }
	        }
	        
	        // The QR code bytes are written in every mode. With onlyQrCode set they are the only
	        // output, and row is returned unchanged.
	        baos.write( printer.getQrCode( qrCode, qrCodeType ) );
	
	        if ( !onlyQrCode )
	        {
		        // The QR code counts as a single row however tall it prints; a centered check
		        // notice follows it.
		        row++;
		        addInvalidText( printer, configuration, baos, row, invalid );
		
		    	// alignText returns encoded bytes, so they are decoded with the printer charset to
		    	// be wrapped and encoded again below.
		    	String txt = new String( Printer.alignText( printer, Localization.getString( "paragon.check_qrcode" ), PRINT_ALIGNMENT.CENTER ), printer.getCharset() );
		
		        List<String> lines = new ArrayList<String>();
		        Printer.splitText( lines, txt, printer.getCharPerRow(), true );
		        for ( String line : lines )
		        {
		            baos.write( Printer.replaceEsc( printer, line ).getBytes( printer.getCharset() ) );
		            baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
		            row++;
		            addInvalidText( printer, configuration, baos, row, invalid );
		        }
	        }
	

	        
	        return row;
    	}
    	catch (IOException e)
    	{
    		throw new EKasaException( 13L, e );
    	}
    }

    /**
     * Uses the same ~0D splitting and ~0A trimming as generAdditionalHeader, but a null footer
     * writes nothing and no separator is added.
     */
    public static int generFooter( final AbstractPrinter printer, final PPEKKSetup configuration, final ByteArrayOutputStream baos, int row, final boolean invalid, final String additionalFooter )	throws EKasaException
    {
    	try
    	{
	        if ( additionalFooter != null )
	        {
	            String[] h = additionalFooter.split("(~0D)");
	            for ( int i = 0; i < h.length; i++ )
	            {
	                String line = h[ i ].endsWith( "~0A" ) ? h[ i ].substring( 0, h[ i ].length() - 3 ) : h[ i ];
	                line = line.startsWith( "~0A" ) ? line.substring( 3 ) : line;
	                baos.write( Printer.replaceEsc( printer, line ).getBytes( printer.getCharset() ) );
	                baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
	                row++;
	                addInvalidText( printer, configuration, baos, row, invalid );
	            }
	            return row;
	        }
	        else
	        {
	            return row;
	        }
    	}
    	catch ( IOException e )
    	{
    		throw new EKasaException( 13L );
    	}
    }
    
    /**
     * Uses the full printer width with announcement mode off.
     */
    public static int alignRight( final AbstractPrinter printer, final PPEKKSetup configuration, final ByteArrayOutputStream baos, int row, final boolean invalid, final String text, final String addText	) throws EKasaException
    {
    	return alignRight( printer, configuration, baos, row, invalid, text, addText, printer.getCharPerRow(), false );
    }


    public static int alignRight( final AbstractPrinter printer, final PPEKKSetup configuration, final ByteArrayOutputStream baos, int row, final boolean invalid, final String text, final String addText, final int chars, final boolean announcement )	throws EKasaException
    {
    	try
    	{
	        int l = Printer.getPrintableLength( printer, text, announcement );
	        // emptyChars is the room left on the last printed line of text. With chars 42, a
	        // 20-column text leaves 22, so addText is right-aligned into those 22 columns on the
	        // same line; a 38-column text leaves 4; a length of exactly 42 gives 0 remainder and
	        // so 42.
	        int emptyChars = chars - l % chars;
	
	        baos.write( Printer.replaceEsc( printer, text ).getBytes( printer.getCharset() ) );
	        // Fewer than 9 free columns is too little for addText, so the text line is ended first
	        // and addText is aligned on a line of its own.
	        if ( emptyChars < 9 )
	        {
	            baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
	            row++;
	            addInvalidText( printer, configuration, baos, row, invalid );
	            //nastavime ho na plnu sirku
	            emptyChars = chars;
	        }
	        
	        baos.write( Printer.alignText( printer, addText, PRINT_ALIGNMENT.RIGHT, emptyChars, false, announcement ) );
	        baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
	        row++;
	        addInvalidText( printer, configuration, baos, row, invalid );
	
	        return 	row;
    	}
    	catch ( IOException e )
    	{
    		throw new EKasaException( 13L );
    	}
    }

    /**
     * Packs params greedily into lines of at most charPerRow characters, optionally joined by
     * single spaces, and writes a line whenever the next param would overflow it. IOException
     * propagates to the caller unchanged.
     */
    public static int printField( int charPerRow, PPEKKSetup configuration, boolean printInvalid, AbstractPrinter printer, ByteArrayOutputStream baos, int row, boolean space, String[] params ) throws EKasaException, IOException
    {
    	StringBuilder sb = new StringBuilder();
    	for ( String text : params )
    	{
    		// With charPerRow 10 and space false, "ABCD" and "EFG" share a line of length 7.
    		// Adding "HIJK" would make 11, so "ABCDEFG" is written and "HIJK" starts the next
    		// line. A single param is never split.
    		if ( sb.length() + text.length() > charPerRow )
    		{
                baos.write( Printer.replaceEsc( printer, sb.toString() ).getBytes( printer.getCharset() ) );
	            baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
	            row++;
	            addInvalidText( printer, configuration, baos, row, printInvalid );
	    		sb.setLength( 0 );
    		}
	    	if ( space && sb.length() > 0 )	sb.append( " " );
    		sb.append( text );
    	}
    	
		// Flushes the last partial line; an empty params array writes nothing and returns row as
		// given.
		if ( sb.length() > 0 )
		{
            baos.write( Printer.replaceEsc( printer, sb.toString() ).getBytes( printer.getCharset() ) );
            baos.write( printer.getEscSequence( PRINT_SEQUENCE_TYPE.CRLF ) );
            row++;
            addInvalidText( printer, configuration, baos, row, printInvalid );
    		sb.setLength( 0 );
		}
    	return row;
	}

}
