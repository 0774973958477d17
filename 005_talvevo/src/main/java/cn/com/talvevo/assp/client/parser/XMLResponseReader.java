/*
 * Reader filter that ends the stream at the first '<', so callers see only the text before it.
 */
package cn.com.talvevo.assp.client.parser;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public class XMLResponseReader extends FilterReader {

	private boolean finished = false;
	
    public XMLResponseReader(Reader in){
    	super(in);
    }
    
    public int read() throws IOException{
    	// Here '<' stays unread in the wrapped reader, unlike in the bulk read.
    	int peek = peek();
    	if(peek != '<'){
    		return super.read();
    	}else
    		return -1;
    }
    
    public int read(char[] cbuf, int off, int len) throws IOException{
    	if(finished)
    		return -1;
    	int realLen = super.read(cbuf, off, len);
    	if(realLen > 0){
	    	for(int i = off; i < off + realLen; i++){
	    		if(cbuf[i] == '<'){
	    			finished = true;
	    			// Characters from '<' onward in this chunk are consumed but not counted; for
	    			// example, reading "ab<cd" at off 0 returns 2, and every later bulk read
	    			// returns -1.
	    			return i - off;
	    		}
	    	}
	    	return realLen;
    	}else{
    		return realLen;
    	}
    }
    
    private int peek() throws IOException{
    	super.mark(1);
    	int result = super.read();
    	super.reset();
    	return result;
    }
}
