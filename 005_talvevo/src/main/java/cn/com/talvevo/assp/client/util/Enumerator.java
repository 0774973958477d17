/*
 * Hands out the InputStreams of a list in order to code that takes an Enumeration. The single
 * cursor only moves forward and is not reset when the list is replaced.
 */
package cn.com.talvevo.assp.client.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class Enumerator implements Enumeration{
	private List setOfInputStream= new ArrayList();
	
	public List getSetOfInputStream() {
		return setOfInputStream;
	}

	public void setSetOfInputStream(List setOfInputStream) {
		this.setOfInputStream = setOfInputStream;
	}

	private int index=0;

	public boolean hasMoreElements() {
		if (index < setOfInputStream.size()) {
			return true;
		}
		return false;
	}

	public Object nextElement() {
		InputStream result =(InputStream)setOfInputStream.get(index);
		index++;
		return result;
	}

}
