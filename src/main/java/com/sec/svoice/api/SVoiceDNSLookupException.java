package com.sec.svoice.api;

public class SVoiceDNSLookupException 
	extends SVoiceException 
{
	public SVoiceDNSLookupException( final String msg ) {
		super( msg );
	}
	/**
	 * Always throws. A zero code gives just the name; otherwise strerror's text for the code is
	 * appended.
	 */
	public static void create( final String dnsName, final int dnsCode ) throws SVoiceDNSLookupException{
		if( dnsCode == 0 ) {
			throw new SVoiceDNSLookupException( dnsName );
		}else {
			throw new SVoiceDNSLookupException( String.format( "%s: %s", dnsName, strerror(dnsCode) ) );
		}
	}
}
