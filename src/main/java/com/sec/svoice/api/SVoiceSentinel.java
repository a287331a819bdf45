package com.sec.svoice.api;

import java.util.Properties;

/**
 * Only resultASR and the three-argument resultNLU must be implemented; every other callback
 * defaults to doing nothing.
 */
public abstract class SVoiceSentinel {
	abstract public void resultASR( int state, Properties params );
    abstract public void resultNLU( int state, Properties params );
    
    public void resultPrepare( int state, Properties params ) {
    };
    public void resultNLG( int state, Properties params ) {
    };
    public void resultNLG( int state, Properties params, int tts_state, Properties tts_status, byte[] audio ) {
    }	
    public void resultNLU( int nlu_state, Properties nlu_params,
    					   int tts_state, Properties tts_status, byte[] audio) {    	
    }
}
