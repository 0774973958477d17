/*
 * An empty class with only a public no-argument constructor and no state.
 */
package cn.com.talvevo.assp.dsign;

public class Client {

	public Client() {
		
	}
}
